/*
 * Checks MainActivity's screen-level calls from Unity: immersive system bars and notch use,
 * dialogs that answer through OnShowDialogResult, the clipboard, toasts, window brightness and
 * media volume. launch, start, click, idle, last and sent come from Host. Several calls post their
 * work to the UI thread, so each test idles the looper before reading results.
 */
package com.valrovan.game.lyj;

import static com.valrovan.game.lyj.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void startHidesTheBarsAndUsesTheNotch() {
        ActivityController<MainActivity> c = launch();
        // The decor view must carry exactly these six flags, compared as one combined value.
        int immersive = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(immersive, c.get().getWindow().getDecorView().getSystemUiVisibility());
        // The cutout mode is checked only after window focus has been delivered.
        c.windowFocusChanged(true);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                c.get().getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void showDialogAnswersOkAndCancelAndLeavesOutEmptyButtons() throws Exception {
        MainActivity a = start();
        a.ShowDialog("quit", "Quit?", "Sure?", "OK", "Cancel");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit?", shadowOf(d).getTitle().toString());
        assertEquals("Sure?", shadowOf(d).getMessage().toString());
        click(d);
        // The positive answer reports result 1 together with the tag passed to ShowDialog.
        assertEquals("{\"dialogTag\":\"quit\",\"result\":1}", last("OnShowDialogResult"));
        a.ShowDialog("buy", "", "", "OK", "No");
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        // The negative button reports result 0.
        assertEquals("{\"dialogTag\":\"buy\",\"result\":0}", last("OnShowDialogResult"));
        // An empty positive text and a null negative text both hide their buttons, while an empty
        // title and message in the previous dialog still showed one.
        a.ShowDialog("none", "T", "M", "", null);
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // The third dialog has not answered, so only the two earlier results are logged.
        assertEquals(2, sent("OnShowDialogResult").size());
    }

    @Test
    public void copyTextToClipboardHoldsTheText() {
        MainActivity a = start();
        a.CopyTextToClipboard("邀请码 A1");
        idle(0);
        ClipData clip = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("邀请码 A1", clip.getItemAt(0).getText().toString());
    }

    @Test
    public void makeToastShowsOneToastOnTheUiThreadFromAnyThread() throws Exception {
        MainActivity a = start();
        // Called from a background thread; the toast is shown only once the main looper runs after
        // join.
        Thread t = new Thread(() -> a.MakeToast("{\"text\":\"saved\",\"type\":0}"));
        t.start();
        t.join();
        idle(0);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        // type 0 gives a short toast and type 2 a long one.
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        a.MakeToast("{\"text\":\"long one\",\"type\":2}");
        idle(0);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("long one", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void brightnessOverridesTheWindowOrFollowsTheSystem() {
        MainActivity a = start();
        a.SetScreenBrightness(102);
        idle(0);
        // 102 of 255 becomes a window brightness of 102 / 255 = 0.4, and GetScreenBrightness
        // scales it back to 102.
        assertEquals(0.4f, a.getWindow().getAttributes().screenBrightness, 1e-6);
        assertEquals(102f, a.GetScreenBrightness(), 1e-3);
        // 300 is clamped to 255.
        a.SetScreenBrightness(300);
        idle(0);
        assertEquals(255f, a.GetScreenBrightness(), 1e-3);
        // A negative value sets -1, which makes the window follow the system, so
        // GetScreenBrightness then reads the system setting, 51.
        a.SetScreenBrightness(-3);
        idle(0);
        assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0);
        Settings.System.putInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        assertEquals(51f, a.GetScreenBrightness(), 1e-3);
        assertEquals(100f, a.GetMaxScreenBrightness(), 0);
    }

    @Test
    public void mediaVolumeSetsAndReadsTheMusicStream() {
        MainActivity a = start();
        assertEquals(15, a.GetMaxMediaVolume());
        // 7.9 is truncated to 7, on a music stream whose maximum here is 15.
        a.SetMediaVolume(7.9);
        assertEquals(7, a.GetMediaVolume());
    }
}
