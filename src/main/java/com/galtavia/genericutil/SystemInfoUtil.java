/*
 * Static getters, called from Unity, for the default locale language, build fields, the ANDROID_ID
 * secure setting and the display rotation. An orientation listener snaps raw sensor angles to 0,
 * 90, 180 or 270 and reports them to a Unity object through UnityUtil.CallUnity. The listener and
 * the last reported angle live in static fields shared by every caller. SetListenerOnOrientation
 * creates the listener once and enables it, and RemoveListenerOnOrientation only disables it.
 */
package com.galtavia.genericutil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.Surface;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * System Info Util
 */
public class SystemInfoUtil {

    /**
     * 获取系统语言 在Unity中调用
     *
     * @return 如 zh/en
     */
    public static String GetSystemLanguage() {
        Locale locale = Locale.getDefault();
        // Returns only the language part of the default locale, for example zh for zh_CN.
        return locale.getLanguage();
    }

    /**
     * 获取系统版本 在Unity中调用
     *
     * @return 如 6.0
     */
    public static String GetSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * 获取设备型号 在Unity中调用
     */
    public static String GetDeviceModel() {
        return android.os.Build.MODEL;
    }

    /**
     * 获取设备品牌 在Unity中调用
     */
    public static String GetDeviceBrand() {
        return android.os.Build.BRAND;
    }

    /**
     * SDK版本号 在Unity中调用
     */
    public static int GetSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Cpu信息
     */
    public static String GetCpuInfo() {
        return android.os.Build.HARDWARE;
    }

    /**
     * 获取设备 Android ID 在Unity中调用
     */
    @SuppressLint("HardwareIds")
    public static String GetDeviceIMEI() {
        Activity activity = UnityUtil.GetActivity();
        // Reads the secure ANDROID_ID setting through the application context, a hex string.
        return Settings.Secure.getString(
                activity.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * 获取当前屏幕旋转角度 在Unity中调用
     *
     * @return 0、90、180、270
     */
    public static int GetScreenOrientation() {
        Activity activity = UnityUtil.GetActivity();
        int degree = 0;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // Display rotation is turned into a device angle in the opposite direction: ROTATION_90
        // gives 270 and ROTATION_270 gives 90, while ROTATION_0 falls to the default and stays 0.
        switch (rotation) {
            case Surface.ROTATION_90:
                degree = 270;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 90;
                break;
            default:
                break;
        }
        return degree;
    }

    private static OrientationEventListener orientationEventListener;

    /**
     * Last angle sent to Unity, starting at 0; it suppresses repeats, so if the device starts
     * upright, no callback fires until another angle is reported.
     */
    public static int curOrientation = 0;

    /**
     * 监听系统的旋转角度 在Unity中调用
     *
     * @param functionName Unity中方法的名称，如 OnDeviceOrientationChange 格式：
     *                   <param name="jsonParams">Json Params:{ "degree": int }</param>
     */
    public static void SetListenerOnOrientation(final String gameObjectName, final String functionName) {
        final Activity activity = UnityUtil.GetActivity();
        // Built once, so the names from the first call stay captured; later calls only enable it
        // again.
        if (orientationEventListener == null) {
            orientationEventListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_UI) {
                @Override
                public void onOrientationChanged(int degree) {
                    boolean needCallBack = false;
                    // Angles within 10 degrees of a right angle snap to it; for example, 85
                    // becomes 90 and 355 becomes 0. Other angles such as 45, the unknown value -1,
                    // and the exact edges 10, 80 and so on are ignored.
                    if (degree > 350 || (degree >= 0 && degree < 10)) {
                        degree = 0;
                        needCallBack = true;
                    } else if (degree > 80 && degree < 100) {
                        degree = 90;
                        needCallBack = true;
                    } else if (degree > 170 && degree < 190) {
                        degree = 180;
                        needCallBack = true;
                    } else if (degree > 260 && degree < 280) {
                        degree = 270;
                        needCallBack = true;
                    }
                    if (needCallBack && curOrientation != degree) {
                        // 判断是否与屏幕自动旋转设置方向一致
                        boolean matchesDisplay = false;
                        // A snapped angle is reported only when it agrees with the current display
                        // rotation, using the same inverted mapping as GetScreenOrientation, so a
                        // tilt the screen has not rotated for is not sent.
                        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                        switch (rotation) {
                            case Surface.ROTATION_0:
                                matchesDisplay = degree == 0;
                                break;
                            case Surface.ROTATION_90:
                                matchesDisplay = degree == 270;
                                break;
                            case Surface.ROTATION_180:
                                matchesDisplay = degree == 180;
                                break;
                            case Surface.ROTATION_270:
                                matchesDisplay = degree == 90;
                                break;
                        }
                        if (matchesDisplay) {
                            // curOrientation changes only here, just before {"degree": value} is
                            // sent, so a failed send still counts as reported.
                            curOrientation = degree;
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("degree", degree);
                                UnityUtil.CallUnity(gameObjectName, functionName, jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
        }
        orientationEventListener.enable();
    }

    /**
     * 移除对系统的旋转角度的监听 在Unity中调用
     */
    public static void RemoveListenerOnOrientation() {
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
    }
}
