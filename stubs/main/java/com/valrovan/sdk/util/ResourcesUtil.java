/*
 * Part of the fusion login/payment SDK stand-in (outside code, the host that loads TencentYSdkPlatform
 * and shows the SDK views): called members only, doing the local work; its server and billing are stand-ins.
 */
package com.valrovan.sdk.util;

import android.content.Context;

/**
 * Looks the SDK's resources up by name in the app's package.
 */
public class ResourcesUtil {
    private static ResourcesUtil instance;
    private final Context context;

    private ResourcesUtil(Context context) {
        this.context = context;
    }

    public static ResourcesUtil get() {
        if (instance == null) {
            try {
                Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                instance = new ResourcesUtil((Context) app);
            } catch (Exception e) {
                throw new IllegalStateException("no application", e);
            }
        }
        return instance;
    }

    private int id(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public int getLayout(String name) {
        return id(name, "layout");
    }

    public int getId(String name) {
        return id(name, "id");
    }

    public int getDrawable(String name) {
        return id(name, "drawable");
    }

    public int getStyle(String name) {
        return id(name, "style");
    }
}
