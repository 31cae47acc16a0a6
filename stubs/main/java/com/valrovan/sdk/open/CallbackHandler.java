/*
 * Part of the fusion login/payment SDK stand-in (outside code, the host that loads TencentYSdkPlatform
 * and shows the SDK views): called members only, doing the local work; its server and billing are stand-ins.
 */
package com.valrovan.sdk.open;

import com.valrovan.sdk.util.LogUtil;
import com.valrovan.sdk.vo.PayResult;

import org.json.JSONObject;

/**
 * Hands each result on to the game; here the game's side is the log (tag "FusionCallback").
 */
public class CallbackHandler {
    private static final String TAG = "FusionCallback";

    public interface OnInitListener {
        void onSuccess();
    }

    public interface OnExitListener {
        void onGameExit();
    }

    public interface OnChargeListener {
        void onSuccess(PayResult payResult);

        void onFailure(int code, String msg);
    }

    public static void onLoginFailure(int code, String msg) {
        LogUtil.i(TAG, "onLoginFailure " + code + " " + msg);
    }

    public static void onLogoutSuccess() {
        LogUtil.i(TAG, "onLogoutSuccess");
    }

    public static void compatCallback(String channel, String platform, String method, JSONObject data) {
        LogUtil.i(TAG, "compatCallback " + channel + " " + platform + " " + method + " " + data);
    }
}
