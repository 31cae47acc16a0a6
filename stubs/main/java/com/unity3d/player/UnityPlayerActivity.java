/*
 * Stand-in for Unity's player activity (the engine host, not rebuilt): it makes itself
 * UnityPlayer.currentActivity when created, as Unity does; no engine runs in it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
