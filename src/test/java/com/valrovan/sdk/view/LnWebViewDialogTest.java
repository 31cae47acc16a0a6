/*
 * Robolectric tests that drive LnWebViewDialog through its WebView's shadow: loading its URL with
 * the SDK's JavaScript interface, the progress bar, closing, the error layout and retry, leaving
 * for another scheme, layout handling after dismiss, and the landscape window size. Each test
 * builds its own MainActivity and dialog through the field initializers. It then calls open, which
 * shows the dialog and runs queued main-looper work before looking the WebView up, so view lookups
 * and web are only usable after open. The listener passed at construction stores the dialog it is
 * handed in bound.
 */
package com.valrovan.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrovan.game.lyj.MainActivity;
import com.valrovan.sdk.jsbridge.logic.SdkApiAdapter;
import com.valrovan.sdk.util.ResourcesUtil;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LnWebViewDialogTest {
    private static final String URL = "https://example.invalid/rebate";
    /**
     * Field initializers run in textual order, so the activity exists before the dialog below is
     * built with it.
     */
    private final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private LnWebViewDialog bound;
    /**
     * bound stays null until the dialog calls this listener; the first test expects that to have
     * happened by the end of show.
     */
    private final LnWebViewDialog dialog = new LnWebViewDialog(activity, URL, "0").setDialogViewListener(d -> bound = d);
    private WebView web;

    /**
     * Ids are resolved by name through ResourcesUtil, so an id that does not match the layout
     * gives no view and the test fails on its first use.
     */
    private View view(String id) {
        return dialog.findViewById(ResourcesUtil.get().getId(id));
    }

    /** A request that answers isForMainFrame only. */
    private static WebResourceRequest request(boolean mainFrame) {
        // Every other method answers null, so code under test that calls a boolean method such as
        // isRedirect or hasGesture would throw NullPointerException on unboxing.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    private void open() {
        dialog.show();
        // Runs the work that show posted to the main looper, so the dialog's views and WebView
        // setup are in place before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        web = (WebView) view("ln_webview_webview");
    }

    @Test
    public void loadsUrlWithAdapterShowsProgressAndCloses() {
        open();
        assertSame(dialog, bound);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(URL, shadow.getLastLoadedUrl());
        assertTrue(shadow.getJavascriptInterface("ValroVanSdk") instanceof SdkApiAdapter);
        View bar = view("ln_webview_progress");
        // The chrome client is driven directly: 40 percent keeps the bar shown, and 100 hides it.
        shadow.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());

        view("ln_webview_img_close").performClick();
        assertFalse(dialog.isShowing());
        // Closing detaches the ValroVanSdk interface as well as dismissing the dialog.
        assertNull(shadow.getJavascriptInterface("ValroVanSdk"));
    }

    @Test
    public void failedLoadOfItsUrlShowsErrorWithRetry() {
        open();
        WebViewClient client = shadowOf(web).getWebViewClient();
        View error = view("ln_webview_error_ly");
        // ERROR_BAD_URL is not among the codes that raise the error layout.
        client.onReceivedError(web, WebViewClient.ERROR_BAD_URL, "bad", URL);
        assertEquals(View.GONE, error.getVisibility());
        // Each of these three codes shows the layout, and each retry click hides it and reloads,
        // which the count of 3 below checks.
        for (int code : new int[] {WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_TIMEOUT}) {
            client.onReceivedError(web, code, "failed", URL);
            assertEquals(View.VISIBLE, error.getVisibility());
            view("ln_webview_retry_connect_tv").performClick();
            assertEquals(View.GONE, error.getVisibility());
        }
        assertEquals(3, shadowOf(web).getReloadInvocations());
        // A 204 response for the main frame leaves the page shown, while the 400 after it counts
        // as a failure.
        client.onReceivedHttpError(web, request(true), new WebResourceResponse("text/html", "utf-8", 204, "No Content", null, null));
        assertEquals(View.GONE, error.getVisibility());
        client.onReceivedHttpError(web, request(true), new WebResourceResponse("text/html", "utf-8", 400, "Bad Request", null, null));
        assertEquals(View.VISIBLE, error.getVisibility());
        // Hides the error again, so the GONE checked after the navigation comes from the new page,
        // not from leftover state.
        view("ln_webview_retry_connect_tv").performClick();

        // An http URL is taken over (true) and loaded in the same WebView; afterwards the test
        // expects a connect error and a main-frame 500 to leave the error layout hidden, since the
        // page is no longer the dialog's own URL.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://example.invalid/next"));
        assertEquals("http://example.invalid/next", shadowOf(web).getLastLoadedUrl());
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "failed", "http://example.invalid/next");
        client.onReceivedHttpError(web, request(true), new WebResourceResponse("text/html", "utf-8", 500, "Error", null, null));
        assertEquals(View.GONE, error.getVisibility());

        // A non-http scheme is handed to the system as an ACTION_VIEW intent with that URL as
        // data, and the WebView stays on its last page.
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://pay?id=1"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("weixin://pay?id=1", intent.getDataString());
        assertEquals("http://example.invalid/next", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void subResourceHttpErrorKeepsPageShown() {
        open();
        // request(false) marks a sub-resource, such as an image, whose 404 must not replace the
        // page.
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, request(false),
                new WebResourceResponse("image/png", "utf-8", 404, "Not Found", null, null));
        assertEquals(View.GONE, view("ln_webview_error_ly").getVisibility());
    }

    @Test
    public void dismissedDialogNoLongerFollowsLayout() {
        open();
        // Dismiss first, then set false, then dispatch a layout pass: the false must survive,
        // which fails if the dialog still reacts to the activity's layout after dismiss.
        dialog.dismiss();
        dialog.setCanceledOnTouchOutside(false);
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeIsLeftPanelOf52Percent() {
        open();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals((int) (width * 0.52), dialog.getWindow().getAttributes().width);
        assertEquals(Gravity.START | Gravity.TOP, dialog.getWindow().getAttributes().gravity);
    }
}
