/*
 * Part of the YSDK stand-in (the login and payment SDK, not rebuilt: no real sign-in or billing).
 * Every call logs what it was given under the tag "YSDK". loginWithUi signs this device's user in
 * (the config's first login platform, an open_id made once and kept for this device, fresh tokens) and recharge
 * answers unpaid (user cancelled), unless a test has set loginResult or payResult.
 */
package com.tencent.ysdk.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.framework.login.IYsdkLoginCallback;
import com.tencent.ysdk.framework.login.IYsdkLoginController;
import com.tencent.ysdk.framework.login.YsdkLoginConfig;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.share.impl.IScreenImageCapturer;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.util.Map;
import java.util.UUID;

public class YSDKApi {
    private static final String TAG = "YSDK";

    /** Set only by a test's own call (same package): the answer of the next loginWithUi. */
    static UserLoginRet loginResult;
    /** Set only by a test's own call (same package): the answer of the next recharge. */
    static PayRet payResult;

    private static IYsdkLoginCallback loginCallback;
    private static UserLoginRet loginRecord;

    public static void init() {
        Log.i(TAG, "init");
    }

    public static void setBuglyListener(BuglyListener listener) {
        Log.i(TAG, "setBuglyListener " + listener);
    }

    public static void setScreenCapturer(IScreenImageCapturer capturer) {
        Log.i(TAG, "setScreenCapturer " + capturer);
    }

    public static void setAntiAddictListener(AntiAddictListener listener) {
        Log.i(TAG, "setAntiAddictListener " + listener);
    }

    public static void loginWithUi(YsdkLoginConfig config, IYsdkLoginCallback callback) {
        Log.i(TAG, "loginWithUi " + config);
        loginCallback = callback;
        final UserLoginRet ret = loginResult != null ? loginResult : signIn(config);
        if (ret.flag != 0) {
            callback.onYsdkLoginFail(ret);
            return;
        }
        loginRecord = ret;
        callback.onYsdkLoginSuccess(ret, new IYsdkLoginController() {
            @Override
            public void onGameLoginSuccess() {
                Log.i(TAG, "onGameLoginSuccess " + ret.open_id);
            }
        });
    }

    /** This device's user, signed in with the config's first login platform and fresh tokens. */
    private static UserLoginRet signIn(YsdkLoginConfig config) {
        ePlatform platform = config.getLoginPlatforms()[0];
        SharedPreferences device;
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            device = app.getSharedPreferences("ysdk_device", Context.MODE_PRIVATE);
        } catch (Exception e) {
            throw new IllegalStateException("no application", e);
        }
        if (!device.contains("open_id")) {
            device.edit().putString("open_id", token()).commit();
        }
        UserLoginRet ret = new UserLoginRet();
        ret.flag = 0;
        ret.platform = platform.ordinal();
        ret.open_id = device.getString("open_id", "");
        ret.accessToken = token();
        ret.payToken = token();
        ret.pf = "ysdk_" + platform.name().toLowerCase();
        ret.pf_key = token();
        return ret;
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The session ends elsewhere: the last login callback hears a kick-out (a test's own call). */
    static void kickOut() {
        UserLoginRet ret = loginRecord;
        loginRecord = null;
        loginCallback.onYsdkLoginKickOut(ret != null ? ret : new UserLoginRet());
    }

    public static void logout() {
        Log.i(TAG, "logout");
        loginRecord = null;
    }

    public static void getLoginRecord(UserLoginRet ret) {
        if (loginRecord != null) {
            ret.flag = loginRecord.flag;
            ret.platform = loginRecord.platform;
            ret.open_id = loginRecord.open_id;
            ret.pf = loginRecord.pf;
            ret.pf_key = loginRecord.pf_key;
            ret.accessToken = loginRecord.accessToken;
            ret.payToken = loginRecord.payToken;
        }
    }

    public static void reportGameRoleInfo(String zoneId, String zoneName, String roleId, String roleName,
                                          long roleCreateTime, long level, long roleUpdateTime, Map<String, String> params) {
        Log.i(TAG, "reportGameRoleInfo zoneId=" + zoneId + " zoneName=" + zoneName + " roleId=" + roleId
                + " roleName=" + roleName + " createTime=" + roleCreateTime + " level=" + level
                + " updateTime=" + roleUpdateTime + " params=" + params);
    }

    public static void setAntiAddictGameStart() {
        Log.i(TAG, "setAntiAddictGameStart");
    }

    public static void recharge(String zoneId, String saveValue, boolean isCanChange, byte[] resData, String ext,
                                PayListener listener) {
        Log.i(TAG, "recharge zoneId=" + zoneId + " saveValue=" + saveValue + " ext=" + ext);
        PayRet ret = payResult;
        if (ret == null) {
            ret = new PayRet();
            ret.ret = 0;
            ret.payState = 1; // unpaid: the user cancelled
            ret.msg = "user cancelled";
        }
        listener.OnPayNotify(ret);
    }
}
