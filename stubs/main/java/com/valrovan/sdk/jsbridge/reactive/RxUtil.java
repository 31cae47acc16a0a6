/*
 * Part of the fusion login/payment SDK stand-in (outside code, the host that loads TencentYSdkPlatform
 * and shows the SDK views): called members only, doing the local work; its server and billing are stand-ins.
 */
package com.valrovan.sdk.jsbridge.reactive;

import android.webkit.WebView;

import com.valrovan.sdk.jsbridge.logic.SdkApiAdapter;

import java.util.HashMap;
import java.util.Map;

/** Exposes an SdkApiAdapter to one page as "ValroVanSdk", and withdraws it. */
public class RxUtil {
    private static final String JS_NAME = "ValroVanSdk";
    private static final RxUtil instance = new RxUtil();
    private final Map<SdkApiAdapter, WebView> registered = new HashMap<>();

    public static RxUtil get() {
        return instance;
    }

    public void register(WebView webView, SdkApiAdapter adapter) {
        webView.addJavascriptInterface(adapter, JS_NAME);
        registered.put(adapter, webView);
    }

    public void unregister(SdkApiAdapter adapter) {
        WebView webView = registered.remove(adapter);
        if (webView != null) {
            webView.removeJavascriptInterface(JS_NAME);
        }
    }
}
