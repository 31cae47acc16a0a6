/*
 * Robolectric tests check MainActivity's device calls: battery state from the sticky
 * ACTION_BATTERY_CHANGED broadcast, Wi-Fi status, shake detection through a shadow accelerometer,
 * vibration, occupied memory, restarting through an alarm or a relaunch, and reinstalling an APK.
 * Each reply is read from the Unity messages that Host collects, and most checks call Host.idle
 * first so that work posted to the main looper has run.
 */
package com.valrovan.game.lyj;

import static com.valrovan.game.lyj.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * A sticky broadcast is also handed to receivers registered later, and idle(0) lets receivers
     * that are already registered run before the caller asserts.
     */
    private static void battery(int level, int scale, int status) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", level).putExtra("scale", scale).putExtra("status", status));
        idle(0);
    }

    @Test
    public void batteryStatusReportsTheStickyBroadcast() throws Exception {
        // The broadcast is sent before the activity exists, so getBatteryStatus can only see it as
        // the sticky value.
        battery(40, 50, BatteryManager.BATTERY_STATUS_CHARGING);
        MainActivity a = start();
        a.getBatteryStatus();
        idle(0);
        assertEquals("{\"total\":50,\"current\":40,\"isCharging\":1}", last("OnBatteryChange"));
    }

    @Test
    public void batteryAutoNotifyAndListening() throws Exception {
        MainActivity a = start();
        battery(30, 100, BatteryManager.BATTERY_STATUS_FULL);
        // No message arrives until auto notify is turned on, even though the receiver sees the
        // broadcast.
        assertNull(last("OnBatteryChange"));
        a.SetBatteryAutoNotify(true);
        battery(29, 100, BatteryManager.BATTERY_STATUS_FULL);
        // BATTERY_STATUS_FULL is reported as charging (isCharging 1), the same as CHARGING;
        // DISCHARGING gives 0.
        assertEquals("{\"total\":100,\"current\":29,\"isCharging\":1}", last("OnBatteryChange"));
        battery(28, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals("{\"total\":100,\"current\":28,\"isCharging\":0}", last("OnBatteryChange"));
        a.ListenBattery(false);
        battery(27, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // With listening off, the broadcast for level 27 is not reported, so the count stays at
        // the two earlier messages.
        assertEquals(2, sent("OnBatteryChange").size());
        a.ListenBattery(true);
        idle(0);
        // Listening again receives the sticky broadcast at once, so level 27 is reported without a
        // new broadcast.
        assertEquals("{\"total\":100,\"current\":27,\"isCharging\":0}", last("OnBatteryChange"));
        a.SetBatteryAutoNotify(false);
        battery(26, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Auto notify off stops messages even while listening, so the count stays 3.
        assertEquals(3, sent("OnBatteryChange").size());
    }

    @Test
    public void wifiStatusMapsRssiToStrength() throws Exception {
        MainActivity a = start();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wm = (WifiManager) a.getSystemService(Context.WIFI_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        String[] expected = {"{\"isConnect\":1,\"isConnectWifi\":1,\"strength\":35}", "{\"isConnect\":1,\"isConnectWifi\":1,\"strength\":0}"};
        // RSSI -65 is expected to map to strength 35 and -120 to 0.
        int[] rssi = {-65, -120};
        for (int i = 0; i < 2; i++) {
            shadowOf(info).setRssi(rssi[i]);
            shadowOf(wm).setConnectionInfo(info);
            a.getWifiStatus();
            idle(0);
            assertEquals(expected[i], last("OnWifiChange"));
        }
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        a.getWifiStatus();
        idle(0);
        // On a mobile network isConnectWifi is 0 and strength is reported as 100.
        assertEquals("{\"isConnect\":1,\"isConnectWifi\":0,\"strength\":100}", last("OnWifiChange"));
    }

    @Test
    public void shakeAnswersOncePerNotifyIntervalAndShakePhoneVibrates() throws Exception {
        // The accelerometer has to be added before the activity starts, so that ListenShake finds
        // a sensor to register on.
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        MainActivity a = start();
        a.ListenShake(true);
        // checkTime 0 lets every sample be checked, and the very large notifyTime allows only one
        // report among the first four samples.
        a.SetListenShakeParams("{\"speed\":3000,\"checkTime\":0,\"notifyTime\":100000000}");
        float[][] samples = {{0, 0, 0}, {2, 2, 0}, {6, 2, 3}, {0, 2, 3}, {6, 2, 3}, {0, 0, 0}};
        for (int i = 0; i < samples.length; i++) {
            if (i == 4) {
                // The notify interval drops to 20 ms and the 30 ms sleep lets it lapse, so sample
                // 4 may give the second report.
                a.SetListenShakeParams("{\"speed\":3000,\"checkTime\":0,\"notifyTime\":20}");
                Thread.sleep(30);
            } else if (i == 5) {
                // The very large checkTime keeps the last sample from being checked, so it adds no
                // third report.
                a.SetListenShakeParams("{\"speed\":3000,\"checkTime\":100000000,\"notifyTime\":0}");
            }
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, samples[i]).build());
        }
        assertEquals(2, sent("OnShake").size());
        assertEquals(6.0, new JSONObject(last("OnShake")).getDouble("speed"), 1e-6);
        a.ShakePhone("{\"shakeTime\":300}");
        assertEquals(300, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void phoneAtRestWhenShakeListeningStartsIsNoShake() throws Exception {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        start().ListenShake(true);
        // A single reading of gravity alone, the first after listening starts, must not count as a
        // shake.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{0, 0, 9.81f}).build());
        assertNull(last("OnShake"));
    }

    @Test
    public void occupyMemoryIsTotalLessAvailableInMiB() {
        MainActivity a = start();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 4096L << 20;
        // availMem is one byte short of 1536 MiB. Dividing each value by 2^20 first would give
        // 4096 - 1535 = 2561, so the expected 2560 shows that the difference, 2560 MiB plus one
        // byte, is taken in bytes and then truncated.
        info.availMem = (1536L << 20) - 1;
        shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        assertEquals(2560, a.GetOccupyMemory());
    }

    @Test
    public void restartSchedulesTheLaunchOrRelaunches() {
        MainActivity a = start();
        long before = System.currentTimeMillis();
        a.RestartApplication(500);
        long after = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // The RTC alarm must fall 500 ms after some moment between the two clock readings around
        // the call.
        assertTrue(alarm.triggerAtTime >= before + 500 && alarm.triggerAtTime <= after + 500);
        assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(a.isFinishing());
        MainActivity b = start();
        // RestartApp takes no alarm; it starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP and
        // finishes the current instance.
        b.RestartApp();
        Intent i = next(b);
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(b.isFinishing());
    }

    @Test
    public void reinstallAsksForUnknownSourcesThenInstallsThroughTheFileProvider() throws Exception {
        MainActivity a = start();
        File apk = new File(a.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K'});
        // Without the right to install packages, the call first opens the unknown-sources settings
        // for this package.
        a.ReinstallApplication(apk.getPath());
        Intent settings = next(a);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.valrovan.game.lyj", settings.getDataString());
        // A cancelled settings result starts nothing; RESULT_OK goes on to the ACTION_VIEW
        // install.
        shadowOf(a).callOnActivityResult(MainActivity.INSTALL_PACKAGE_REQUEST_CODE, MainActivity.RESULT_CANCELED, null);
        assertNull(next(a));
        shadowOf(a).callOnActivityResult(MainActivity.INSTALL_PACKAGE_REQUEST_CODE, MainActivity.RESULT_OK, null);
        assertEquals(Intent.ACTION_VIEW, next(a).getAction());
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        a.ReinstallApplication(apk.getPath());
        Intent install = next(a);
        // Once installs are allowed, the file under getFilesDir is shared through the FileProvider
        // as a content URI, with the package-archive MIME type and read access granted.
        assertEquals("content://com.valrovan.game.lyj.fileprovider/files/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
        // A path to a file that doesn't exist starts no activity.
        a.ReinstallApplication(new File(a.getFilesDir(), "missing.apk").getPath());
        assertNull(next(a));
    }
}
