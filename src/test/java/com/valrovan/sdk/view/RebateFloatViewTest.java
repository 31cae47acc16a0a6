/*
 * Robolectric tests of RebateFloatView. The view is added to the window manager with a
 * LayoutParams object that the test keeps, so every move the view makes shows up in params.x and
 * params.y. show builds the view with a display flag, a style and the id of its image, adds it as
 * a window and idles; touch feeds one event and idles; awaitIcon waits for the delayed switch to a
 * side icon. The tests cover dragging and docking at an edge, tapping to clear the red dot and
 * open LnWebViewDialog, and the one-time red packet dialog.
 */
package com.valrovan.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.valrovan.game.lyj.MainActivity;
import com.valrovan.sdk.util.ResourcesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class RebateFloatViewTest {
    private final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private final int width = activity.getResources().getDisplayMetrics().widthPixels;
    private RebateFloatView view;
    private ImageView img;

    private void show(String isShow, String style, String imgId) {
        view = new RebateFloatView(activity, params, "https://example.invalid/r", "c", isShow, "tk", "t", style, "0");
        // Set only around addView so that this window is marked visible, and cleared right after
        // so that it reaches no later window.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        ((WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
        System.clearProperty("robolectric.areWindowsMarkedVisible");
        idle();
        img = view.findViewById(ResourcesUtil.get().getId(imgId));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are both 0; the idle after each event lets anything the view
        // posts run before the next assertion.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle();
    }

    private int shown() {
        // The resource id the current drawable was created from tells which icon is on screen.
        return shadowOf(img.getDrawable()).getCreatedFromResId();
    }

    private void awaitIcon(String name) throws InterruptedException {
        int res = ResourcesUtil.get().getDrawable(name);
        // Polls up to 100 times with 100 ms of real sleep between idles, about ten seconds, in
        // case the switch waits on real time; the assertion after the loop fails if the icon never
        // appears.
        for (int i = 0; i < 100 && shown() != res; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(res, shown());
    }

    private int redDot() {
        return view.findViewById(ResourcesUtil.get().getId("redbate_red_tips")).getVisibility();
    }

    @Test
    public void redbagDragDocksAtNearerEdgeThenSmallIconUntilTouched() throws Exception {
        // isShow "0" keeps the red dot hidden, and the redbag style shows a running
        // AnimationDrawable in img_rebate.
        show("0", "redbag", "img_rebate");
        assertEquals(View.GONE, redDot());
        AnimationDrawable gif = (AnimationDrawable) img.getDrawable();
        assertTrue(gif.isRunning());

        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 100, 200);
        // Measured after the first move, so the check depends only on the second move: a finger
        // shift of (50, 60) moves the window by exactly (50, 60).
        int x = params.x, y = params.y;
        touch(MotionEvent.ACTION_MOVE, 150, 260);
        assertEquals(x + 50, params.x);
        assertEquals(y + 60, params.y);
        // On release the window docks at x = width, the right edge, while y keeps its last value.
        touch(MotionEvent.ACTION_UP, 250, 260);
        assertEquals(width, params.x);
        assertEquals(y + 60, params.y);
        awaitIcon("ln_fusion_rebate_small_right");
        // The view keeps working on the very params object it was added with.
        assertSame(params, view.getLayoutParams());

        // A down on the docked small icon brings back the same running animation, without moving
        // the window or opening a dialog.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        assertSame(gif, img.getDrawable());
        assertTrue(gif.isRunning());
        assertEquals(width, params.x);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void defaultTapHidesRedDotOpensWebDialogAndDocksLeft() throws Exception {
        show("1", "default", "img_float");
        assertEquals(View.VISIBLE, redDot());
        assertEquals(ResourcesUtil.get().getDrawable("lnfusion_default_float"), shown());

        // A 2-pixel move between down and up still counts as a tap.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 12, 10);
        assertEquals(View.GONE, redDot());
        LnWebViewDialog dialog = (LnWebViewDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ShadowWebView web = shadowOf((android.webkit.WebView) dialog.findViewById(ResourcesUtil.get().getId("ln_webview_webview")));
        assertEquals("https://example.invalid/r", web.getLastLoadedUrl());
        // After the tap the window docks at the left edge and later shows the left small icon; a
        // new down restores the full default icon.
        assertEquals(0, params.x);
        awaitIcon("lnfusion_default_float_left");

        touch(MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(ResourcesUtil.get().getDrawable("lnfusion_default_float"), shown());
    }

    @Test
    public void firstTimeRedPacketDialogOnlyOnce() {
        // The one-argument constructor shows RedBateGetDialogNew, which cannot be cancelled; its
        // button is the second child of the content view's first child.
        new RebateFloatView(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RedBateGetDialogNew && dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        Button ok = (Button) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals("知道了", ok.getText());
        ok.performClick();
        assertFalse(dialog.isShowing());

        // A second view in the same test shows no further dialog, so the shown count stays 1.
        new RebateFloatView(activity);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
