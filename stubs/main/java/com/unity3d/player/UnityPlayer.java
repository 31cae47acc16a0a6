/*
 * Stand-in for Unity's UnityPlayer (the engine host, not rebuilt): it holds the current activity and,
 * where Unity would deliver a message to a GameObject, logs it under the tag "UnitySendMessage".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Unity queues the message for the named GameObject and returns; this stub only writes the log
     * line, so no game handler ever runs.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnitySendMessage", gameObject + "." + method + " " + message);
    }
}
