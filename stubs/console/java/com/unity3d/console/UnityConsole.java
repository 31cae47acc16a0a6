/*
 * Stand-in for Unity's side of the bridge (AndroidJavaObject / AndroidJavaClass calls) and for the
 * Android host, on Robolectric: the start of this project. It launches MainActivity, prints all that
 * the app logs (each UnitySendMessage among it), then runs one call a line from standard input:
 *   Method [args]                 MainActivity's public method on the running activity
 *   pkg.Class.method [args]       a static call
 *   name = new pkg.Class [args]   keeps a new object; name = <call> keeps a call's result
 *   name.method [args]            a call on a kept object
 *   result ok|cancel [path]       answers the last request made to another app (camera, picker, settings)
 *   grant | deny [permission ...] answers the last permission request (with names: changes them in the settings)
 *   click text-or-id              clicks a button of the shown dialog or of the current activity
 *   back                          presses back (on the shown dialog, else on the current activity)
 *   wait ms                       lets that much time pass and runs what is then due
 *   turn degrees                  turns the device (accelerometer and, with auto-rotate, the display)
 * [args] is a JSON array; "$activity" is the current activity and "$name" a kept object; {} for an
 * interface is a listener that prints each call it receives.
 * The host has a microphone that hears a 440 Hz tone, an accelerometer and a player that accepts any file;
 * it broadcasts media volume changes, runs the app's own services and shows the alarms set.
 */
package com.unity3d.console;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.valrovan.game.lyj.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

