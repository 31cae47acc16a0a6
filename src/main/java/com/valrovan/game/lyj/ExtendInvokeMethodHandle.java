/*
 * Answers Unity's requests to call custom extension methods. For any method name that is not null,
 * it sends an OnInvokeCustomExtendMethod message with methodExist set to 0 and an empty retData. A
 * second helper builds the same message with methodExist set to 1 and a supplied result.
 */
package com.valrovan.game.lyj;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

//扩展函数调用处理类
public class ExtendInvokeMethodHandle {

    /**
     * Shared and never changed; its string form is sent as retData when no method ran.
     */
    private static JSONObject noneResultJson = new JSONObject();

    /**
     * Both branches do the same thing: any name that is not null gets a "no method" reply and
     * false. A null name throws at equals, which is caught and logged, so no reply is sent.
     */
    public static boolean HandleExtendMethods(Activity activity, String method, String inParams, int requestCode) {
        boolean bRet = false;
        try {

            //方法名称不能为空
            if (method.equals("")) {
                bRet = false;
                //使用unity 方法返回一个none值
                CallBackUnityNoMethod(method, requestCode);
            } else {
                bRet = false;
                //使用unity 方法返回一个none值
                CallBackUnityNoMethod(method, requestCode);
            }
        } catch (Exception ex) {
            bRet = false;
            Log.e("Unity", "ExtendInvokeMethodHandle.HandleExtendMethods Failed: " + ex.getMessage());
        }

        return bRet;
    }

    //带返回值的回调
    public static void CallBackUnityWithResult(String method, int requestCode, JSONObject resultJson) {
        // retData holds the result as a JSON string inside the outer JSON, so the receiver must
        // parse it a second time. A null resultJson throws, which is caught and logged, and
        // nothing is sent.
        JSONObject retJson = null;
        try {
            retJson = new JSONObject();
            retJson.put("method", method);
            retJson.put("methodExist", 1);
            retJson.put("requestCode", requestCode);
            //传递返回内容 对应json值 retData
            retJson.put("retData", resultJson.toString());
            //回调通知
            AndroidTools.sendUnityMessage(UnityCallbackEvent.OnInvokeCustomExtendMethod, retJson.toString());
        } catch (Exception ex) {
            Log.e("Unity", "ExtendInvokeMethodHandle.CallBackUnityWithResult Failed: " + ex.getMessage());
        }
    }

    //无返回值的回调
    public static void CallBackUnityNoMethod(String method, int requestCode) {
        // requestCode is echoed back so that the caller can match the reply to its request.
        JSONObject retJson = null;
        try {
            retJson = new JSONObject();
            retJson.put("method", method);
            retJson.put("methodExist", 0);
            retJson.put("requestCode", requestCode);
            //传递返回内容 对应json值 retData
            retJson.put("retData", noneResultJson.toString());
            //回调通知
            AndroidTools.sendUnityMessage(UnityCallbackEvent.OnInvokeCustomExtendMethod, retJson.toString());
        } catch (Exception ex) {
            Log.e("Unity", "ExtendInvokeMethodHandle.CallBackUnityNoMethod Failed: " + ex.getMessage());
        }
    }
}
