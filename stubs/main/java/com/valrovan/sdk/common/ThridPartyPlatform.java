/*
 * Part of the fusion login/payment SDK stand-in (outside code, the host that loads TencentYSdkPlatform
 * and shows the SDK views): called members only, doing the local work; its server and billing are stand-ins.
 */
package com.valrovan.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.ln.JsonObject;
import com.valrovan.sdk.open.CallbackHandler;
import com.valrovan.sdk.util.LogUtil;
import com.valrovan.sdk.vo.GameRoleBean;

import java.util.Properties;

import org.json.JSONObject;

public abstract class ThridPartyPlatform {

    /**
     * Hands the channel's login params on to the fusion login; here the fusion login only logs them.
     */
    protected void doFusionSdkLogin(Activity activity, String[] params) {
        LogUtil.i("FusionSdk", "fusion login " + getLoginParam(params));
    }

    public abstract void init(Activity activity, Properties properties, CallbackHandler.OnInitListener listener);

    public abstract void login(Activity activity);

    public abstract void logout(Activity activity);

    public abstract void exit(Activity activity, CallbackHandler.OnExitListener listener);

    public abstract void setRoleData(Context context, GameRoleBean dataBean);

    protected abstract JSONObject getLoginParam(String... params);

    public abstract void parseOrderAndPay(Context context, JsonObject jsonObj, CallbackHandler.OnChargeListener onChargeListener);

    public abstract Object invokeMethod(Activity activity, String msg, String param);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onCreate(Activity activity);

    public abstract void onStart(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void onPause(Activity activity);

    public abstract void onStop(Activity activity);

    public abstract void onDestroy(Activity activity);

    public abstract void onRestart(Activity activity);

    public abstract void onNewIntent(Intent intent);
}
