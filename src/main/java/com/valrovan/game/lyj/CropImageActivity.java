/*
 * Crops an image chosen through intent extras, then saves the result as a JPEG and returns OK or
 * CANCELED to the caller. The layout and view ids are looked up by name at runtime. The static
 * crop settings are read once in initIntentConfig during onCreate, so they must be set before the
 * activity starts. Confirming takes the bitmap from ImageCropView, stretches it to outputX by
 * outputY and writes it to cropPath.
 */
package com.valrovan.game.lyj;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;

//图片裁剪Activity
public class CropImageActivity extends Activity {

    //自定义裁剪控件
    private ImageCropView imageCropView;
    //裁剪区域输出宽度(像素)
    private int outputX;
    //裁剪区域输出高度(像素)
    private int outputY;
    //输出图片的质量
    private int compressQuality;
    //输出图片路径
    private String cropPath;
    //配置图片裁剪宽高比 默认1.0
    public static float staticCropRadio = 1.0f;
    //静态设定裁剪边框 默认80.0
    public static float staticCropBorder = 80.0f;
    //静态设定最大允许裁剪缩放级别 默认5倍
    public static float staticMaxCropScale = 5.0f;
    //静态设定裁剪处理时图片临时压缩缓冲区大小 默认512k
    public static int staticTempBufferSize = 512 * 1024;

    /**
     * setContentView comes before the findViewById lookups and initIntentConfig, since those need
     * the inflated views.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("game_image_crop_view", "layout", getPackageName()));
        Button btnBack = (Button) findViewById(getResources().getIdentifier("btn_back", "id", getPackageName()));
        Button btnConfirm = (Button) findViewById(getResources().getIdentifier("btn_confirm", "id", getPackageName()));
        imageCropView = (ImageCropView) findViewById(getResources().getIdentifier("game_image_crop_view", "id", getPackageName()));


        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取裁剪图片数据源
                Bitmap croppedBitmap = imageCropView.outputCropImage();

                //保存裁剪区域图片
                // A crop that could not be saved is reported as cancelled.
                setResult(saveImage(croppedBitmap) ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                finish();
            }
        });

        //初始化意图 配置
        initIntentConfig();
    }

    //初始化意图 配置
    private void initIntentConfig(){
        // Missing sizes default to 256 by 256 and the quality to 100; cropPath and imagePath have
        // no default and stay null if absent.
        Intent intent = getIntent();
        //裁剪区域输出的保存路径
        cropPath = intent.getStringExtra("cropPath");
        //获取需要裁剪的图片路径
        String imagePath = intent.getStringExtra("imagePath");
        //输出宽度大小
        outputX = intent.getIntExtra("outputX", 256);
        //输出高度大小
        outputY = intent.getIntExtra("outputY", 256);
        //输出图片质量
        compressQuality = intent.getIntExtra("compressQuality", 100);


        //设置图片裁剪宽高比
        imageCropView.setCropRatio(staticCropRadio);
        //设置裁剪边框 可事先根据图片与屏幕的宽高比来适当调整边框
        imageCropView.setCropBorder(staticCropBorder);
        //设置最大允许裁剪缩放级别
        imageCropView.setMaxScale(staticMaxCropScale);
        //设定图片裁剪处理时缓冲区大小 当最大允许缩放级别大于10时，适当增加
        imageCropView.setTempBufferSize(staticTempBufferSize);
        //执行配置后的裁剪
        imageCropView.startToDecodeImage(imagePath);
    }

    //保存图片
    private boolean saveImage(Bitmap bitmap) {
        // Any exception, such as a null cropPath making the File constructor throw, is logged and
        // returns false, which the confirm handler turns into RESULT_CANCELED.
        try {
            //更改图片数据源尺寸
            bitmap = scaleImage(bitmap, outputX, outputY);

            File f = new File(cropPath);
            //首先先删除旧的文件
            if (f.exists()) {
                // Deletes any old file first so that the new JPEG replaces it rather than mixing
                // with it.
                f.delete();
            }

            //创建文件输出流 关闭文件流
            try (FileOutputStream out = new FileOutputStream(f)) {
                //将Bitmap对象按指定格式 输出到指定输出流上
                bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, out);
                //刷新 缓冲区到文件 输出
                out.flush();
            }
            return true;
        } catch (Exception ex) {
            Log.e("Unity", "SaveCropImage Failed:" + ex.getMessage());
            return false;
        }
    }

    //重整图片尺寸
    private Bitmap scaleImage(Bitmap sourceImage, int newWidth, int newHeight) {
        int oldWidth = sourceImage.getWidth();
        int oldHeight = sourceImage.getHeight();

        // The axes scale separately, so the aspect ratio is not kept. For example, a 512x384 crop
        // scaled to 256x256 uses factors of 0.5 and about 0.667.
        float scaleWidth = newWidth / (float) oldWidth;
        float scaleHeight = newHeight / (float) oldHeight;

        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        //设置缩放比例
        matrix.postScale(scaleWidth, scaleHeight);

        // 得到新的图片
        return Bitmap.createBitmap(sourceImage, 0, 0, oldWidth, oldHeight, matrix, true);
    }
}
