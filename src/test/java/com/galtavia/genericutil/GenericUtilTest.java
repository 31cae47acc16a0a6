/*
 * Robolectric tests that call the Unity-facing static helpers of GenericUtil, SystemInfoUtil and
 * ScreenAdaptUtil against a running MainActivity, checking both the Android side effects and the
 * messages sent back to Unity. Those messages are read from the log tag UnitySendMessage and
 * rewritten by messages() into a compact form, while setUp wipes static caches so no test sees
 * another test's activity or observers. Broadcasts, posted work and delays only run when a test
 * advances the main looper.
 */
package com.galtavia.genericutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Surface;
import android.view.WindowManager;

import com.valrovan.game.lyj.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class GenericUtilTest {
    private MainActivity activity;
    private Application app;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
        // Static fields can outlive one test, so the cached activity, observers and orientation
        // listener are set back to null, and the cached orientation to 0, before each test.
        clear(UnityUtil.class, "_unityActivity");
        clear(GenericUtil.class, "brightnessObserver");
        clear(GenericUtil.class, "volumeChangeObserver");
        clear(SystemInfoUtil.class, "orientationEventListener");
        SystemInfoUtil.curOrientation = 0;
    }

    private static void clear(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // Null as the target works because every field cleared here is static.
        field.set(null, null);
    }

    private static void idle() {
        // The main looper is paused, so broadcasts and posted runnables wait until this runs
        // whatever is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages that reached Unity, as "object.methodName jsonParams". */
    private static String messages() throws Exception {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            // Each entry is the receiving object's call, a space, and a JSON envelope; the limit
            // of 2 keeps spaces inside the JSON intact.
            String[] parts = item.msg.split(" ", 2);
            JSONObject envelope = new JSONObject(parts[1]);
            assertTrue(parts[0].endsWith(".OnInvokeMethodCallback"));
            // Example: Obj.OnInvokeMethodCallback with methodName OnVol and jsonParams
            // {"volume":7} becomes Obj.OnVol {"volume":7}; parsing jsonParams again gives one
            // fixed text form to compare.
            text.append(parts[0].replace("OnInvokeMethodCallback", envelope.getString("methodName")))
                    .append(' ').append(new JSONObject(envelope.getString("jsonParams"))).append(';');
        }
        // Clearing makes each call return only what arrived since the previous one, so an empty
        // result means no message was sent.
        ShadowLog.clear();
        return text.toString();
    }

    @Test
    public void restartAppServiceRelaunchesAfterTheDelay() {
        GenericUtil.RestartApp_Service(500);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(KillSelfService.class.getName(), intent.getComponent().getClassName());
        assertEquals(app.getPackageName(), intent.getStringExtra("PackageName"));
        assertEquals(500, intent.getIntExtra("Delayed", 0));
        // The helper also finishes the activity and kills this process; ShadowProcess records the
        // kill instead of ending the test JVM.
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // The recorded intent is fed to a real service instance, so the service runs exactly what
        // the helper asked for.
        ServiceController<KillSelfService> service = Robolectric.buildService(KillSelfService.class, intent).create().startCommand(0, 1);
        // At 499 ms nothing has launched and the service is still running; one more millisecond
        // makes the posted runnable due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent launch = shadowOf(app).getNextStartedActivity();
        // The launch intent resolves to MainActivity, the package's launch activity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void restartAppAlarmSetsAnImmutableLaunchAlarm() {
        long before = System.currentTimeMillis();
        GenericUtil.RestartApp_Alarm(500);
        long after = System.currentTimeMillis();
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(manager).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // The trigger time is computed inside the call, so it must lie between the two clock
        // readings plus 500 ms.
        assertTrue(alarm.triggerAtTime >= before + 500 && alarm.triggerAtTime <= after + 500);
        assertTrue(shadowOf(alarm.operation).isImmutable());
        assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void volumeListenerAnswersMusicChangesOfTheLatestTarget() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // 7 is set up front because the broadcasts carry no level; the reported value can only
        // come from AudioManager.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        GenericUtil.SetListenerOnVolume("Obj", "OnVol");
        sendVolumeChange(AudioManager.STREAM_MUSIC);
        // The ring-stream change must be ignored, so exactly one message is expected.
        sendVolumeChange(AudioManager.STREAM_RING);
        assertEquals("Obj.OnVol {\"volume\":7};", messages());

        // Retargeting replaces the earlier object and method rather than adding a second listener,
        // since only one message, for Obj2, follows.
        GenericUtil.SetListenerOnVolume("Obj2", "OnVol2");
        sendVolumeChange(AudioManager.STREAM_MUSIC);
        assertEquals("Obj2.OnVol2 {\"volume\":7};", messages());

        GenericUtil.RemoveListenerOnVolume();
        // Removing twice must not throw, covering removal when nothing is registered.
        GenericUtil.RemoveListenerOnVolume();
        sendVolumeChange(AudioManager.STREAM_MUSIC);
        assertEquals("", messages());
    }

    private void sendVolumeChange(int stream) {
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream));
        idle();
    }

    @Test
    public void appBrightnessSetGetResetAndObserver() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        // 51 is the system brightness on the 0 to 255 scale, used after the reset below.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 51);
        GenericUtil.SetAppScreenBrightness(0.3f);
        idle();
        assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(0.3f, GenericUtil.GetAppScreenBrightness(), 0f);
        GenericUtil.ResetAppScreenBrightness();
        idle();
        // After the reset the getter answers the system value scaled to 0..1: 51 / 255 = 0.2.
        assertEquals(0.2f, GenericUtil.GetAppScreenBrightness(), 1e-6f);

        Uri brightness = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
        GenericUtil.SetListenerOnBrightness("Obj", "OnBri");
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 102);
        // A change on a child Uri and a brightness-mode change must not produce messages; only the
        // brightness value 102 is reported, once.
        resolver.notifyChange(Uri.withAppendedPath(brightness, "other"), null);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        idle();
        assertEquals("Obj.OnBri {\"brightness\":102};", messages());
        GenericUtil.RemoveListenerOnBrightness();
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 103);
        idle();
        assertEquals("", messages());
    }

    @Test
    public void screenSizeGalleryAndRoot() throws Exception {
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, GenericUtil.GetScreenWidth());
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, GenericUtil.GetScreenHeight());

        File image = new File(app.getCacheDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Both gallery helpers get a missing file first; it must produce no broadcast and no
        // insert, so each list holds only the real image.
        File missing = new File(app.getCacheDir(), "missing.jpg");
        GenericUtil.RefreshGallery(missing.getPath());
        GenericUtil.RefreshGallery(image.getPath());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
        assertEquals(Uri.fromFile(image), broadcasts.get(0).getData());

        GenericUtil.AddImageGallery(missing.getPath());
        GenericUtil.AddImageGallery(image.getPath());
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        // The display name is the file name, not the full path.
        assertEquals("shot.jpg", inserts.get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));

        // The test environment is not rooted, so the check must answer false.
        assertFalse(GenericUtil.CheckIsRoot());
    }

    @Test
    public void screenAdaptOnApi28Plus() {
        // Full-screen mode is checked through the window's cutout mode, a field present from API
        // 28.
        ScreenAdaptUtil.SetFullScreen();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertEquals(0, ScreenAdaptUtil.GetNotchSize());
        ShadowBuild.setManufacturer("Samsung");
        assertFalse(ScreenAdaptUtil.IsHideNotch());
    }

    @Test
    public void systemInfoValuesAndOrientation() {
        ShadowBuild.setModel("M-1");
        ShadowBuild.setBrand("B-1");
        ShadowBuild.setHardware("H-1");
        ShadowBuild.setVersionRelease("15");
        // The value GetDeviceIMEI is checked against is ANDROID_ID from secure settings.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1d");
        assertEquals(java.util.Locale.getDefault().getLanguage(), SystemInfoUtil.GetSystemLanguage());
        assertEquals("15", SystemInfoUtil.GetSystemVersion());
        assertEquals("M-1", SystemInfoUtil.GetDeviceModel());
        assertEquals("B-1", SystemInfoUtil.GetDeviceBrand());
        assertEquals("H-1", SystemInfoUtil.GetCpuInfo());
        assertEquals(35, SystemInfoUtil.GetSdkVersion());
        assertEquals("a1d", SystemInfoUtil.GetDeviceIMEI());

        // Display rotation maps to the reported degree in the opposite direction: ROTATION_90
        // reports 270 and ROTATION_270 reports 90.
        int[][] mapping = {{Surface.ROTATION_0, 0}, {Surface.ROTATION_90, 270}, {Surface.ROTATION_180, 180}, {Surface.ROTATION_270, 90}};
        for (int[] pair : mapping) {
            rotate(pair[0]);
            assertEquals(pair[1], SystemInfoUtil.GetScreenOrientation());
        }
    }

    private void rotate(int rotation) {
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
    }

    @Test
    public void orientationListenerSnapsAndAnswersOnMatchingRotation() throws Exception {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // ROTATION_270 corresponds to degree 90 by the mapping above, so only a reading near 90
        // should be answered.
        rotate(Surface.ROTATION_270);
        SystemInfoUtil.SetListenerOnOrientation("Obj", "OnDeg");
        // 45 gives no message; 95 snaps to 90 and matches the rotation; 185 snaps to 180 and does
        // not.
        tilt(sensors, accelerometer, 45);
        assertEquals("", messages());
        tilt(sensors, accelerometer, 95);
        assertEquals("Obj.OnDeg {\"degree\":90};", messages());
        tilt(sensors, accelerometer, 185);
        assertEquals("", messages());
        // After the display is turned upright, 355 snaps to 0 by wrapping past 360 and matches
        // again.
        rotate(Surface.ROTATION_0);
        tilt(sensors, accelerometer, 355);
        assertEquals("Obj.OnDeg {\"degree\":0};", messages());

        SystemInfoUtil.RemoveListenerOnOrientation();
        // Removal must unregister from the sensor manager, not just stop sending messages.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    /** An accelerometer reading for a device turned clockwise by degree from upright. */
    private static void tilt(SensorManager sensors, Sensor sensor, int degree) {
        double radians = Math.toRadians(degree);
        // Gravity as seen by a device turned clockwise: x = -9.8 sin, y = 9.8 cos, so 90 degrees
        // gives about (-9.8, 0, 0) and 0 gives (0, 9.8, 0).
        float[] values = {(float) (-9.8 * Math.sin(radians)), (float) (9.8 * Math.cos(radians)), 0f};
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
    }
}
