/*
 * Bridges to the Unity player through reflection, so this library needs no Unity classes at
 * compile time. GetActivity reads UnityPlayer.currentActivity and caches it in a static field.
 * CallUnity wraps every callback in a JSON envelope and sends it through UnitySendMessage.
 */
package com.galtavia.genericutil;

import android.app.Activity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * 与Unity交互的工具类
 */
public class UnityUtil {
    /**
     * Stays null until a lookup succeeds; once set, it is never refreshed.
     */
    private static Activity _unityActivity;

    // region 与Unity交互通信

    /**
     * 获取 Unity主线程 Activity
     */
    public static Activity GetActivity() {
        if (_unityActivity == null) {
            try {
                Class<?> UnityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
                Field field = UnityPlayer.getDeclaredField("currentActivity");
                // field.get on a static field ignores its argument; if the class or field is
                // absent, the exception is logged, null is returned, and the next call tries
                // again.
                _unityActivity = (Activity) field.get(UnityPlayer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return _unityActivity;
    }

    /**
     * 在Unity主线程中回调，使用 Json方式传递 返回是否成功
     * @param gameObjectName GameObjectName
     * @param functionName MethodName
     * @param args Json Params
     */
    public static boolean CallUnity(String gameObjectName, String functionName, String args) {
        boolean result = true;
        try {
            Class<?> UnityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = UnityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methodName", functionName);
            jsonObject.put("jsonParams", args);
            // Every message goes to OnInvokeMethodCallback on the named object; for example,
            // ("Canvas","OnVolume","{\"volume\":5}") sends
            // {"methodName":"OnVolume","jsonParams":"{\"volume\":5}"}, with args nested as a
            // string. Any exception makes the method return false.
            method.invoke(UnityPlayer, gameObjectName, "OnInvokeMethodCallback", jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    // endregion
}
