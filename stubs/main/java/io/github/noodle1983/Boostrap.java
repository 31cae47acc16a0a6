/*
 * Stand-in for the il2cpp native loader that runs before Unity starts (Unity's native side, not
 * rebuilt): it only logs the data directory it is given.
 */
package io.github.noodle1983;

import android.util.Log;

public class Boostrap {
    public static void InitNativeLibBeforeUnityPlay(String filesDir) {
        Log.i("Boostrap", "InitNativeLibBeforeUnityPlay " + filesDir);
    }
}
