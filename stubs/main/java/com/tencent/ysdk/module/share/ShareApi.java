/*
 * Part of the YSDK stand-in (the login and payment SDK, not rebuilt: no real sign-in or billing).
 */
package com.tencent.ysdk.module.share;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * Each share is only logged: its target, the image's width x height, title, desc and ext.
 */
public class ShareApi {
    private static final ShareApi instance = new ShareApi();

    public static ShareApi getInstance() {
        return instance;
    }

    private void log(String target, Bitmap image, String title, String desc, String ext) {
        Log.i("YSDK", "share " + target + " " + image.getWidth() + "x" + image.getHeight()
                + " title=" + title + " desc=" + desc + " ext=" + ext);
    }

    public void share(Bitmap image, String title, String desc, String ext) {
        log("view", image, title, desc, ext);
    }

    public void shareToWXFriend(Bitmap image, String title, String desc, String ext) {
        log("wx_friend", image, title, desc, ext);
    }

    public void shareToWXTimeline(Bitmap image, String title, String desc, String ext) {
        log("wx_timeline", image, title, desc, ext);
    }

    public void shareToQQFriend(Bitmap image, String title, String desc, String ext) {
        log("qq_friend", image, title, desc, ext);
    }

    public void shareToQZone(Bitmap image, String title, String desc, String ext) {
        log("qzone", image, title, desc, ext);
    }
}
