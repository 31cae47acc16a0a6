/*
 * Shows a bitmap beneath a fixed crop rectangle with a dimmed surround, lets the user drag and
 * pinch the image under it, and cuts out the covered region. The display matrix is rebuilt by
 * getImageMatrix on every use. It applies a rotation about the bitmap centre, then baseMatrix (fit
 * and centre in the view), then supportMatrix (the user's pan and zoom). While a drawable is set,
 * initBitmap rebuilds the crop rectangle and baseMatrix and clears supportMatrix whenever the
 * ratio, border, max scale or rotation changes, and also on a new bitmap or a layout change. After
 * each gesture step, checkScaleAndPosition grows and shifts supportMatrix so the image keeps
 * covering the crop rectangle. View size comes only from onLayoutChange, registered while
 * attached, so it is zero before the first layout.
 */
package com.valrovan.game.lyj;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;

/**
 * A view that is able to crop picture by touching and pinching.
 */
public class ImageCropView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener, View.OnLayoutChangeListener {

    /**
     * DRAG follows a single pointer, SCALE is set once a second pointer touches, and null means no
     * gesture is active.
     */
    public enum OPERATION {DRAG, SCALE}

    private static final int LINE_COLOR = Color.WHITE;
    /**
     * Black at alpha 0x96 (150 of 255), painted over everything outside the crop frame.
     */
    private static final int MASK_COLOR = Color.argb(0x96, 0x00, 0x00, 0x00);
    /**
     * Stroke width of the crop frame, converted to pixels on each draw.
     */
    private static final int LINE_WIDTH_IN_DP = 2;

    private ScaleGestureDetector scaleGestureDetector;
    private Paint paint;
    private Path path;

    /**
     * Fit-to-view scale plus centring translation, written only in initBitmap.
     */
    private Matrix baseMatrix;
    /**
     * Accumulates the user's drag and pinch plus the corrective scale and shift from
     * checkScaleAndPosition; cleared by initBitmap.
     */
    private Matrix supportMatrix;
    /**
     * Scratch result whose contents getImageMatrix replaces on every call.
     */
    private Matrix imageMatrix;

    /**
     * Previous pointer position in whole pixels, used to turn each ACTION_MOVE into a delta.
     */
    private int lastX;
    private int lastY;
    /**
     * Written only by onLayoutChange, so both stay 0 until the first layout.
     */
    private int viewWidth;
    private int viewHeight;

    private OPERATION operation;

    /**
     * Unrotated bitmap size, captured in initBitmap and used by getImageMatrix to place the
     * rotation.
     */
    private int imageWidth;
    private int imageHeight;

    /**
     * Crop width divided by height; 1 gives a square.
     */
    private float ratio = 1;

    /**
     * Degrees in steps of 90, from EXIF or changeImageRotation; it is never wrapped, so every use
     * takes it modulo 360.
     */
    private int rotation = 0;
    /**
     * Inset of the crop rectangle in dp, converted by dpToPx in generateCropRect.
     */
    private float border = 80;

    /**
     * Crop frame in view pixels.
     */
    private RectF cropRect;
    /**
     * Image bounds in view pixels, overwritten by initBitmap and by each getImageRect call.
     */
    private RectF imageRect;

    /**
     * Caps the zoom held in supportMatrix, so 3 means three times the fitted size; the covering
     * scale-up in checkScaleAndPosition does not check it.
     */
    private float maxScale = 3.0f;

    // Size of the temp storage used when decoding
    private int tempBufferSize = 1024 * 512;

    /**
     * decodeImageForCropping calls this only with a non-null bitmap, on the thread that did the
     * decoding.
     */
    public interface IDecodeCallback {
        void onDecoded(int rotate, Bitmap bitmap);
    }

    /**
     * Every constructor ends here, so initData runs once per view.
     */
    public ImageCropView(Context context,  AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        initData();
    }