public class UnityConsole {
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            new UnityConsole().loop(new BufferedReader(new InputStreamReader(System.in)));
        }
    }

    /** An activity the console runs, with the one that asked for its result. */
    private static class Frame {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        final Activity requester;
        final int requestCode;

        Frame(ActivityController<? extends Activity> controller, Activity requester, int requestCode) {
            this.controller = controller;
            this.activity = controller.get();
            this.requester = requester;
            this.requestCode = requestCode;
        }
    }

    private final Gson gson = new Gson();
    private final Map<String, Object> kept = new HashMap<>();
    private final List<Frame> frames = new ArrayList<>();
    private final Map<Activity, Object> seenPermissionRequests = new HashMap<>();
    private Application app;
    private MainActivity main;
    private Frame externalRequest;
    private ShadowActivity.IntentForResult externalIntent;
    private Activity permissionActivity;
    private int toastCount;
    private int dialogCount;
    private int alarmCount;
    private int musicVolume;
    private boolean mainFinished;
    private Sensor accelerometer;

    private void loop(BufferedReader in) throws Exception {
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        ShadowAudioRecord.setSource(new ToneMicrophone());
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        musicVolume = audio().getStreamVolume(AudioManager.STREAM_MUSIC);
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        frames.add(new Frame(mainController, null, -1));
        settle();
        System.out.println("> ready");
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                run(line);
            } catch (Exception e) {
                System.out.println("! " + (e instanceof InvocationTargetException ? e.getCause() : e));
            }
            try {
                settle();
            } catch (Exception e) {
                System.out.println("! " + e);
            }
        }
    }

    private Activity current() {
        return frames.get(frames.size() - 1).activity;
    }

    private void run(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "wait":
                long ms = Long.parseLong(rest);
                Thread.sleep(ms);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
                return;
            case "result":
                answerExternal(rest);
                return;
            case "grant":
            case "deny":
                answerPermissions(words[0].equals("grant"), rest);
                return;
            case "click":
                click(rest);
                return;
            case "turn":
                turn(Integer.parseInt(rest));
                return;
            case "back":
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.onBackPressed();
                } else {
                    current().onBackPressed();
                }
                return;
        }
        int assign = line.indexOf(" = ");
        if (assign > 0 && !line.substring(0, assign).contains(" ")) {
            Object value = call(line.substring(assign + 3).trim());
            kept.put(line.substring(0, assign), value);
            System.out.println("= " + show(value));
        } else {
            System.out.println("= " + show(call(line)));
        }
    }

    /** A call: "new pkg.Class [args]", "Method [args]", "pkg.Class.method [args]" or "name.method [args]". */
    private Object call(String text) throws Exception {
        boolean create = text.startsWith("new ");
        if (create) {
            text = text.substring(4).trim();
        }
        int space = text.indexOf(' ');
        String target = space < 0 ? text : text.substring(0, space);
        JsonArray args = space < 0 ? new JsonArray() : JsonParser.parseString(text.substring(space + 1)).getAsJsonArray();
        if (create) {
            Class<?> cls = appClass(target);
            Constructor<?> constructor = (Constructor<?>) pick(cls.getConstructors(), target, args);
            return constructor.newInstance(convert(constructor, args));
        }
        int dot = target.lastIndexOf('.');
        Object receiver;
        Class<?> cls;
        if (dot < 0) {
            receiver = main;
            cls = main.getClass();
        } else if (kept.containsKey(target.substring(0, dot))) {
            receiver = kept.get(target.substring(0, dot));
            cls = receiver.getClass();
        } else {
            receiver = null;
            cls = appClass(target.substring(0, dot));
        }
        String name = target.substring(dot + 1);
        List<Method> methods = new ArrayList<>();
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && (receiver != null || Modifier.isStatic(m.getModifiers()))) {
                methods.add(m);
            }
        }
        Method method = (Method) pick(methods.toArray(new Method[0]), target, args);
        return method.invoke(receiver, convert(method, args));
    }

    /** A class of the app, its libraries or the Android host; the tests' own classes are not reachable. */
    private static Class<?> appClass(String name) throws ClassNotFoundException {
        Class<?> cls = Class.forName(name);
        java.net.URL file = cls.getResource(name.substring(name.lastIndexOf('.') + 1) + ".class");
        if (file != null && file.getPath().contains("/test-classes/")) {
            throw new ClassNotFoundException(name + " is not a class of the app");
        }
        return cls;
    }

    /** The overload with as many parameters as arguments; where several have as many, the first that takes them. */
    private Executable pick(Executable[] candidates, String target, JsonArray args) throws NoSuchMethodException {
        for (Executable e : candidates) {
            if (e.getParameterCount() == args.size()) {
                try {
                    convert(e, args);
                    return e;
                } catch (Exception notThisOne) {
                    // try the next overload
                }
            }
        }
        throw new NoSuchMethodException(target + " with " + args.size() + " arguments");
    }

    private Object[] convert(Executable executable, JsonArray args) throws Exception {
        Class<?>[] types = executable.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = convert(types[i], args.get(i));
        }
        return values;
    }

    private Object convert(Class<?> type, JsonElement arg) throws Exception {
        if (arg.isJsonNull()) {
            return null;
        }
        if (type == String.class) {
            return arg.isJsonPrimitive() ? arg.getAsString() : arg.toString();
        }
        if (arg.isJsonPrimitive() && arg.getAsJsonPrimitive().isString() && arg.getAsString().startsWith("$")) {
            String name = arg.getAsString().substring(1);
            return name.equals("activity") ? current() : kept.get(name);
        }
        if (type.isInterface() && arg.isJsonObject()) {
            return listener(type);
        }
        if (arg.isJsonObject()) {
            try {
                return type.getConstructor(String.class).newInstance(arg.toString());
            } catch (NoSuchMethodException e) {
                // filled by Gson below
            }
        }
        return gson.fromJson(arg, type);
    }

    /** A listener the game or SDK would hand in: prints each call it receives and answers the type's default. */
    private static Object listener(final Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : type.getSimpleName();
                }
                System.out.println("* " + type.getSimpleName() + "." + method.getName() + " " + show(args == null ? new Object[0] : args));
                Class<?> result = method.getReturnType();
                return result.isPrimitive() && result != void.class ? Array.get(Array.newInstance(result, 1), 0) : null;
            }
        });
    }

    private static String show(Object value) {
        if (value instanceof Object[]) {
            return Arrays.deepToString((Object[]) value);
        }
        if (value instanceof byte[]) {
            return new String((byte[]) value) + " (" + ((byte[]) value).length + " bytes)";
        }
        if (value instanceof String) {
            return "\"" + value + "\"";
        }
        return String.valueOf(value);
    }

    /** Runs what is due, then shows what the app showed and started. */
    private void settle() throws Exception {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(current()).getNextStartedActivityForResult()) != null) {
                changed = true;
                Intent intent = started.intent;
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    System.out.println("* starts " + intent.getComponent().getShortClassName());
                    Activity requester = current();
                    Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
                    Activity activity = controller.get();
                    frames.add(new Frame(controller, requester, started.requestCode));
                    if (activity instanceof MainActivity) {
                        main = (MainActivity) activity;
                        mainFinished = false;
                    }
                } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                    System.out.println("* asks another app: " + intent + extras(intent));
                    externalRequest = frames.get(frames.size() - 1);
                    externalIntent = started;
                }
            }
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                changed = true;
                System.out.println("* starts service " + service.getComponent().getShortClassName() + extras(service));
                if (service.getComponent().getPackageName().equals(app.getPackageName())) {
                    Class<? extends Service> cls = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                    // Each start builds a new service and passes startId 1 with flags 0, unlike
                    // Android, which reuses a running service and counts startId up with each
                    // start.
                    Robolectric.buildService(cls, service).create().startCommand(0, 1);
                }
            }
            if (main.isFinishing() && !mainFinished) {
                mainFinished = true;
                System.out.println("* MainActivity finished");
            }
            int volume = audio().getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volume != musicVolume) {
                changed = true;
                musicVolume = volume;
                // The broadcast covers only the music stream, and only when a settle round finds
                // its level changed, unlike Android, which sends it for each stream's change as it
                // happens.
                app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                        .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC));
            }
            for (int i = frames.size() - 1; i > 0; i--) {
                Frame frame = frames.get(i);
                if (frame.activity.isFinishing()) {
                    changed = true;
                    frames.remove(i);
                    System.out.println("* " + frame.activity.getClass().getSimpleName() + " finished");
                    if (frame.requestCode >= 0 && !frame.requester.isFinishing()) {
                        ShadowActivity shadow = shadowOf(frame.activity);
                        shadowOf(frame.requester).callOnActivityResult(frame.requestCode, shadow.getResultCode(), shadow.getResultIntent());
                    }
                }
            }
            for (Frame frame : frames) {
                ShadowActivity.PermissionsRequest request = shadowOf(frame.activity).getLastRequestedPermission();
                if (request != null && seenPermissionRequests.put(frame.activity, request) != request) {
                    changed = true;
                    permissionActivity = frame.activity;
                    System.out.println("* asks permissions " + Arrays.toString(request.requestedPermissions)
                            + " (code " + request.requestCode + "): grant or deny");
                }
            }
            if (!changed) {
                break;
            }
        }
        if (ShadowToast.shownToastCount() > toastCount) {
            toastCount = ShadowToast.shownToastCount();
            System.out.println("* toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        for (; alarmCount < alarms.size(); alarmCount++) {
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.get(alarmCount);
            // Alarms are only printed and none of them ever fires, unlike AlarmManager on a
            // device.
            System.out.println("* alarm at " + alarm.triggerAtTime + " (now " + System.currentTimeMillis() + "): "
                    + shadowOf(alarm.operation).getSavedIntent());
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogCount < dialogs.size(); dialogCount++) {
            System.out.println("* dialog: " + describe(dialogs.get(dialogCount)));
        }
    }

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /** The device held at this angle (as OrientationEventListener reports it); the display follows it (auto-rotate). */
    private void turn(int degrees) {
        double angle = Math.toRadians(degrees);
        float[] values = {(float) (-9.81 * Math.sin(angle)), (float) (9.81 * Math.cos(angle)), 0};
        int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_270, Surface.ROTATION_180, Surface.ROTATION_90};
        // The display turns on every call, whatever the auto-rotate setting, unlike Android, which
        // rotates the display only with auto-rotate on.
        shadowOf(main.getWindowManager().getDefaultDisplay()).setRotation(rotations[Math.round(degrees / 90f) % 4]);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values)
                        .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    private static String extras(Intent intent) {
        return intent.getExtras() == null ? "" : " extras " + intent.getExtras();
    }

    private static String describe(Dialog dialog) {
        StringBuilder text = new StringBuilder(dialog.getClass().getSimpleName());
        if (dialog instanceof AlertDialog) {
            ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
            text.append(" title=").append(shadow.getTitle()).append(" message=").append(shadow.getMessage());
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                if (((AlertDialog) dialog).getButton(which) != null && ((AlertDialog) dialog).getButton(which).getVisibility() == View.VISIBLE) {
                    text.append(" [").append(((AlertDialog) dialog).getButton(which).getText()).append("]");
                }
            }
        } else if (dialog.getWindow() != null) {
            appendTexts(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void appendTexts(View view, StringBuilder text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(" [").append(((TextView) view).getText()).append("]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Plays the other app: a camera writes the file at its EXTRA_OUTPUT; a picker hands back the file's uri. */
    private void answerExternal(String rest) throws Exception {
        if (externalRequest == null) {
            throw new IllegalStateException("no request to another app");
        }
        String[] words = rest.split("\\s+", 2);
        boolean ok = words[0].equals("ok");
        Intent data = null;
        if (ok && words.length > 1) {
            File file = new File(words[1]);
            Uri output = externalIntent.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (output != null) {
                ContentResolver resolver = app.getContentResolver();
                try (InputStream from = Files.newInputStream(file.toPath()); OutputStream to = resolver.openOutputStream(output)) {
                    from.transferTo(to);
                }
            }
            data = new Intent().setData(Uri.fromFile(file));
        }
        Frame frame = externalRequest;
        externalRequest = null;
        // back from the other app: the result (if it was asked for) arrives before the activity resumes
        frame.controller.pause();
        if (externalIntent.requestCode >= 0) {
            shadowOf(frame.activity).callOnActivityResult(externalIntent.requestCode,
                    ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        }
        frame.controller.resume();
    }

    /** Answers the last permission request; with permission names, the user changes them in the settings instead. */
    private void answerPermissions(boolean grant, String names) {
        if (!names.isEmpty()) {
            if (grant) {
                // Denying by name leaves the app running, unlike Android, which stops an app's
                // process when a granted runtime permission is revoked in the settings.
                shadowOf(app).grantPermissions(names.split("\\s+"));
            } else {
                shadowOf(app).denyPermissions(names.split("\\s+"));
            }
            return;
        }
        if (permissionActivity == null) {
            throw new IllegalStateException("no permission request");
        }
        ShadowActivity.PermissionsRequest request = shadowOf(permissionActivity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        Activity activity = permissionActivity;
        permissionActivity = null;
        // through the activity's result dispatch, as the system answers, so that no request stays pending
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private void click(String what) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
        int id = app.getResources().getIdentifier(what, "id", app.getPackageName());
        View view = id != 0 ? root.findViewById(id) : null;
        if (view == null) {
            view = findText(root, what);
        }
        if (view == null) {
            throw new IllegalArgumentException("nothing to click: " + what);
        }
        view.performClick();
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
