/*
 * Reaches the Unity player class com.unity3d.player.UnityPlayer through reflection at runtime.
 * GetActivity reads its static currentActivity once and caches it. CallUnity sends a JSON-wrapped
 * message to a named Unity object.
 */
package com.galtavia.recordutil;

import android.app.Activity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class UnityUtil {

    private static Activity _unityActivity = null;
    public static Activity GetActivity() {
        // The cache is only filled on success, so a failed lookup returns null and is tried again
        // on the next call.
        if(_unityActivity == null) {
            try {
                // use reflection to read UnityPlayer.currentActivity
                Class<?> classType = Class.forName("com.unity3d.player.UnityPlayer");
                Field activityField = classType.getDeclaredField("currentActivity");
                // For a static field the receiver passed to get is ignored, so passing the Class
                // object works.
                _unityActivity = (Activity) activityField.get(classType);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return _unityActivity;
    }

    public static boolean CallUnity(String unityObjectName, String methodName, String jsonParams) {
        try {
            Class<?> classType = Class.forName("com.unity3d.player.UnityPlayer");

            Method method = classType.getMethod("UnitySendMessage", String.class, String.class, String.class);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methodName", methodName);
            jsonObject.put("jsonParams", jsonParams);
            // Each call targets the fixed method OnInvokeMethodCallback and wraps the requested
            // name and parameters as {"methodName":..., "jsonParams":...}. Any reflection or JSON
            // failure makes it return false.
            method.invoke(classType, unityObjectName, "OnInvokeMethodCallback", jsonObject.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }
}
