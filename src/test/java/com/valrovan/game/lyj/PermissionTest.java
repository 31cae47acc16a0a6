/*
 * Robolectric tests follow MainActivity's permission flows from request to result. A denied
 * storage grant shows a non-cancelable warning alert and sends a message to Unity; its button asks
 * again while a rationale may be shown, or else opens the app's settings, and resuming the
 * activity checks once more. Custom requests report both arrays to Unity, and a denied recording
 * permission records nothing and shows a warning specific to the module. Requests are answered
 * through Host.answer, and activity starts are read through Host.next.
 */
package com.valrovan.game.lyj;

import static com.valrovan.game.lyj.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private static final String W = Manifest.permission.WRITE_EXTERNAL_STORAGE, R = Manifest.permission.READ_EXTERNAL_STORAGE;

    private static void assertRequest(MainActivity a, int code, String... perms) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(code, r.requestCode);
        assertArrayEquals(perms, r.requestedPermissions);
    }

    /**
     * Besides the dialog texts, every warning alert has also sent Unity the authorize_please
     * message.
     */
    private static AlertDialog alert(MainActivity a, String title, String message, String button) throws Exception {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(str(a, title), shadowOf(d).getTitle().toString());
        assertEquals(str(a, message), shadowOf(d).getMessage().toString());
        assertEquals(str(a, button), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("{\"content\":\"" + str(a, "authorize_please") + "\"}", last("OnShowErrorMsg"));
        return d;
    }

    private static void assertOpensSettings(MainActivity a) {
        Intent i = next(a);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:com.valrovan.game.lyj", i.getDataString());
    }

    @Test
    public void deniedStorageShowsWarnAlertWhoseButtonReRequests() throws Exception {
        MainActivity a = start();
        a.RequestReadWriteExternal();
        // Storage is requested with code 100, write before read, and answer's flags follow that
        // order.
        assertRequest(a, 100, W, R);
        answer(a, true, false);
        assertFalse(a.isAllowPermission());
        AlertDialog d = alert(a, "warn", "warn_content", "warn_confirm");
        assertFalse(shadowOf(d).isCancelable());
        // Because the system now reports that a rationale should be shown for READ, the button
        // asks again for READ alone, without opening settings.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(R, true);
        click(d);
        assertRequest(a, 100, R);
        answer(a, true);
        assertTrue(a.isAllowPermission());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Once allowed, no second alert is shown and no settings screen was opened.
        assertNull(next(a));
    }

    @Test
    public void blockedStorageOpensSettingsAndResumeRechecks() throws Exception {
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        a.RequestReadWriteExternal();
        answer(a, false, false);
        // With both permissions denied and no rationale to show, the button opens the app's
        // settings page.
        click(alert(a, "warn", "warn_content", "warn_confirm"));
        assertOpensSettings(a);
        // Each resume checks again and, while the permissions are still denied, shows the alert
        // once more.
        c.pause().resume();
        click(alert(a, "warn", "warn_content", "warn_confirm"));
        assertOpensSettings(a);
        shadowOf(a.getApplication()).grantPermissions(W, R);
        c.pause().resume();
        assertTrue(a.isAllowPermission());
        // After the grant, resume finds the permissions and shows no third alert.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void customRequestAnswersBothArraysInOrder() throws Exception {
        MainActivity a = start();
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        assertFalse(a.HasMultiPermission(perms));
        a.RequestMultiPermission(perms);
        assertRequest(a, MainActivity.CUSTOM_MULTI_PERMISSION_REQUEST, perms);
        answer(a, true, false);
        // grantResults keeps the request's order: 0 is PERMISSION_GRANTED and -1 is
        // PERMISSION_DENIED.
        assertEquals("{\"permissions\":[\"android.permission.CAMERA\",\"android.permission.RECORD_AUDIO\"],\"grantResults\":[0,-1]}",
                last("OnCustomRequestPermissionFinish"));
        assertTrue(a.HasPermission(perms[0]));
        assertFalse(a.HasMultiPermission(perms));
        assertFalse(a.ShouldShowRequestMultiPermissionRationale(perms));
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(perms[1], true);
        // Any single permission that needs a rationale makes the multi check true.
        assertTrue(a.ShouldShowRequestMultiPermissionRationale(perms));
        a.RequestPermission(perms[1]);
        // A single request reuses the code of the custom multi-permission request.
        assertRequest(a, MainActivity.CUSTOM_MULTI_PERMISSION_REQUEST, perms[1]);
    }

    @Test
    public void deniedRecordPermissionRecordsNothingAndShowsModuleWarn() throws Exception {
        MainActivity a = start();
        File dir = new File(a.getFilesDir(), "voice");
        a.StartRecordVoiceAMR(dir + "/v.amr");
        assertRequest(a, AudioRecoderUtils.PERMISSION_REQUEST_CODE_RECORD, Manifest.permission.RECORD_AUDIO);
        answer(a, false);
        a.StopRecordVoiceAMR();
        // With the permission denied, neither the voice directory nor a file is created, and
        // stopping sends no end message.
        assertFalse(dir.exists());
        assertEquals(Arrays.asList(), sent("OnRecordVoiceEndAMR"));
        // Recording uses its own module warning texts, and its button also opens the app's
        // settings.
        click(alert(a, "warn", "warn_content_moudle", "warn_confirm_moudle"));
        assertOpensSettings(a);
    }
}
