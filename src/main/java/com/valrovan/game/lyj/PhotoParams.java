/*
 * Serializable settings for a photo pick: switches for cropping and cutting, output sizes and
 * quality values, and relative paths for the raw, cut and cropped image files.
 */
package com.valrovan.game.lyj;

import java.io.Serializable;

class PhotoParams implements Serializable {
    public boolean bCrop = true;
    public boolean bCut = true;
    public int CropX = 256;
    public int CropY = 256;
    public int CropQuality = 100;
    public int CutSmallX = 64;
    public int CutSmallY = 64;
    public int CutSmallQuality = 100;

    public String RawPath = "tmp/image_raw.jpg";
    public String CutPath = "tmp/image_cut.jpg";
    public String CropPath = "tmp/image_crop.jpg";
}
