/*
 * Reports media-volume changes to one listener by registering a broadcast receiver on the given
 * activity; the receiver keeps only music-stream changes and reads the current level from the
 * audio service. Callers set the listener, then register, and unregister before the activity goes
 * away; the listener may be swapped at any time without registering again.
 */
package com.galtavia.genericutil;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * 监听系统媒体音量的变化：收到音乐流的音量变化广播时回报当前音量
 */
public class VolumeChangeObserver {
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    private static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";

    public interface OnVolumeChangeListener {
        void onVolumeChange(int volume);
    }

    private final Activity activity;
    private final AudioManager audioManager;
    private OnVolumeChangeListener listener;
    /**
     * Guards against registering twice and against unregistering when nothing is registered.
     */
    private boolean registered = false;

    private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The level is read from AudioManager rather than from the broadcast; a ring-stream
            // change, or a missing stream extra (default -1), is dropped and never reported.
            if (VOLUME_CHANGED_ACTION.equals(intent.getAction())
                    && intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1) == AudioManager.STREAM_MUSIC
                    && listener != null) {
                listener.onVolumeChange(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
        }
    };

    public VolumeChangeObserver(Activity activity) {
        this.activity = activity;
        this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setOnVolumeChangeListener(OnVolumeChangeListener listener) {
        this.listener = listener;
    }

    // Registration and unregistration stay paired: unregistering a receiver that is not
    // registered throws IllegalArgumentException.
    public void registerVolumeReceiver() {
        if (!registered) {
            activity.registerReceiver(volumeReceiver, new IntentFilter(VOLUME_CHANGED_ACTION));
            registered = true;
        }
    }

    public void unregisterVolumeReceiver() {
        if (registered) {
            activity.unregisterReceiver(volumeReceiver);
            registered = false;
        }
    }
}