    public ImageCropView(Context context) {
        this(context, null);
    }

    public ImageCropView(Context context,  AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Change ratio of crop rectangle
     * @param ratio ratio (width / height)
     */
    public void setCropRatio(float ratio) {
        // Only a changed ratio re-fits the image, and the re-fit clears supportMatrix, dropping
        // the user's pan and zoom; the cast expects a BitmapDrawable.
        if (ratio != this.ratio) {
            this.ratio = ratio;
            if (getDrawable() != null) {
                initBitmap(((BitmapDrawable) getDrawable()).getBitmap());
                postInvalidate();
            }
        }
    }

    /**
     * Change default border of crop rectangle
     * @param border border size
     */
    public void setCropBorder(float border) {
        // Same re-fit as setCropRatio: the crop rectangle is rebuilt with the new inset and the
        // pan and zoom are reset.
        if (border != this.border) {
            this.border = border;
            if (getDrawable() != null) {
                initBitmap(((BitmapDrawable) getDrawable()).getBitmap());
                postInvalidate();
            }
        }
    }

    public void setTempBufferSize(int size)
    {
        // Takes effect at the next decode, where a byte array of this many bytes becomes
        // BitmapFactory's temporary storage.
        tempBufferSize = size;
    }

    /**
     * Set max possible scale when zooming.
     * As minimum treshold is used bound of crop window
     * @param scale Max possible scale
     */
    public void setMaxScale(float scale) {
        // A changed cap re-fits the image and resets supportMatrix, so zooming restarts from the
        // fitted scale.
        if (scale != this.maxScale) {
            this.maxScale = scale;
            if (getDrawable() != null) {
                initBitmap(((BitmapDrawable) getDrawable()).getBitmap());
                postInvalidate();
            }
        }
    }

    /**
     * Change the image rotation by fixed 90 degree
     */
    public void changeImageRotation() {
        // The angle grows even with no drawable, and the next initBitmap uses it;
        // startToDecodeImage later overwrites it with the EXIF angle.
        rotation += 90;
        if (getDrawable() != null) {
            initBitmap(((BitmapDrawable) getDrawable()).getBitmap());
            postInvalidate();
        }
    }

    /**
     * Decodes on the calling thread, then shows the bitmap with its EXIF rotation. An exception
     * from setImageBitmap leads to one retry posted to the view's message queue, which runs on the
     * UI thread.
     */
    public void startToDecodeImage(String path) {
        if (TextUtils.isEmpty(path)) return;
        decodeImageForCropping(path, new IDecodeCallback() {
            @Override
            public void onDecoded(int rotate, final Bitmap bitmap) {
                // Set before setImageBitmap because initBitmap reads rotation to pick the fitted
                // width and height.
                rotation = rotate;
                try {
                    setImageBitmap(bitmap);
                } catch (Exception e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            setImageBitmap(bitmap);
                        }
                    });
                }
            }
        });
    }

    /**
     * Maps the on-screen crop rectangle back into unrotated bitmap pixels, clamps it to the
     * bitmap, then re-applies the rotation to the cut region. Returns null when no bitmap is
     * set.
     */
    public Bitmap outputCropImage() throws OutOfMemoryError {
        if (getOriginBitmap() == null) {
            return null;
        }
        Bitmap bitmap = getOriginBitmap();

        // Generate bitmap of crop rectangle
        Matrix displayMatrix = getImageMatrix();
        Matrix inverse = new Matrix();
        // Inverting the display matrix, which includes the rotation, turns view pixels into
        // unrotated bitmap pixels.
        displayMatrix.invert(inverse);
        RectF targetRect = new RectF();
        // With no rotation, a fit scale of 0.36 and offset (0, 240), crop (160, 580)-(920, 1340)
        // maps to about (444, 944)-(2556, 3056).
        inverse.mapRect(targetRect, cropRect);

        if (bitmap != null) {
            // Keeps the region inside the bitmap, since createBitmap rejects bounds outside the
            // source.
            clampCropRect(targetRect, bitmap.getWidth(), bitmap.getHeight());
        }

        Matrix rotationMatrix = new Matrix();
        if (rotation % 360 != 0 && bitmap != null) {
            // The pivot does not affect the output, because createBitmap places the result by its
            // rotated bounds; 90 or 270 swaps the output's width and height.
            rotationMatrix.postRotate(rotation, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        }

        // The int casts truncate fractional edges; filtering smooths the rotated pixels, and a
        // large region can raise OutOfMemoryError.
        return  Bitmap.createBitmap(bitmap,
                    (int) targetRect.left, (int) targetRect.top,
                    (int) targetRect.width(), (int) targetRect.height(), rotationMatrix, true);
    }

    private void initData() {
        scaleGestureDetector = new ScaleGestureDetector(getContext(), this);

        baseMatrix = new Matrix();
        supportMatrix = new Matrix();
        imageMatrix = new Matrix();

        paint = new Paint();
        path = new Path();

        cropRect = new RectF();
        imageRect = new RectF();

        // MATRIX scale type makes ImageView draw with whatever matrix setImageMatrix receives.
        setScaleType(ImageView.ScaleType.MATRIX);
        setClickable(true);
    }

    private void initBitmap(Bitmap bitmap) {
        // A null bitmap clears the view, leaving nothing to fit.
        if (bitmap == null) return;
        // Both matrices are cleared first, so any earlier fit, pan or zoom is discarded.
        supportMatrix.reset();
        baseMatrix.reset();

        // The crop rectangle depends only on view size, ratio and border, and is rebuilt on each
        // call.
        generateCropRect(this.viewWidth, this.viewHeight);

        this.imageWidth = bitmap.getWidth();
        this.imageHeight = bitmap.getHeight();

        int rotatedHeight;
        int rotatedWidth;

        // A quarter turn swaps the on-screen width and height.
        if (isImageRotated()) {
            rotatedWidth = this.imageHeight;
            rotatedHeight = this.imageWidth;
        } else {
            rotatedWidth = this.imageWidth;
            rotatedHeight = this.imageHeight;
        }

        // update image rectangle
        imageRect.set(0, 0, rotatedWidth, rotatedHeight);

        // Calculate scale to fit imageview rectangle
        float xScale = viewWidth / (float) rotatedWidth;
        float yScale = viewHeight / (float) rotatedHeight;
        // The smaller factor fits the whole rotated image; a 4000x3000 bitmap at 90 degrees in a
        // 1080x1920 view becomes 3000x4000, giving factors 0.36 and 0.48, so 0.36 and a 1080x1440
        // footprint.
        float scale = Math.min(xScale, yScale);
        float scaledHeight = rotatedHeight * scale;
        float scaledWidth = rotatedWidth * scale;

        baseMatrix.setScale(scale, scale);

        // Offsets are truncated to whole pixels; in the example, dX = 540 - 540 = 0 and dY = 960 -
        // 720 = 240.
        int dX = (int) (viewWidth / 2 - scaledWidth / 2.0f);
        int dY = (int) (viewHeight / 2 - scaledHeight / 2.0f);

        baseMatrix.postTranslate(dX, dY);

        // map the image rectangle into view coordinates
        baseMatrix.mapRect(imageRect);
        // Installs the new fit before the covering check adjusts it.
        setImageMatrix(getImageMatrix());
        checkScaleAndPosition();
    }

    /**
     * Scale and move the image so that it covers the crop rectangle.
     */
    private void checkScaleAndPosition() {
        //重置比例判断
        if (imageRect.width() < cropRect.width()) {
            // Scaling about the origin also moves the image, and the shift below corrects this; a
            // 600-wide image under a 760-wide crop scales by about 1.27.
            float scaleW = cropRect.width() / imageRect.width();
            supportMatrix.postScale(scaleW, scaleW);
            // The height check below then sees the widened image, so the larger factor wins.
            getImageRect(getImageMatrix());
        }

        if (imageRect.height() < cropRect.height()) {
            float scaleH = cropRect.height() / imageRect.height();
            supportMatrix.postScale(scaleH, scaleH);
        }

        // Fresh bounds after any scale-up. The image now spans at least the crop on each axis, so
        // at most one edge per axis can lie inside it.
        RectF rect = getImageRect(getImageMatrix());
        float deltaX = 0, deltaY = 0;
        // adjust scroll
        if (rect.left > cropRect.left) {
            // Moves the image so that edge meets the crop edge; a left of 200 against a crop left
            // of 160 gives deltaX = -40.
            deltaX = cropRect.left - rect.left;
        } else if (rect.right < cropRect.right) {
            deltaX = cropRect.right - rect.right;
        }

        if (rect.top > cropRect.top) {
            deltaY = cropRect.top - rect.top;
        } else if (rect.bottom < cropRect.bottom) {
            deltaY = cropRect.bottom - rect.bottom;
        }

        supportMatrix.postTranslate(deltaX, deltaY);
        // Re-applies the composed matrix so the corrected position is drawn.
        setImageMatrix(getImageMatrix());
    }

    /**
     * Helper function to keep crop rectangle size, ratio and position
     * @param width view width
     * @param height view height
     */
    private void generateCropRect(int width, int height) {
        // calculate the crop width and height
        float viewRatio = width / (float) height;
        int left, top, right, bottom;

        left = top = 0;
        right = width;
        bottom = height;
        // A view wider than the ratio gives the crop full height; otherwise it gets full width.
        boolean isViewWider = viewRatio > ratio;

        //calculate and set crop rectangle
        if (isViewWider) {
            // Crop width is height times ratio, centred horizontally.
            int cropWidth = (int) (height * ratio);
            left = (width - cropWidth) / 2;
            right = (width + cropWidth) / 2;

            int margin = dpToPx(border);
            // Scaling the side inset by the ratio keeps the inset rectangle at the same ratio.
            int marginW = (int) (margin * ratio);
            cropRect.set(left + marginW, top + margin, right - marginW, bottom - margin);
        } else {
            // A 1080x1920 view at ratio 1 gives crop height 1080, top 420 and bottom 1500; an 80
            // dp border at 2 px per dp insets 160, giving (160, 580, 920, 1340), a 760 square.
            int cropHeight = (int) (width / ratio);
            top = (height - cropHeight) / 2;
            bottom = (height + cropHeight) / 2;

            int margin = dpToPx(border);
            int marginH = (int) (margin / ratio);
            cropRect.set(left + margin, top + marginH, right - margin, bottom - marginH);
        }
    }

    private boolean isImageRotated() {
        // Only quarter turns swap width and height; 0 and 180 leave them.
        return rotation % 360 == 90 || rotation % 360 == 270;
    }

    /**
     * Refine the crop border to bound of image
     * @param rect The output rect after crop
     * @param imageWidth Drawable width
     * @param imageHeight Drawable height
     */
    private void clampCropRect(RectF rect, int imageWidth, int imageHeight) {
        rect.left = rect.left < 0 ? 0 : rect.left;
        rect.top = rect.top < 0 ? 0 : rect.top;
        rect.right = rect.right > imageWidth ? imageWidth : rect.right;
        rect.bottom = rect.bottom > imageHeight ? imageHeight : rect.bottom;
    }

    /**
     * Get the rotation from EXIF and decode the image
     * @param path FS path to jpg file
     */
    private void decodeImageForCropping(String path, IDecodeCallback callback) {
        // Stays 0 when the tag is missing, names a mirrored orientation, or cannot be read.
        int rotate = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
        } catch (IOException e) {
            // A read failure is only logged, and decoding still proceeds with no rotation.
            e.printStackTrace();
        }

        // Decode bounds first, then the full bitmap
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call fills outWidth and outHeight without allocating
        // pixels.
        BitmapFactory.decodeFile(path, options);

        options.inTempStorage = new byte[tempBufferSize];
        // RGB_565 stores two bytes per pixel with no alpha; sample size 1 decodes at full
        // resolution.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = 1;
        options.inJustDecodeBounds = false;
        options.inScaled = true;

        Bitmap bitmap = BitmapFactory.decodeFile(path,options);
        // A failed decode returns null and skips the callback, so the view keeps its current
        // image.
        if (bitmap != null && callback != null) {
            callback.onDecoded(rotate, bitmap);
        }
    }

    /**
     * Maps the unrotated drawable bounds through the matrix, giving the axis-aligned box in view
     * pixels. With no drawable it returns imageRect unchanged, and the returned object is the
     * shared field.
     */
    private RectF getImageRect(Matrix imageMatrix) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return imageRect;
        }
        imageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrix.mapRect(imageRect);
        return imageRect;
    }

    @Override
    public Matrix getImageMatrix() {
        imageMatrix.reset();

        if (rotation % 360 != 0) {
            int rotatedWidth, rotatedHeight;
            boolean isRotated = isImageRotated();

            if (isRotated) {
                rotatedWidth = imageHeight;
                rotatedHeight = imageWidth;
            } else {
                rotatedWidth = imageWidth;
                rotatedHeight = imageHeight;
            }

            // Pivots on integer halves of the unrotated size.
            imageMatrix.postRotate(rotation, imageWidth / 2, imageHeight / 2);

            // move the rotated image back so that it fits in bound
            if (isRotated) {
                // For 4000x3000 turned 90 degrees about (2000, 1500), the result spans x 500..3500
                // and y -500..3500; dX = -500 and dY = 500 move its top-left to the origin.
                int dX = (rotatedWidth - imageWidth) / 2;
                int dY = (rotatedHeight - imageHeight) / 2;
                imageMatrix.postTranslate(dX, dY);
            }
        }

        // Rotation comes first, then the fit, then the user's pan and zoom, so supportMatrix works
        // in view pixels.
        imageMatrix.postConcat(baseMatrix);
        imageMatrix.postConcat(supportMatrix);
        return imageMatrix;
    }

    private Bitmap getOriginBitmap() {
        // Returns null when no drawable is set; the cast expects a BitmapDrawable.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) getDrawable();
        return bitmapDrawable == null ? null : bitmapDrawable.getBitmap();
    }

    private float getValueFromMatrix(Matrix matrix, int valueIndex) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[valueIndex];
    }

    private float getScaleFromMatrix(Matrix matrix) {
        // Indexes 0 and 3 are the x scale and the y skew, so a scale s yields s (1 for identity).
        return (float) Math.sqrt( (float) Math.pow(getValueFromMatrix(matrix, 0), 2) + (float) Math.pow(getValueFromMatrix(matrix, 3), 2));
    }

    private int dpToPx(float dp) {
        // Truncates, so 2 dp at 2.625 px per dp gives 5 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if ( getDrawable() != null ) {
            // The stroke is centred on the path and reaches halfLineWidth beyond each crop edge,
            // so the mask starts there and leaves the frame undimmed; 2 dp at 3 px per dp gives 6
            // px, half 3.
            int halfLineWidth = dpToPx(LINE_WIDTH_IN_DP) / 2;

            // Draw line
            paint.reset();
            paint.setAntiAlias(true);
            paint.setColor(LINE_COLOR);
            paint.setStrokeWidth(dpToPx(LINE_WIDTH_IN_DP));
            paint.setStyle(Paint.Style.STROKE);
            path.reset();
            // Starting half a line left of the corner fills the gap where the closing side meets
            // the top side.
            path.moveTo(cropRect.left - halfLineWidth, cropRect.top);
            path.lineTo(cropRect.right, cropRect.top);
            path.lineTo(cropRect.right, cropRect.bottom);
            path.lineTo(cropRect.left, cropRect.bottom);
            path.lineTo(cropRect.left, cropRect.top);
            canvas.drawPath(path, paint);

            // Draw mask region
            paint.reset();
            paint.setAntiAlias(true);
            paint.setColor(MASK_COLOR);
            paint.setStyle(Paint.Style.FILL);

            // Top
            canvas.drawRect(0, 0, getMeasuredWidth(), cropRect.top - halfLineWidth, paint);
            // Left
            canvas.drawRect(0, cropRect.top - halfLineWidth, cropRect.left - halfLineWidth,
                    cropRect.bottom + halfLineWidth, paint);
            // right
            canvas.drawRect(cropRect.right + halfLineWidth, cropRect.top - halfLineWidth, getMeasuredWidth(),
                    cropRect.bottom + halfLineWidth, paint);
            // bottom
            canvas.drawRect(0, cropRect.bottom + halfLineWidth, getMeasuredWidth(), getMeasuredHeight(),
                    paint);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // initBitmap runs before ImageView stores the bitmap, taking its size from the bitmap
        // passed in.
        initBitmap(bm);
        super.setImageBitmap(bm);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Layout changes are watched only while attached, and each one re-fits the image.
        addOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                               int oldTop, int oldRight, int oldBottom) {
        viewWidth = right - left;
        viewHeight = bottom - top;
        if ((getDrawable() != null) && ((BitmapDrawable) getDrawable()).getBitmap() != null)
        {
            // The re-fit uses the new size and drops the user's pan and zoom.
            initBitmap(((BitmapDrawable) getDrawable()).getBitmap());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeOnLayoutChangeListener(this);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {

        // Events with two or more pointers go only to the scale detector, bypassing ImageView.
        // operation stays SCALE, so a remaining single finger does not drag until a new
        // ACTION_DOWN.
        if (event.getPointerCount() > 1) {
            operation = OPERATION.SCALE;
            return scaleGestureDetector.onTouchEvent(event);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                lastX = 0;
                lastY = 0;
                operation = null;
                break;
            case MotionEvent.ACTION_DOWN:
                operation = OPERATION.DRAG;
                lastX = (int) event.getX();
                lastY = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (operation == OPERATION.DRAG) {
                    int dX = (int) event.getX() - lastX;
                    int dY = (int) event.getY() - lastY;

                    // Each move shifts supportMatrix by the delta, then the covering check pulls
                    // the image back if part of the crop area was uncovered.
                    supportMatrix.postTranslate(dX, dY);
                    setImageMatrix(getImageMatrix());
                    checkScaleAndPosition();

                    // Storing this point makes the next delta relative to this event.
                    lastX = (int) event.getX();
                    lastY = (int) event.getY();
                }
                break;
        }

        // ImageView returns true here for a clickable view, which keeps the rest of the gesture
        // coming.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector go on to report onScale for this gesture.
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();

        // Clamp the scale factor
        float scale = getScaleFromMatrix(supportMatrix);

        float focusX = detector.getFocusX();
        float focusY = detector.getFocusY();

        // Zooming in is refused at the cap, while zooming out is always applied and then
        // re-covered by checkScaleAndPosition. At 2.5 with factor 1.4 the result would be 3.5, so
        // the factor becomes 3 / 2.5 = 1.2.
        if (!(scale >= maxScale && scaleFactor > 1)) {
            if (scale * scaleFactor > maxScale) {
                scaleFactor = maxScale / scale;
            }

            // Scaling about the pinch focus keeps the point under the fingers in place before the
            // correction.
            supportMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
            setImageMatrix(getImageMatrix());
            checkScaleAndPosition();
        }

        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // One last covering correction once the pinch ends.
        checkScaleAndPosition();
    }
}
