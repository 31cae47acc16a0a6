/*
 * Records microphone audio to an MP3 file through MP3Recorder, plays an audio file back with
 * MediaPlayer, and reads or writes the encoder settings as JSON. One recorder and one player are
 * kept in static fields, and starting a new recording or playback first stops and drops the
 * current one, so at most one of each runs at a time. The activity used for the microphone check
 * and the permission request comes from UnityUtil.GetActivity. SetParams overwrites MP3Recorder's
 * static default fields, and GetParams reads the same fields back.
 */
package com.galtavia.recordutil;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class RecordUtil {
    private static MP3Recorder mRecorder = null;
    private static MediaPlayer mediaPlayer = null;;

    public static void StartRecord(String filePath) {
        Activity activity = UnityUtil.GetActivity();
        if(!hasMicrophone(activity)) {
            Toast.makeText(activity, "找不到麦克风设备", Toast.LENGTH_SHORT).show();
            return;
        }
        // 是否有录音权限
        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        // If permission is missing, the request runs asynchronously with request code 1 and this
        // call returns without recording. Nothing here retries after the user grants it, so the
        // caller has to call StartRecord again.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // 没有录音权限，申请权限，
            String[] permissions = {Manifest.permission.RECORD_AUDIO};
            ActivityCompat.requestPermissions(activity, permissions, 1);
            return;
        }

        if (mRecorder != null) { // 正在录制 则先停止先前的录制
            mRecorder.stop();
            mRecorder = null;
        }
        // The directory is everything before the last '/', for example "/sdcard/rec/a.mp3" gives
        // "/sdcard/rec", so the path must contain a '/'.
        String dirPath = filePath.substring(0, filePath.lastIndexOf('/'));
        File dir = new File(dirPath);
        if(!dir.exists()) {
            // mkdirs also creates the missing parent directories.
            dir.mkdirs();
        }
        mRecorder = new MP3Recorder(new File(filePath));
        try {
            mRecorder.start();
        } catch (IOException e) {
            // A start failure is logged and leaves no recorder behind.
            e.printStackTrace();
            mRecorder = null;
        }
    }

    public static void StopRecord() {
        if(mRecorder != null) {
            mRecorder.stop();
            mRecorder = null;
        }
    }

    public static void StartPlay(String filePath) {
        // The old player is stopped and released before it is replaced, which frees its native
        // resources.
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(filePath);
            // prepare() blocks until the file is ready, and start() is only valid after it.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public static void StopPlay() {
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The keys are read in order, and a missing or non-integer key throws. Because the finally
     * block writes all four locals, keys after the failing one get the hard-coded defaults and do
     * not keep their earlier values. For example, {"Quality":2} sets quality 2, bit rate 16, 8000
     * Hz and one channel.
     */
    public static void SetParams(String json) {
        int quality = 5;
        int bitRate = 16;
        int sampleRate = 8000;
        int channels = 1;
        try {
            JSONObject jsonObject = new JSONObject(json);
            quality = jsonObject.getInt("Quality");
            bitRate = jsonObject.getInt("BitRate");
            sampleRate = jsonObject.getInt("SampleRate");
            channels = jsonObject.getInt("Channel");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MP3Recorder.DEFAULT_LAME_MP3_QUALITY = quality;
            MP3Recorder.DEFAULT_LAME_MP3_BIT_RATE = bitRate;
            MP3Recorder.DEFAULT_SAMPLING_RATE = sampleRate;
            MP3Recorder.DEFAULT_LAME_IN_CHANNEL = channels;
        }
    }

    /**
     * It writes the same keys SetParams reads, so its output can be passed straight back to it.
     */
    public static String GetParams() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Quality", MP3Recorder.DEFAULT_LAME_MP3_QUALITY);
            jsonObject.put("BitRate", MP3Recorder.DEFAULT_LAME_MP3_BIT_RATE);
            jsonObject.put("SampleRate", MP3Recorder.DEFAULT_SAMPLING_RATE);
            jsonObject.put("Channel", MP3Recorder.DEFAULT_LAME_IN_CHANNEL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * 判断当前设备是否存在麦克风
     */
    private static boolean hasMicrophone(Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * 终止录音
     */
    public static void CancelRecord() {
        // Only a recorder whose isRecording() is true is cancelled. Unlike StopRecord, a recorder
        // that exists but is not recording stays in the field.
        if(mRecorder != null && mRecorder.isRecording()) {
            mRecorder.cancel();
            mRecorder = null;
        }
    }
}
