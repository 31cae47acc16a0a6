/*
 * Stand-in for GVoice's QLog (outside code): logs through android.util.Log.
 */
package com.tencent.av.utils;

import android.util.Log;

public class QLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
