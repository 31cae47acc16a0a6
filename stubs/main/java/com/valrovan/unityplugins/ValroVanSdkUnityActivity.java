/*
 * Stand-in for the fusion SDK's Unity activity (outside code): MainActivity's base, a plain Unity
 * player activity here.
 */
package com.valrovan.unityplugins;

import com.unity3d.player.UnityPlayerActivity;

public class ValroVanSdkUnityActivity extends UnityPlayerActivity {
}
