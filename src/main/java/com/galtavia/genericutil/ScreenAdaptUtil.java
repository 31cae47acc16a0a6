/*
 * Detects display notches and lets the Unity activity's window draw into them. From Android 9 (API
 * 28), the platform DisplayCutout insets and cutout mode are used. Below that, Build.MANUFACTURER
 * is lowercased and picks a vendor-specific check, done through reflection on hidden classes, a
 * system feature or a system property. Where no vendor size call exists, the status bar height
 * serves as the notch size. Every reflective failure is logged and treated as no notch, size 0 or
 * no change, so a device without those classes gets those defaults.
 */
package com.galtavia.genericutil;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Screen Adapt Util
 */
public class ScreenAdaptUtil {

    /**
     * 设置全屏模式(自动适配刘海)
     */
    public static void SetFullScreen() {
        final Activity activity = UnityUtil.GetActivity();
        //Android 9.0 及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Below API 28, only two manufacturer values are handled, and only when that vendor
            // reports a notch; any other device is left unchanged.
            setFullScreen_P(activity);
        } else {
            String manufacturer = Build.MANUFACTURER;
            switch (manufacturer.toLowerCase()) {
                case "huawei":
                    if (hasNotch_HUAWEI(activity)) {
                        setFullScreen_HUAWEI(activity);
                    }
                    break;
                case "xiaomi":
                    if (hasNotch_XIAOMI(activity)) {
                        setFullScreen_XIAOMI(activity);
                    }
                    break;
            }
        }
    }

    /**
     * 异形屏有隐藏刘海
     */
    public static boolean IsHideNotch() {
        Activity activity = UnityUtil.GetActivity();
        boolean hide = false;
        String manufacturer = Build.MANUFACTURER;
        // Not gated on the SDK level, so the same vendor checks run on every version; any other
        // manufacturer, or no reported notch, returns false.
        switch (manufacturer.toLowerCase()) {
            case "huawei":
                if (hasNotch_HUAWEI(activity)) {
                    // 0 表示：显示刘海区域; 1 表示：隐藏刘海区域。
                    int result = Settings.Secure.getInt(activity.getContentResolver(), "display_notch_status", 0);
                    hide = (result == 1);
                }
                break;
            case "xiaomi":
                if (hasNotch_XIAOMI(activity)) {
                    Configuration config = activity.getResources().getConfiguration();
                    // Reads a vendor global setting with default 0. With 0, the notch counts as
                    // hidden only when the status bar height is 0; with 1, it counts as hidden in
                    // portrait and shown otherwise. Any other value leaves the result false.
                    int result = Settings.Global.getInt(activity.getContentResolver(), "force_black", 0);
                    if (result == 0) {
                        hide = (getNotchSize_XIAOMI(activity)==0);
                    } else if (result == 1) {
                        // 竖屏时视为隐藏
                        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            hide = true;
                        } else {
                            hide = false;
                        }
                    }
                }
                break;
        }
        return hide;
    }

    /**
     * 获取刘海尺寸：
     * 0：无刘海
     */
    public static int GetNotchSize() {
        Activity activity = UnityUtil.GetActivity();
        int notchHeight = 0;
        //Android 9.0 及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the platform insets decide; below that, four manufacturer values each
            // pair a notch check with a size lookup, and any other device gives 0.
            notchHeight = getNotchSize_P(activity);
        } else {
            String manufacturer = Build.MANUFACTURER;
            switch (manufacturer.toLowerCase()) {
                case "huawei":
                    if (hasNotch_HUAWEI(activity)) {
                        notchHeight = getNotchSize_HUAWEI(activity);
                    }
                    break;
                case "oppo":
                    if (hasNotch_OPPO(activity)) {
                        notchHeight = getNotchSize_OPPO(activity);
                    }
                    break;
                case "vivo":
                    if (hasNotch_VIVO(activity)) {
                        notchHeight = getNotchSize_VIVO(activity);
                    }
                    break;
                case "xiaomi":
                    if (hasNotch_XIAOMI(activity)) {
                        notchHeight = getNotchSize_XIAOMI(activity);
                    }
                    break;
            }
        }
        return notchHeight;
    }

    /**
     * 获取刘海尺寸：四边安全区域中的最大值
     * 0：无刘海
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    private static int getNotchSize_P(Context context) {
        int maxSize = 0;
        View decorView = ((Activity) context).getWindow().getDecorView();
        WindowInsets windowInsets = decorView.getRootWindowInsets();
        if (windowInsets != null) {
            DisplayCutout windowCutout = windowInsets.getDisplayCutout();
            if (windowCutout != null) {
                int safeInsetTop = windowCutout.getSafeInsetTop();
                int safeInsetBottom = windowCutout.getSafeInsetBottom();
                int safeInsetLeft = windowCutout.getSafeInsetLeft();
                int safeInsetRight = windowCutout.getSafeInsetRight();
                // Returns the largest of the four safe insets; for example, top 80 with the other
                // three at 0 gives 80. The insets are null until the decor view is attached to a
                // window, and the cutout is null on a screen without one; both cases give 0.
                maxSize = Math.max(Math.max(safeInsetTop, safeInsetBottom), Math.max(safeInsetLeft, safeInsetRight));
            }
            // 总结：Display Cutout是安全区域的概念,这个区域是一个不允许显示内容的区域,
            // 但是Display Cutout 区域可以配置内容是否延伸到这个区域(全面屏全面屏全面屏!),
            // 根据4个边的padding 我们不能获取到确切的刘海/水滴区域的位置信息,只能获取到Cutout区域的大小
        }
        return maxSize;
    }

    /**
     * 设置全屏
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    private static void setFullScreen_P(Context context) {
        // Android9.0 允许使用刘海/水滴
        WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
        // SHORT_EDGES lets window content extend into a cutout on the short edges of the screen,
        // and the changed params take effect only once set back on the window.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        ((Activity) context).getWindow().setAttributes(lp);
    }

    // 华为
    private static boolean hasNotch_HUAWEI(Context context) {
        boolean supported = false;
        ClassLoader classLoader = context.getClassLoader();
        try {
            // Loads a vendor utility class through the app's class loader and calls its static
            // hasNotchInScreen, for which the class object passed as receiver is ignored; on
            // devices without the class, the exception is logged and false returned.
            Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method hasNotchInScreen = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            supported = (boolean) hasNotchInScreen.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return supported;
    }

    private static int getNotchSize_HUAWEI(Context context) {
        // Starts from {0, 0} so that a failed reflective call returns 0; on success, the second
        // element of the vendor array is returned.
        int[] result = {0, 0};
        ClassLoader classLoader = context.getClassLoader();
        try {
            Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method getNotchSize = HwNotchSizeUtil.getMethod("getNotchSize");
            result = (int[]) getNotchSize.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            e.printStackTrace();
        }
        assert result != null;
        return result[1];
    }

    // 设置全屏
    private static void setFullScreen_HUAWEI(Context context) {
        WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
        try {
            // Wraps this window's layout params in a vendor LayoutParamsEx and adds a vendor flag
            // through addHwFlags; where the class is absent, the exception is only logged.
            Class LayoutParamsEx = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor con = LayoutParamsEx.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj = con.newInstance(lp);
            Method method = LayoutParamsEx.getMethod("addHwFlags", int.class);
            method.invoke(layoutParamsExObj, 0x00010000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // OPPO
    private static boolean hasNotch_OPPO(Context context) {
        // True only if the package manager reports this vendor system feature.
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    private static int getNotchSize_OPPO(Context context) {
        int result = 0;
        // Uses the framework status_bar_height dimension as the notch height; getIdentifier
        // returns 0 when the resource is missing, which leaves the result at 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    // VIVO
    private static boolean hasNotch_VIVO(Context context) {
        boolean result = false;
        ClassLoader classLoader = context.getClassLoader();
        try {
            // Scans the declared methods of a vendor feature class and calls every method named
            // isFeatureSupport, in any letter case, with the commented feature flag; if several
            // match, the last result wins.
            Class FtFeature = classLoader.loadClass("android.util.FtFeature");
            Method[] methods = FtFeature.getDeclaredMethods();
            for (Method method : methods) {
                if (null != method && method.getName().equalsIgnoreCase("isFeatureSupport")) {
                    // 0x00000020 是否有凹口屏
                    result = (boolean) method.invoke(FtFeature, 0x00000020);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static int getNotchSize_VIVO(Context context) {
        int result = 0;
        // Same status bar height lookup as getNotchSize_OPPO, giving 0 when the resource is
        // missing.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    // 小米
    private static boolean hasNotch_XIAOMI(Context context) {
        boolean result = false;
        ClassLoader classLoader = context.getClassLoader();
        try {
            Class SystemProperties = classLoader.loadClass("android.os.SystemProperties");
            Method getInt = SystemProperties.getMethod("getInt", String.class, int.class);
            // Calls the hidden SystemProperties.getInt through reflection with default 0, and
            // reports a notch only when the property equals 1.
            result = (((int) getInt.invoke(SystemProperties, "ro.miui.notch", 0) == 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static int getNotchSize_XIAOMI(Context context) {
        int result = 0;
        // Same status bar height lookup again; IsHideNotch also relies on this value, treating 0
        // as hidden.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    // 设置全屏
    private static void setFullScreen_XIAOMI(Context context) {
        try {
            // Window has no public addExtraFlags, so it is looked up by reflection and called on
            // this window with a vendor flag value; where the method does not exist, the exception
            // is only logged.
            Method method = Window.class.getMethod("addExtraFlags", int.class);
            method.invoke(((Activity) context).getWindow(), 0x00000700);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
