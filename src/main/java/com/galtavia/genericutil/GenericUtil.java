/*
 * Static helpers, called from Unity, that act on the activity returned by UnityUtil.GetActivity:
 * restarting the app, reading screen size, getting and setting this window's brightness,
 * forwarding system brightness and volume changes to a Unity object as JSON through
 * UnityUtil.CallUnity, adding images to the media store, and probing for an executable su binary.
 * The brightness and volume observers live in static fields that are created on the first Set call
 * and reused after that. The Remove methods detach the observers but leave the fields set. Window
 * changes are posted to the UI thread, while reads run on the caller's thread.
 */
package com.galtavia.genericutil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic Util
 */
public class GenericUtil {

    /**
     * 使用 AlarmManager 重启应用 在Unity中调用
     *
     * @param delayMillis 毫秒
     */
    public static void RestartApp_Alarm(int delayMillis) {
        // The launch intent of this package is wrapped in an immutable PendingIntent, and an RTC
        // wall-clock alarm fires it delayMillis after now; for example, 2000 relaunches the app
        // about two seconds after the process dies.
        Activity activity = UnityUtil.GetActivity();
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assert manager != null;
        // The alarm must be set before the process is killed; the alarm manager keeps it outside
        // this process, so the relaunch still happens.
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, pendingIntent);
        // finish closes the activity and killProcess ends this process at once, so nothing after
        // this method runs.
        activity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 使用 Service 重启应用 在Unity中调用
     *
     * @param delayMillis 毫秒
     */
    public static void RestartApp_Service(int delayMillis) {
        // The package name and delay travel as the extras "PackageName" and "Delayed" to
        // KillSelfService, which is started before the activity finishes and this process is
        // killed.
        Activity activity = UnityUtil.GetActivity();
        Intent intent = new Intent(activity, KillSelfService.class);
        intent.putExtra("PackageName", activity.getPackageName());
        intent.putExtra("Delayed", delayMillis);
        activity.startService(intent);
        activity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 获取屏幕宽度(单位:像素) 在Unity中调用
     *
     * @return 像素宽度
     */
    public static int GetScreenWidth() {
        Activity activity = UnityUtil.GetActivity();
        WindowManager manager = activity.getWindowManager();
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        // getSize fills the point with the display size in pixels as the app sees it, which
        // follows the current rotation, so width and height swap between portrait and landscape.
        display.getSize(point);
        return point.x;
    }

    /**
     * 获取屏幕高度(单位:像素) 在Unity中调用
     *
     * @return 像素高度
     */
    public static int GetScreenHeight() {
        Activity activity = UnityUtil.GetActivity();
        WindowManager manager = activity.getWindowManager();
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        // Same lookup as GetScreenWidth, returning the y of the same size.
        display.getSize(point);
        return point.y;
    }

    /**
     * 设置的屏幕亮度（只能调整本App屏幕亮度，不是设置手机整个系统屏幕亮度） 在Unity中调用
     *
     * @param brightnessPercent 范围[0,1]
     */
    public static void SetAppScreenBrightness(final float brightnessPercent) {
        final Activity activity = UnityUtil.GetActivity();
        // The change is posted to the UI thread because window attributes belong to that thread,
        // so this call returns before the change is applied. The value is stored unchecked, so the
        // caller keeps it in [0,1]; for example, 0.5 gives half brightness.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = activity.getWindow();
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.screenBrightness = brightnessPercent;
                window.setAttributes(layoutParams);
            }
        });
    }

    /**
     * 获取本App屏幕亮度（只能获取本App的屏幕亮度，不能获取整个系统的屏幕亮度） 在Unity中调用
     */
    public static float GetAppScreenBrightness() {
        Activity activity = UnityUtil.GetActivity();
        float value = 0f;
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE means this window follows the system, so the system setting is
        // scaled from 0–255 to 0–1; for example, 128 becomes about 0.502. A value set earlier is
        // returned as is, but this read runs on the caller's thread and can miss a change that
        // SetAppScreenBrightness has only posted.
        value = params.screenBrightness;
        // 若本App未曾设置过亮度
        if (value == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
            // 取系统的亮度
            value = GetSystemBrightness(activity) / 255.0f;
        }
        return value;
    }


    /**
     * 重置本App屏幕亮度
     */
    public static void ResetAppScreenBrightness() {
        final Activity activity = UnityUtil.GetActivity();
        // Posting BRIGHTNESS_OVERRIDE_NONE on the UI thread hands brightness back to the system,
        // after which GetAppScreenBrightness reports the system value again.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = activity.getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                // 设置为跟随系统的亮度
                params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                window.setAttributes(params);
            }
        });
    }

    /**
     * 获取整个系统的屏幕亮度（在调整本App屏幕亮度时，获取到的是系统的屏幕亮度，而不是调整后的亮度）
     */
    public static int GetSystemBrightness(Activity activity) {
        int value = 0;
        ContentResolver resolver = activity.getContentResolver();
        try {
            // Uses 255 as the default when the setting is absent, and the value stays 0 if the
            // read throws; 0–255 is the scale that GetAppScreenBrightness divides by.
            value = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 255);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Shared observer built by the first SetListenerOnBrightness call; it keeps the activity and
     * names captured by that call.
     */
    private static ContentObserver brightnessObserver;

    /**
     * 监听系统的屏幕亮度 在Unity中调用
     *
     * @param functionName Unity中方法的名称，如 OnSystemBrightnessChange 格式：
     *                   <param name="jsonParams">Json Params: { "brightness": int }</param>
     */
    public static void SetListenerOnBrightness(final String gameObjectName, final String functionName) {
        final Activity activity = UnityUtil.GetActivity();
        // Only the first call builds the observer, so later calls with other names still report to
        // the first object and method; every call registers the observer again.
        if (brightnessObserver == null) {
            // 监听系统屏幕亮度的变化
            brightnessObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    // Changes under other URIs are ignored. For the brightness URI, the current
                    // system value is read and sent to Unity; for example, {"brightness":128}.
                    if (uri.equals(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS))) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("brightness", GetSystemBrightness(activity));
                            UnityUtil.CallUnity(gameObjectName, functionName, jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
        }
        // notifyForDescendants is true, so changes under the brightness URI also reach onChange,
        // where the URI check filters them.
        activity.getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), true, brightnessObserver);
    }

    /**
     * 移除对系统的屏幕亮度的监听 在Unity中调用
     */
    public static void RemoveListenerOnBrightness() {
        Activity activity = UnityUtil.GetActivity();
        // Unregisters only if an observer was ever created; the field still holds it, so a later
        // SetListenerOnBrightness reuses the same observer.
        if (brightnessObserver != null) {
            activity.getContentResolver().unregisterContentObserver(brightnessObserver);
        }
    }

    /**
     * Shared volume observer, created once; its listener is replaced on every SetListenerOnVolume
     * call.
     */
    @SuppressLint("StaticFieldLeak") private static VolumeChangeObserver volumeChangeObserver;

    /**
     * 监听系统的音量 在Unity中调用
     *
     * @param functionName Unity中方法的名称，如 OnSystemVolumeChange 格式：
     *                   <param name="jsonParams">Json Params: { "volume": int }</param>
     */
    public static void SetListenerOnVolume(final String gameObjectName, final String functionName) {
        Activity activity = UnityUtil.GetActivity();
        if (volumeChangeObserver == null) {
            volumeChangeObserver = new VolumeChangeObserver(activity);
        }
        // Unlike the brightness path, the listener is set on each call, so a second call with new
        // names redirects later callbacks; each volume is sent as, for example, {"volume":5}.
        volumeChangeObserver.setOnVolumeChangeListener(new VolumeChangeObserver.OnVolumeChangeListener() {
            @Override
            public void onVolumeChange(int volume) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("volume", volume);
                    UnityUtil.CallUnity(gameObjectName, functionName, jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        volumeChangeObserver.registerVolumeReceiver();
    }

    /**
     * 移除对系统的音量的监听 在Unity中调用
     */
    public static void RemoveListenerOnVolume() {
        if (volumeChangeObserver != null) {
            volumeChangeObserver.unregisterVolumeReceiver();
        }
    }

    /**
     * 刷新系统相册 在Unity中调用
     *
     * @param filePath 图片文件绝对路径
     */
    public static void RefreshGallery(String filePath) {
        Activity activity = UnityUtil.GetActivity();
        // A null path or a missing file makes this a no-op; otherwise a media-scan broadcast for
        // the file URI asks the scanner to index it.
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                // 通知图库更新
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                activity.sendBroadcast(intent);
            }
        }
    }

    /**
     * 添加图片到系统相册 在Unity中调用
     *
     * @param filePath 图片文件绝对路径
     */
    public static void AddImageGallery(String filePath) {
        Activity activity = UnityUtil.GetActivity();
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                try {
                    // Inserts the existing image into the media store with the file name as title
                    // and no description; a FileNotFoundException is only logged.
                    MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                            file.getAbsolutePath(), file.getName(), null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 检测设备是否Root 在Unity中调用
     */
    public static boolean CheckIsRoot() {
        boolean isRoot = false;
        String suPath = "/system/bin/su";
        String suPath2 = "/system/xbin/su";
        // Root is reported when either su path both exists and passes IsExecutable; for example,
        // /system/bin/su missing and /system/xbin/su listed as -rwsr-xr-x gives true through the
        // second path.
        if ((!new File(suPath).exists() || !IsExecutable(suPath)) && (!new File(suPath2).exists() || !IsExecutable(suPath2))) {
            isRoot = false;
        } else {
            isRoot = true;
        }
        return isRoot;
    }


    /**
     * 判断su是否有执行权限
     *
     * @param filePath su路径
     */
    private static boolean IsExecutable(String filePath) {
        Process process = null;
        try {
            // Runs ls -l on the path and reads the first output line, which starts with the mode
            // string; index 3 is the owner execute bit, where 'x' means executable and 's' means
            // executable with set-user-ID.
            process = Runtime.getRuntime().exec("ls -l " + filePath);
            // 获取返回内容
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = in.readLine();
            // No output, a line shorter than four characters, or an IOException all lead to false.
            if (line != null && line.length() >= 4) {
                char flag = line.charAt(3);
                if (flag == 's' || flag == 'x')
                    return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The child process is destroyed on every path, including the early return of true.
            if (process != null) {
                process.destroy();
            }
        }
        return false;
    }
}
