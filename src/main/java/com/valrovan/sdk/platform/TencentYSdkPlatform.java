/*
 * Connects the fusion SDK's platform interface to YSDK for login, role reporting, payment and
 * sharing. init registers YSDK's crash, screen capture and anti-addiction hooks, and it builds the
 * login config and the order store that later calls need, so it has to run first. login forwards
 * the YSDK credentials to doFusionSdkLogin. Payment goes from parseOrderAndPay to YSDKApi.recharge
 * and then to doPayNotifyRequest, which reports the result to the fusion server. A report that
 * still fails after its retry is saved, and checkOrder resends it before the next purchase. Some
 * failures hand the order to the default channel through defaultPlatformCharge.
 */
package com.valrovan.sdk.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.ln.Gson;
import com.google.gson.ln.JsonObject;
import com.valrovan.sdk.common.FusionSdkContext;
import com.valrovan.sdk.common.IResponse;
import com.valrovan.sdk.common.ThridPartyPlatform;
import com.valrovan.sdk.dto.BaseRequest;
import com.valrovan.sdk.dto.BaseResponse;
import com.valrovan.sdk.dto.YSdkPayNotifyRequest;
import com.valrovan.sdk.exception.ValroVanFusionException;
import com.valrovan.sdk.oknet.OkHttpAsyncTask;
import com.valrovan.sdk.open.CallbackHandler;
import com.valrovan.sdk.open.ValroVanSdk;
import com.valrovan.sdk.util.LogUtil;
import com.valrovan.sdk.util.PreferencesHelper;
import com.valrovan.sdk.vo.GameRoleBean;
import com.valrovan.sdk.vo.PayResult;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.framework.login.IYsdkLoginCallback;
import com.tencent.ysdk.framework.login.IYsdkLoginController;
import com.tencent.ysdk.framework.login.YsdkLoginConfig;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.immersiveicon.ImmersiveIconApi;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.share.ShareApi;
import com.tencent.ysdk.module.share.impl.IScreenImageCapturer;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class TencentYSdkPlatform extends ThridPartyPlatform {
    /**
     * Worked through with the value 1: the first request raises mRetryTimes to 1, and if it fails,
     * 1 > 1 is false, so the request is sent again. The second request raises the count to 2, and
     * if that fails, 2 > 1 is true, so the order is saved. Each order therefore gets two network
     * attempts before it is stored.
     */
    private static final int RETRY_TIMES_LIMIT = 1; // 下单补发请求失败后的请求次数
    /**
     * Created in init. Each key is a fusion order id, and each value is a JSON string holding
     * orderId, zoneId and platform. checkOrder and the report callbacks both read this store, so
     * it stays null until init has run.
     */
    PreferencesHelper preferencesHelper;
    private static final String TAG = TencentYSdkPlatform.class.getSimpleName();
    /**
     * This counter is shared by every order and is reset to 0 when a report succeeds or its order
     * is saved after the last attempt. Reports running at the same time raise the same count.
     */
    private int mRetryTimes = 0; // 下单补发次数
    /**
     * Built in init and read only by login, so calling login before init passes a null config to
     * YSDKApi.loginWithUi.
     */
    private YsdkLoginConfig mYsdkLoginConfig;

    @Override
    public void init(final Activity activity, Properties properties, CallbackHandler.OnInitListener listener) {
        preferencesHelper = new PreferencesHelper(activity, "tencent_order");

        YSDKApi.init(); // 初始化
        // The crash hook adds a text message stamped with the current time and returns no binary
        // attachment.
        YSDKApi.setBuglyListener(new BuglyListener() {
            @Override
            public String OnCrashExtMessageNotify() {
                Date d = new Date();
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                String datestr = f.format(d);
                return "new Upload extra crashing message for bugly on " + datestr; //上传自定义字符串内容到Bugly “crash message”
            }

            @Override
            public byte[] OnCrashExtDataNotify() {
                return null;//上传程序自定义二进制文件到Bugly “crash attachment”
            }
        });

        // The activity captured here is the one given to init, so every capture reads that
        // activity's decor view drawing cache, even after another activity has come to the front.
        YSDKApi.setScreenCapturer(new IScreenImageCapturer() {
            @Override
            public Bitmap caputureImage() {
                activity.getWindow().getDecorView().setDrawingCacheEnabled(true);
                return activity.getWindow().getDecorView().getDrawingCache();
            }
        });

        // Both callbacks are empty; the login config below turns on YSDK's own anti-addiction
        // dialog instead.
        YSDKApi.setAntiAddictListener(new AntiAddictListener() {
            @Override
            public void onLoginLimitNotify(AntiAddictRet ret) {
            }

            @Override
            public void onTimeLimitNotify(AntiAddictRet ret) {
            }
        });

        // Phone, QQ and WX logins are offered, with auto-login and no close button. The coupon
        // view is tied to the class of the activity passed to init, and YSDK's anti-addiction
        // checks are not skipped.
        mYsdkLoginConfig = new YsdkLoginConfig.Builder()
                .configPhoneLoginPlatform(true)
                .configCouponViewShownInActivityClassName(activity.getClass().getName())
                .configYsdkAutoLogin(true)
                .configSkipYsdkAntiAddiction(false)
                .configYsdkAntiAddictionDialog(true)
                .configLoginPlatform(ePlatform.QQ, ePlatform.WX, ePlatform.Phone)
                .configShowCloseButton(false)
                .configShowLoginFailToast(true)
                .create();
        // Success is reported right after setup, because nothing above gives an asynchronous
        // result; a null listener is allowed.
        if(listener != null) {
            listener.onSuccess();
        }
    }

    @Override
    public void login(final Activity activity) {
        Log.i(TAG, "YSDKApi login");
        YSDKApi.loginWithUi(mYsdkLoginConfig, new IYsdkLoginCallback() {
            public void onYsdkLoginSuccess(UserLoginRet ret, IYsdkLoginController controller) {
                Log.i(TAG, "onYsdkLoginSuccess, flag:" + ret.flag);
                // The array order matters: platform, open id, access token, pay token, pf, then
                // pf_key. getLoginParam reads these values by position.
                doFusionSdkLogin(activity, new String[]{String.valueOf(ret.platform), ret.open_id,
                        ret.getAccessToken(), ret.getPayToken(), ret.pf, ret.pf_key});
                // YSDK is told the game login succeeded as soon as doFusionSdkLogin returns.
                controller.onGameLoginSuccess();
            }

            public boolean onYsdkLoginFail(UserLoginRet ret) {
                Log.i(TAG, "onYsdkLoginFail, flag:" + ret.flag);
                // The game sees -202 with YSDK's flag appended to the message, for example "code:"
                // followed by the flag value.
                CallbackHandler.onLoginFailure(-202, "登录失败，code:" + ret.flag);
                return false;
            }

            public void onYsdkLoginKickOut(UserLoginRet ret) {
                Log.i(TAG, "onYsdkLoginKickOut, flag:" + ret.flag);
                // Unlike logout(), this path neither calls YSDKApi.logout nor clears
                // FusionSdkContext.forceDefaultPlatformPay; it only shows the toast and reports
                // the logout.
                Toast.makeText(activity,
                        "登录态失效，请重新登录，code:" + ret.flag, Toast.LENGTH_SHORT).show();
                CallbackHandler.onLogoutSuccess();
            }

            // The remaining callbacks only write to the log.
            public void onYsdkLoginUiClose(UserLoginRet ret) { //退出登录界面时回调
                Log.i(TAG, "onYsdkLoginUiClose, flag:" + ret.flag);
            }

            public void onAntiAddictionLoginLimit(AntiAddictRet ret) { //点击未成年需防沉迷处理
                Log.i(TAG, "onAntiAddictionLoginLimit:" + new Gson().toJson(ret));
            }

            public void onAntiAddictionTimeLimit(AntiAddictRet ret) { //点击超时防沉迷处理
                Log.i(TAG, "onAntiAddictionTimeLimit:" + new Gson().toJson(ret));
            }
        });
    }

    @Override
    public void logout(Activity activity) {
        // Clearing the flag that defaultPlatformCharge sets means the next session starts without
        // forcing the default payment channel.
        YSDKApi.logout();
        FusionSdkContext.forceDefaultPlatformPay = false;
        CallbackHandler.onLogoutSuccess();
    }

    @Override
    public void exit(Activity activity, CallbackHandler.OnExitListener listener) {
        // Exit needs no YSDK call; a non-null listener is told right away.
        if(listener != null) {
            listener.onGameExit();
        }
    }

    @Override
    public void setRoleData(Context context, GameRoleBean dataBean) {
        // Only types "3", "2" and "1" report anything; any other type, including null, does
        // nothing. Type "3" also marks the anti-addiction game start before it reports. In every
        // branch an empty server id or role id becomes "0", an empty name becomes "null", and an
        // empty create time or level becomes 0L. Non-numeric text in those two numeric fields
        // makes Long.valueOf throw NumberFormatException.
        if ("3".equals(dataBean.getType())) {// 进入游戏服务器上报
            // 游戏启动时进行
            YSDKApi.setAntiAddictGameStart();
            // 游戏在进入游戏时进行
            YSDKApi.reportGameRoleInfo("".equals(dataBean.getServer_id())?
                            "0":dataBean.getServer_id(),
                    "".equals(dataBean.getServer_name())? "null":dataBean.getServer_name(),
                    "".equals(dataBean.getRoleid())? "0":dataBean.getRoleid(),
                    "".equals(dataBean.getRolename())? "null":dataBean.getRolename(),
                    "".equals(dataBean.getRoleCreateTime())? 0L:Long.valueOf(dataBean.getRoleCreateTime()),
                    "".equals(dataBean.getLevel())? 0L:Long.valueOf(dataBean.getLevel()),
                    -1L, null);
            Log.e(TAG, "进服区服信息上报");
        }else if ("2".equals(dataBean.getType())) { //升级游戏服务器上报
            // Same arguments and defaults as the type "3" branch, without the anti-addiction start
            // call.
            YSDKApi.reportGameRoleInfo("".equals(dataBean.getServer_id())?
                            "0":dataBean.getServer_id(),
                    "".equals(dataBean.getServer_name())? "null":dataBean.getServer_name(),
                    "".equals(dataBean.getRoleid())? "0":dataBean.getRoleid(),
                    "".equals(dataBean.getRolename())? "null":dataBean.getRolename(),
                    "".equals(dataBean.getRoleCreateTime())? 0L:Long.valueOf(dataBean.getRoleCreateTime()),
                    "".equals(dataBean.getLevel())? 0L:Long.valueOf(dataBean.getLevel()),
                    -1L, null);
            Log.e(TAG, "升级区服信息上报");
        }else if ("1".equals(dataBean.getType())) { //创角游戏服务器上报
            // Same report again for role creation; the last two arguments are always -1L and null.
            YSDKApi.reportGameRoleInfo("".equals(dataBean.getServer_id())?
                            "0":dataBean.getServer_id(),
                    "".equals(dataBean.getServer_name())? "null":dataBean.getServer_name(),
                    "".equals(dataBean.getRoleid())? "0":dataBean.getRoleid(),
                    "".equals(dataBean.getRolename())? "null":dataBean.getRolename(),
                    "".equals(dataBean.getRoleCreateTime())? 0L:Long.valueOf(dataBean.getRoleCreateTime()),
                    "".equals(dataBean.getLevel())? 0L:Long.valueOf(dataBean.getLevel()),
                    -1L, null);
            Log.e(TAG, "创角区服信息上报");
        }
    }

    @Override
    protected JSONObject getLoginParam(String... params) {
        // Keys are filled by position, so uid and platform both get params[0], and token and
        // openid both get params[1]. For example, {"1", "abc", ...} gives uid "1", platform "1",
        // token "abc" and openid "abc". With fewer than six values, an
        // ArrayIndexOutOfBoundsException is thrown, which this catch does not handle. A
        // JSONException leaves a partly filled object that is still returned.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", params[0]);
            jsonObject.put("token", params[1]);
            jsonObject.put("platform", params[0]);
            jsonObject.put("openid", params[1]);
            jsonObject.put("accessToken", params[2]);
            jsonObject.put("payToken", params[3]);
            jsonObject.put("pf", params[4]);
            jsonObject.put("pf_key", params[5]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void parseOrderAndPay(final Context context, final JsonObject jsonObj, final CallbackHandler.OnChargeListener onChargeListener) {
        // 支付前验证是否有没补发的单子
        checkOrder(context);
        // Pending saved orders have already been resent by checkOrder above. The four keys read
        // here must all be present in the order JSON.
        final String zoneId = jsonObj.get("zoneid").getAsString(); // 平台服务器ID
        final String moneyStr = jsonObj.get("gold").getAsString(); // 真实充值的金额
        final String extension = jsonObj.get("ext").getAsString(); // 扩展字段，Json格式的透传信息
        final String orderId = jsonObj.get("order_id").getAsString(); // 融合SDK订单ID
        LogUtil.i(TAG, "zoneId = " + zoneId);
        LogUtil.i(TAG, "moneyStr = " + moneyStr);
        LogUtil.i(TAG, "extension = " + extension);
        LogUtil.i(TAG, "orderId = " + orderId);
        // orderId is not sent to YSDK; the callback keeps it so that the server report can name
        // the fusion order.
        YSDKApi.recharge(zoneId, moneyStr, false, new byte[1], extension, new PayListener() {
            @Override
            public void OnPayNotify(PayRet ret) {
                LogUtil.i(TAG, "ret.ret = " + ret.ret);
                LogUtil.i(TAG, "ret.flag = " + ret.flag);
                LogUtil.i(TAG, "ret.extendInfo = " + ret.extendInfo);
                LogUtil.i(TAG, "ret.msg = " + ret.msg);
                LogUtil.i(TAG, "ret.payState = " + ret.payState);

                // When ret.ret is 0, the outcome is chosen by payState; otherwise it is chosen by
                // flag.
                if (ret.ret == 0) {
                    // 支付状态
                    switch (ret.payState) {
                        // An unknown result is reported the same way as a success, so the server
                        // decides. The listener then hears from the report's callbacks, not from
                        // this case. A payState outside -1 to 2 matches no case, and the listener
                        // is not called.
                        case -1: // 支付结果未知，同样通知服务端
                        case 0: // 支付成功
                            doPayNotifyRequest(context, ret, orderId, zoneId, String.valueOf(ret.platform), onChargeListener);
                            break;
                        case 2: // 支付异常
                            if (onChargeListener != null) {
                                onChargeListener.onFailure(-106, "支付异常" + ret.msg);
                            }
                            // The listener has already been given a failure and is then passed to
                            // the fallback charge, so it may receive a second result.
                            defaultPlatformCharge(context, jsonObj, onChargeListener);
                            break;
                        // A cancel only informs the listener; no fallback is tried.
                        case 1: // 用户取消
                            if (onChargeListener != null) {
                                onChargeListener.onFailure(-102, "用户取消支付");
                            }
                            break;
                    }
                } else {
                    // Cases -1 and 4002 go straight to the fallback. Case 3100 and the default
                    // case first log out of YSDK, and case 4001 only reports the cancel.
                    switch (ret.flag) {
                        case -1:
                            if (onChargeListener != null) {
                                onChargeListener.onFailure(-106, "支付失败。" + ret.msg);
                            }
                            defaultPlatformCharge(context, jsonObj, onChargeListener);
                            break;
                        case 3100: // 登录态失效
                            if (onChargeListener != null) {
                                onChargeListener.onFailure(-106, "支付失败，你的账号可能已在别处登录，请尝试重新登录游戏。");
                            }
                            // Only YSDK is logged out here; CallbackHandler.onLogoutSuccess is not
                            // called, so the game is not told of the logout.
                            YSDKApi.logout();
                            defaultPlatformCharge(context, jsonObj, onChargeListener);
                            break;
                        case 4001: // 用户取消支付
                            if (onChargeListener != null) {
                                onChargeListener.onFailure(-102, "支付失败，用户取消支付");
                            }
                            break;
                        case 4002: // 支付参数错误
                            if (onChargeListener != null) {
                                onChargeListener.onFailure(-106, "支付失败，参数错误" + ret.msg);
                            }
                            defaultPlatformCharge( context, jsonObj, onChargeListener);
                            break;
                        default:
                            if (onChargeListener != null) {
                                onChargeListener.onFailure(-106, "支付失败。" + ret.msg);
                            }
                            YSDKApi.logout();
                            defaultPlatformCharge(context, jsonObj, onChargeListener);
                            break;
                    }
                }
            }
        });
    }

    @Override
    public Object invokeMethod(Activity activity, String msg, String param) {
        // Each msg is checked in its own if statement, so "vplus" and "bbs" fall through to the
        // final return null. Only "share_ability" returns true, after sending its answer through
        // CallbackHandler.compatCallback.
        if("vplus".equals(msg)) {
            ImmersiveIconApi.getInstance().performFeature("vplayer");
        }

        if("bbs".equals(msg)) {
            ImmersiveIconApi.getInstance().performFeature("bbs");
        }

        if("share_ability".equals(msg)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("share_ability", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CallbackHandler.compatCallback("tencenty",
                    "TencentYSdkPlatform", "share_ability", jsonObject);
            return true;
        }

        // param must be JSON with path, title, desc and ext. If the file can't be decoded, null is
        // returned. An image wider than 1024 is scaled to 1024 wide: 2048x1536 gets scale 0.5 and
        // becomes 1024x768. A JSONException is printed, and the method ends by returning null.
        if("showShareView".equals(msg)) {
            try {
                JSONObject jsonObject = new JSONObject(param);
                Bitmap bitmap = BitmapFactory.decodeFile(jsonObject.getString("path"));
                if (bitmap == null) {
                    return null;
                }

                if (bitmap.getWidth() > 1024) {
                    bitmap = zoomImg(bitmap, 1024f / bitmap.getWidth());
                }
                ShareApi.getInstance().share(bitmap,
                        jsonObject.getString("title"), jsonObject.getString("desc"),
                        jsonObject.getString("ext"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Same decoding, scaling and JSON rules as showShareView, sent to a WX friend.
        if("shareToWxFriend".equals(msg)) {
            try {
                JSONObject jsonObject = new JSONObject(param);
                Bitmap bitmap = BitmapFactory.decodeFile(jsonObject.getString("path"));
                if (bitmap == null) {
                    return null;
                }

                if (bitmap.getWidth() > 1024) {
                    bitmap = zoomImg(bitmap, 1024f / bitmap.getWidth());
                }
                ShareApi.getInstance().shareToWXFriend(bitmap,
                        jsonObject.getString("title"), jsonObject.getString("desc"),
                        jsonObject.getString("ext"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Same pattern, sent to the WX timeline.
        if("shareToWxTimeLine".equals(msg)) {
            try {
                JSONObject jsonObject = new JSONObject(param);
                Bitmap bitmap = BitmapFactory.decodeFile(jsonObject.getString("path"));
                if (bitmap == null) {
                    return null;
                }
                if (bitmap.getWidth() > 1024) {
                    bitmap = zoomImg(bitmap, 1024f / bitmap.getWidth());
                }
                ShareApi.getInstance().shareToWXTimeline(bitmap,
                        jsonObject.getString("title"), jsonObject.getString("desc"),
                        jsonObject.getString("ext"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Same pattern, sent to a QQ friend.
        if("shareToQQ".equals(msg)) {
            try {
                JSONObject jsonObject = new JSONObject(param);
                Bitmap bitmap = BitmapFactory.decodeFile(jsonObject.getString("path"));
                if (bitmap == null) {
                    return null;
                }

                if (bitmap.getWidth() > 1024) {
                    bitmap = zoomImg(bitmap, 1024f / bitmap.getWidth());
                }
                ShareApi.getInstance().shareToQQFriend(bitmap,
                        jsonObject.getString("title"), jsonObject.getString("desc"),
                        jsonObject.getString("ext"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Same pattern, sent to QZone.
        if("shareToQZone".equals(msg)) {
            try {
                JSONObject jsonObject = new JSONObject(param);
                Bitmap bitmap = BitmapFactory.decodeFile(jsonObject.getString("path"));
                if (bitmap == null) {
                    return null;
                }
                if (bitmap.getWidth() > 1024) {
                    bitmap = zoomImg(bitmap, 1024f / bitmap.getWidth());
                }
                ShareApi.getInstance().shareToQZone(bitmap,
                        jsonObject.getString("title"), jsonObject.getString("desc"),
                        jsonObject.getString("ext"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * None of the activity callbacks forward anything to YSDK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onCreate(Activity activity) {

    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onDestroy(Activity activity) {

    }

    @Override
    public void onRestart(Activity activity) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * 通知融合SDK充值结果
     */
    private void doPayNotifyRequest(final Context context, final PayRet ret, final String orderId,
                                    final String zoneId, final String platform, final CallbackHandler.OnChargeListener onChargeListener) {
        // The counter goes up before every request, including resends from onError, which is what
        // makes the limit check in onError count the attempts.
        mRetryTimes++;
        OkHttpAsyncTask task = new OkHttpAsyncTask<>(new IResponse<BaseResponse>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError(ValroVanFusionException e) {
                // Once the limit is passed, the order is stored under its own id, so saving the
                // same order twice overwrites one entry. The counter is reset, and a non-null
                // listener gets the exception's code and message. A replay from checkOrder has no
                // listener, so it only stores.
                if (mRetryTimes > RETRY_TIMES_LIMIT) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("orderId", orderId);
                        jsonObject.put("zoneId", zoneId);
                        jsonObject.put("platform", platform);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    preferencesHelper.setString(orderId, jsonObject.toString()); // 二次尝试失败后的单子保存到本地进行补发
                    mRetryTimes = 0;
                    if (onChargeListener != null) {
                        onChargeListener.onFailure(e.getErrorCode(), e.getMessage());
                    }
                } else {
                    // A new task is built for each resend, and it runs with the same order, zone
                    // and platform.
                    doPayNotifyRequest(context, ret, orderId, zoneId, platform, onChargeListener);
                }
            }

            @Override
            public void onComplete(BaseResponse baseResponse) {
                // Success reaches the game only when both a listener and the YSDK result exist;
                // the amount comes from realSaveNum. Replays from checkOrder pass null for both,
                // so for them a success only removes the saved entry.
                mRetryTimes = 0;
                if (onChargeListener != null) {
                    PayResult payResult = new PayResult();
                    if (ret != null) {
                        payResult.setAmount(ret.realSaveNum);
                        payResult.setPayIdentify("tencent");
                        onChargeListener.onSuccess(payResult);
                    }
                }
                preferencesHelper.removeKey(orderId); // 补发成功后移除订单号
            }
        }, BaseResponse.class, context);
        task.setCancelAble(false);

        // The request is built just before each execution, so a resend carries a new timestamp and
        // the login record at that moment.
        task.execute(getPayNotifyRequest(orderId, zoneId, platform));
    }

    /**
     * 获取支付通知接口的请求参数
     */
    private BaseRequest getPayNotifyRequest(String orderId, String zoneId, String platform) {
        // getLoginRecord fills this empty object with the current YSDK login. Its access token is
        // sent as openkey, and its pay token, pf and pf_key go alongside it.
        UserLoginRet userLoginRet = new UserLoginRet();
        YSDKApi.getLoginRecord(userLoginRet);
        YSdkPayNotifyRequest payNotifyRequest = new YSdkPayNotifyRequest();
        // The fusion access token and app key come from FusionSdkContext, and time is sent as
        // epoch milliseconds.
        payNotifyRequest.setAccess_token(FusionSdkContext.initResult.getAccessToken());
        payNotifyRequest.setApiUrl("/sdk/ysdk/notify");
        payNotifyRequest.setAppsecret(FusionSdkContext.fusionAppKey);
        payNotifyRequest.setOpenid(userLoginRet.open_id);
        payNotifyRequest.setOpenkey(userLoginRet.getAccessToken());
        payNotifyRequest.setOrder_id(orderId);
        payNotifyRequest.setPay_token(userLoginRet.getPayToken());
        payNotifyRequest.setPf(userLoginRet.pf);
        payNotifyRequest.setPfkey(userLoginRet.pf_key);
        payNotifyRequest.setTime(String.valueOf(System.currentTimeMillis()));
        payNotifyRequest.setZoneid(zoneId);
        payNotifyRequest.setPaltform(platform);
        return payNotifyRequest;
    }

    /**
     * 校验是否有没补发的单子
     */
    private void checkOrder(Context context) {
        try {
            // Every saved order is resent with a null result and a null listener, so the game is
            // not notified of a replay. The try wraps the whole loop, so one malformed entry, or
            // one missing key, ends the scan and leaves the remaining orders for the next
            // purchase.
            Map<String, ?> map = preferencesHelper.getAll();
            if (null != map && map.size() > 0) {
                for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext();) {
                    String orderJson = preferencesHelper.getString(iterator.next(), "");
                    // An empty value is skipped and stays in the store.
                    if (!"".equals(orderJson)) {
                        JSONObject jsonObject = new JSONObject(orderJson);
                        doPayNotifyRequest(context, null, jsonObject.getString("orderId"),
                                jsonObject.getString("zoneId"), jsonObject.getString("platform"), null);

                        LogUtil.i(TAG, "充值有漏单，需要进行补发, orderId = " + jsonObject.getString("orderId")
                                + ", zoneId = " + jsonObject.getString("zoneId")
                                + ", platform = " + jsonObject.getString("platform"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 支付失败时，由默认支付通道处理
     */
    private void defaultPlatformCharge(final Context context, final JsonObject jsonObj, final CallbackHandler.OnChargeListener onChargeListener) {
        // The fallback runs only when the init result allows a payment failover; otherwise the
        // listener keeps the failure it has already received.
        if (!FusionSdkContext.initResult.isPayFailOver()) {
            return;
        }

        // A context that is not an Activity silently skips the fallback, because
        // ValroVanSdk.getInstance and runOnUiThread both need an Activity.
        if(context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The flag stays true until logout() clears it. The cp_ fields are read from
                    // the same order JSON, so any missing key throws on the UI thread and no
                    // fallback charge starts.
                    FusionSdkContext.forceDefaultPlatformPay = true;
                    String cp_orderId = jsonObj.get("cp_orderId").getAsString();
                    String cp_goodName = jsonObj.get("cp_goodName").getAsString();
                    long cp_amount = jsonObj.get("cp_amount").getAsLong();
                    String cp_serverNo = jsonObj.get("cp_serverNo").getAsString();
                    String cp_roleName = jsonObj.get("cp_roleName").getAsString();
                    String cp_rolelevel = jsonObj.get("cp_rolelevel").getAsString();
                    boolean cp_isFixed = jsonObj.get("cp_isFixed").getAsBoolean();
                    String cp_extension = jsonObj.get("cp_extension").getAsString();

                    // A new charge is started from the game-side order values, and it reports to
                    // the same listener that has already received a failure.
                    ValroVanSdk.getInstance((Activity) context).valroVanCharge(context, cp_orderId, cp_goodName,
                            cp_amount, cp_serverNo, cp_roleName, cp_rolelevel, cp_isFixed, cp_extension, onChargeListener);
                }
            });
        }
    }

    /**
     * 缩放图
     */
    public static Bitmap zoomImg(Bitmap bm, float scale) {
        // 获得图片的宽高
        int width = bm.getWidth();
        // The same scale is used on both axes, which keeps the aspect ratio. For example,
        // 3000x2000 with scale 1024/3000 comes out at about 1024x683.
        int height = bm.getHeight();
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 缩放图片动作
        matrix.postScale(scale, scale);
        // 创建新的图片
        // The original bitmap is not recycled, so the caller still holds both bitmaps. Bilinear
        // filtering is enabled by the final true argument.
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
    }

}
