/*
 * Robolectric tests open the crop screen on a generated JPEG and drive its ImageCropView with
 * synthetic touch events. They check that a drag moves the image under the fixed frame, that a
 * drag which would uncover the frame is pulled back, that a pinch is limited at both ends, and
 * that an EXIF rotation is applied. The crop is read from the saved file or from outputCropImage,
 * and chosen pixels are sorted into red or blue.
 */
package com.valrovan.game.lyj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.view.MotionEvent;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The crop screen fills Robolectric's 320x470 screen; with ratio 1 and border 80 its frame is 160x160 at (80, 155).
 * A 320x240 source is shown at scale 1, so the frame starts over the source's (80, 40).
 */
@RunWith(RobolectricTestRunner.class)
public class ImageCropViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CropImageActivity screen;
    private ImageCropView view;
    /**
     * Event time moves forward 20 ms with each event, so the view sees a steady, increasing
     * sequence.
     */
    private long time;

    @Before
    public void reset() {
        // These tests build CropImageActivity directly instead of using Host.launch, so the crop
        // statics are reset here.
        CropImageActivity.staticCropRadio = 1;
        CropImageActivity.staticCropBorder = 80;
        CropImageActivity.staticMaxCropScale = 5;
    }

    private void open(File src) {
        Intent it = new Intent().putExtra("imagePath", src.getPath()).putExtra("cropPath", tmp.getRoot() + "/crop.jpg")
                .putExtra("outputX", 160).putExtra("outputY", 160);
        screen = Robolectric.buildActivity(CropImageActivity.class, it).setup().get();
        view = screen.findViewById(screen.getResources().getIdentifier("game_image_crop_view", "id", screen.getPackageName()));
    }

    /** One touch event, a pointer for each x, y pair. */
    private void touch(int action, float... xy) {
        // Coordinates come as x, y pairs, so an odd trailing value is ignored; pointer ids are the
        // indices 0, 1 and so on.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        time += 20;
        // One event carries all pointers, with metaState 0 and precision 1.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void drag(float dx, float dy) {
        // (160, 200) lies inside the frame, which spans 80 to 240 across and 155 to 315 down.
        touch(MotionEvent.ACTION_DOWN, 160, 200);
        touch(MotionEvent.ACTION_MOVE, 160 + dx, 200 + dy);
        touch(MotionEvent.ACTION_UP, 160 + dx, 200 + dy);
    }

    static String color(Bitmap b, int x, int y) {
        int p = b.getPixel(x, y);
        // A pixel that is neither clearly red nor clearly blue is shown as its hex value, so the
        // assertion message shows the actual color.
        return Color.red(p) > 200 && Color.blue(p) < 60 ? "red" : Color.blue(p) > 200 && Color.red(p) < 60 ? "blue" : Integer.toHexString(p);
    }

    @Test
    public void confirmWritesTheRegionUnderTheFrame() throws Exception {
        open(PhotoTest.jpeg(tmp, 320, 240));
        // Moving the image 40 right puts the frame over source x 40 to 200, so output x 100 and x
        // 140 come from source x 140 and 180.
        drag(40, 0);
        screen.findViewById(screen.getResources().getIdentifier("btn_confirm", "id", screen.getPackageName())).performClick();
        Bitmap out = BitmapFactory.decodeFile(tmp.getRoot() + "/crop.jpg");
        assertEquals("160x160 red blue", out.getWidth() + "x" + out.getHeight() + " " + color(out, 100, 80) + " " + color(out, 140, 80));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void dragThatWouldUncoverTheFrameIsPulledBack() throws Exception {
        open(PhotoTest.jpeg(tmp, 320, 240));
        // Pushed far toward the bottom right, the image's top-left corner stops at the frame's, so
        // the frame covers the source from (0, 0) to (160, 160).
        drag(500, 500);
        Bitmap out = view.outputCropImage();
        assertEquals("160x160 red", out.getWidth() + "x" + out.getHeight() + " " + color(out, 140, 10));
        // Pushed the other way, the frame ends at the source's bottom-right corner, (160, 80) to
        // (320, 240), so output (20, 150) is source (180, 230).
        drag(-900, -900);
        out = view.outputCropImage();
        assertEquals("160x160 blue", out.getWidth() + "x" + out.getHeight() + " " + color(out, 20, 150));
    }

    @Test
    public void pinchStopsAtTheMaxScale() throws Exception {
        open(PhotoTest.jpeg(tmp, 320, 240));
        touch(MotionEvent.ACTION_DOWN, 160, 200);
        // 1 << 8 puts pointer index 1 in the action's pointer-index bits, marking the second
        // finger as the one that goes down.
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 160, 200, 160, 240);
        for (int s = 1; s <= 30; s++) {
            touch(MotionEvent.ACTION_MOVE, 160, 200 - 20 * s, 160, 240 + 20 * s);
        }
        touch(MotionEvent.ACTION_POINTER_UP | 1 << 8, 160, -400, 160, 840);
        // The fingers spread from 40 to 640 apart, but scale stops at 5, so the frame covers 160 /
        // 5 = 32 source pixels.
        assertEquals(160 / 5f, view.outputCropImage().getWidth(), 1);
    }

    @Test
    public void pinchOutStopsWhereTheImageJustCoversTheFrame() throws Exception {
        open(PhotoTest.jpeg(tmp, 320, 240));
        touch(MotionEvent.ACTION_DOWN, 160, -200);
        // Pinching in from 800 to 200 apart would give scale 1/4. The shown height of 240 may not
        // shrink below the 160 frame, so scale stops at 160 / 240 and the frame covers 240 source
        // pixels.
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 160, -200, 160, 600);
        touch(MotionEvent.ACTION_MOVE, 160, -180, 160, 580);
        touch(MotionEvent.ACTION_MOVE, 160, 100, 160, 300);
        touch(MotionEvent.ACTION_POINTER_UP | 1 << 8, 160, 100, 160, 300);
        Bitmap out = view.outputCropImage();
        assertEquals("240x240", out.getWidth() + "x" + out.getHeight());
    }

    @Test
    public void clearedViewTakesNewSettingsAndHasNothingToCrop() throws Exception {
        open(PhotoTest.jpeg(tmp, 320, 240));
        // The view accepts a new border after its bitmap is cleared, and with no image it crops
        // nothing.
        view.setImageBitmap(null);
        view.setCropBorder(40);
        assertNull(view.outputCropImage());
    }

    @Test
    public void exifRotatedSourceComesOutUpright() throws Exception {
        File src = PhotoTest.jpeg(tmp, 320, 160);
        ExifInterface exif = new ExifInterface(src.getPath());
        // ORIENTATION_ROTATE_90 turns the 320x160 source into 160x320. Ratio 2 then asks for a
        // wide crop, and red at the top with blue at the bottom shows the rotation was applied
        // before cropping.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        CropImageActivity.staticCropRadio = 2;
        open(src);
        Bitmap out = view.outputCropImage();
        assertEquals(2, out.getWidth() / (float) out.getHeight(), 0.1);
        assertEquals("red blue", color(out, out.getWidth() / 2, 2) + " " + color(out, out.getWidth() / 2, out.getHeight() - 3));
    }
}
