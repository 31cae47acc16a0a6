/*
 * Helpers shared by the MainActivity tests. launch resets the statics the app keeps between runs
 * and builds a fully set-up activity. sent and last read Unity's OnInvokeMethodCallback messages
 * out of the Robolectric log. answer replays a permission result, next skips permission screens
 * among started activities, and click presses a dialog's positive button. Most helpers end with
 * idle(0), so that work the app posts to the main looper has finished before the test asserts.
 */
package com.valrovan.game.lyj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Drives MainActivity as Unity does and reads what reaches Unity; resets the app's statics first. */
final class Host {
    static ActivityController<MainActivity> launch() {
        // Static fields keep their values from one test to the next, so every launch puts them
        // back to known values before setup; DataTest's default checks rely on these numbers.
        MainActivity.bPermissionAllow = false;
        MainActivity.bRequestPermissionOut = false;
        AndroidTools.staticHeadPhotoParams = new PhotoParams();
        CropImageActivity.staticCropRadio = 1.0f;
        CropImageActivity.staticCropBorder = 80.0f;
        CropImageActivity.staticMaxCropScale = 5.0f;
        CropImageActivity.staticTempBufferSize = 512 * 1024;
        // The shared recorder is released first, so that no recorder or player from an earlier
        // test is left attached.
        AudioRecoderUtils.Instance().OnDestroy();
        AudioRecoderUtils.SetRecordParamsAMR("{\"maxTime\":60,\"bitRate\":16,\"sampleRate\":8000,\"channelNum\":1}");
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static MainActivity start() {
        return launch().get();
    }

    static void idle(long ms) {
        // Runs the main-looper tasks due within ms, moving the clock forward; 0 runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The jsonParams of each OnInvokeMethodCallback envelope named method, in order. */
    static List<String> sent(String method) throws Exception {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            // Each log message is a target and a JSON body split at the first space only, so
            // spaces inside the JSON stay intact.
            String[] parts = item.msg.split(" ", 2);
            JSONObject envelope = new JSONObject(parts[1]);
            // Messages to other targets, or for other method names, are skipped.
            if (parts[0].equals("PhoneToolsObj.OnInvokeMethodCallback") && envelope.getString("methodName").equals(method)) {
                out.add(envelope.getString("jsonParams"));
            }
        }
        return out;
    }

    static String last(String method) throws Exception {
        List<String> all = sent(method);
        // Null when nothing was sent for that method, which lets tests assert that no reply
        // arrived.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Answers the last permission request the way the system does, one grant flag a permission. */
    static void answer(Activity a, boolean... grant) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // Entries left at 0 equal PERMISSION_GRANTED, so only denials are written; granted
        // permissions are also granted on the application, so later checks agree with the result.
        int[] results = new int[grant.length];
        for (int i = 0; i < grant.length; i++) {
            if (grant[i]) {
                shadowOf(a.getApplication()).grantPermissions(r.requestedPermissions[i]);
            } else {
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        // The result is sent through the framework's requestPermissions result path, so the
        // activity receives it in onRequestPermissionsResult, as it would on a device.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle(0);
    }

    /** The next activity started, skipping the system's permission screens. */
    static Intent next(Activity a) {
        Intent i;
        do {
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction()));
        return i;
    }

    static void click(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    static String str(Activity a, String name) {
        // A string resource is looked up by name, so tests can compare dialog texts without
        // referring to R.
        return a.getString(a.getResources().getIdentifier(name, "string", a.getPackageName()));
    }
}
