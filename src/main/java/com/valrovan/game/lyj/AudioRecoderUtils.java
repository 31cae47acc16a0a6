/*
 * Records microphone audio to an AMR-NB file and plays a recorded file back, through one shared
 * instance that holds both the MediaRecorder and the MediaPlayer. Recording settings sit in static
 * fields that SetRecordParamsAMR changes and StartRecord reads when it sets up each new recorder.
 * StopRecord sends the file path and the length to Unity, while CancelRecord tears the recorder
 * down without reporting. OnCreate must run before playback, because it creates the player and a
 * 100 ms timer that clears the playing flag when a clip ends. OnDestroy releases all of them.
 */
package com.valrovan.game.lyj;

import android.Manifest;
import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

//语音录制类 使用AMR_NB格式录音，并使用MediaPlayer播放
public class AudioRecoderUtils {

    /**
     * Passed to requestPermissions when the microphone permission is missing, so that the
     * permission result can be matched to this request.
     */
    public static final int PERMISSION_REQUEST_CODE_RECORD = 0x72;

    /**
     * Milliseconds; used both as the recorder's duration limit and as the cap on the length that
     * StopRecord reports.
     */
    private static int MAX_RECORD_LENGTH = 60000;
    private static int RECORD_SAMPLE_RATE = 8000;
    private static int RECORD_CHANNEL_NUM = 1; //单声道1   双声道2
    private static int RECORD_BIT_RATE = 16;

    public static AudioRecoderUtils Instance() {
        return m_instance;
    }

    private static AudioRecoderUtils m_instance = new AudioRecoderUtils();

    private AudioRecoderUtils() {
        //空实现
    }

    //录音文件
    private String recordFilePath = "";
    //录音开始时间
    private long startTime = 0;
    //录音结束时间
    private long endTime = 0;

    //录音文件是否正在录制状态
    private Boolean isRecording = false;
    //播放器
    MediaPlayer mp = null;

    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    private Boolean isPlayingRecord = false;


    /**
     * Keys are read in order and any missing or wrong key throws, so the fields assigned before it
     * keep their new values. For example, if channelNum is missing, the bit rate and sample rate
     * change but the maximum time does not. maxTime is in seconds, so 2.5 becomes 2500 ms.
     */
    public static void SetRecordParamsAMR(String jsondata) {
        try {
            JSONObject jdata = new JSONObject(jsondata);
            double maxTime = jdata.getDouble("maxTime");
            RECORD_BIT_RATE = jdata.getInt("bitRate");
            RECORD_SAMPLE_RATE = jdata.getInt("sampleRate");
            RECORD_CHANNEL_NUM = jdata.getInt("channelNum");
            MAX_RECORD_LENGTH = (int) (maxTime * 1000);
        } catch (Exception ex) {
            Log.e("Unity", "SetRecordParamsAMR Failed:" + ex.getMessage());
        }
    }

    /**
     * maxTime is integer-divided back to seconds, so 2500 ms reports as 2. The method returns an
     * empty string if the JSON cannot be built.
     */
    public static String GetRecordParamsAMR() {
        String retData = "";
        try {
            JSONObject jdata = new JSONObject();
            jdata.put("maxTime", MAX_RECORD_LENGTH / 1000);
            jdata.put("bitRate", RECORD_BIT_RATE);
            jdata.put("sampleRate", RECORD_SAMPLE_RATE);
            jdata.put("channelNum", RECORD_CHANNEL_NUM);
            retData = jdata.toString();
        } catch (Exception ex) {
            Log.e("Unity", "GetRecordParamsAMR Failed:" + ex.getMessage());
        }

        return retData;
    }

    /**
     * Recording starts only when RECORD_AUDIO is already granted; otherwise the method only asks
     * for it and returns, so the caller has to call again after the grant.
     */
    public void StartRecordVoiceAMR(Activity activity, String filePath) {
        String[] permissions = new String[0];
        ArrayList<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.RECORD_AUDIO);
        permissions = permissionList.toArray(permissions);
        if (!PermissionUtils.CheckPermissionAllGranted(activity, permissions)) {
            ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE_RECORD);
        } else {
            StartRecord(filePath);
        }
    }

    public void StopRecordVoiceAMR() {
        StopRecord();
    }

    public void CancelRecordVoiceAMR() {
        CancelRecord();
    }

    /**
     * 开始录制
     */
    public void StartRecord(String filePath) {
        try {
            // Cancels first so that a recorder still running from an earlier call is stopped and
            // released without a callback before a new one is built.
            CancelRecord();
            isRecording = true;
            if (mMediaRecorder == null) {
                mMediaRecorder = new MediaRecorder();
            }
            //音频文件，如果文件夹不存在，就先创建
            String dirPath = filePath.substring(0, filePath.lastIndexOf('/'));
            File f = new File(dirPath);
            if (!f.exists()) {
                f.mkdirs();  //创建目录
            }
            recordFilePath = filePath;

            //开始录制音频
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // MediaRecorder needs the source, format, encoder, file, prepare and start calls in
            // this order; calling them out of order throws IllegalStateException.
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            //录制的音频必须经过编码才能保存成音频文件
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            //限制最大录制时间
            mMediaRecorder.setMaxDuration(MAX_RECORD_LENGTH);

            //调整音质
            mMediaRecorder.setAudioSamplingRate(RECORD_SAMPLE_RATE);
            mMediaRecorder.setAudioChannels(RECORD_CHANNEL_NUM);
            mMediaRecorder.setAudioEncodingBitRate(RECORD_BIT_RATE);

            mMediaRecorder.setOutputFile(recordFilePath);
            mMediaRecorder.prepare();
            mMediaRecorder.start();

            //记录开始录制音频的时间
            startTime = System.currentTimeMillis();

        } catch (Exception e) {
            // On any failure the recorder is released and nulled, so the next StartRecord creates
            // a fresh one.
            isRecording = false;
            //出现意外时释放录音器
            if (mMediaRecorder != null) {
                mMediaRecorder.reset();
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
            e.printStackTrace();
        }
    }

    /**
     * 结束录制
     */
    public void StopRecord() {
        // Does nothing, and sends no message, unless a recording started successfully.
        if (isRecording && mMediaRecorder != null) {
            //记录结束录制音频的时间
            endTime = System.currentTimeMillis();
            try {
                mMediaRecorder.stop(); //录制时间太短时就会崩溃闪退
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // These calls sit in finally so the microphone is freed even when stop throws.
                mMediaRecorder.reset();
                mMediaRecorder.release();
            }

            isRecording = false;
            mMediaRecorder = null;
            //记录录制成功返回数据
            long deltime = endTime - startTime;
            // With a limit of 60000, an elapsed time of 60230 is reported as 60100, while 3000 is
            // reported unchanged.
            if (deltime >= MAX_RECORD_LENGTH) {
                //达到最大录制时间时，按最大时间加100毫秒上报
                deltime = MAX_RECORD_LENGTH + 100;
            }

            String resultData = "";
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("time", deltime);
                jsonObject.put("path", recordFilePath);
                resultData = jsonObject.toString();
            } catch (Exception e) {
                resultData = "";
            }

            // Sends {"time":ms,"path":file}, or an empty string if building the JSON failed.
            AndroidTools.sendUnityMessage(UnityCallbackEvent.OnRecordVoiceEndAMR, resultData);
        }
    }

    /**
     * Uses the same teardown as StopRecord but records no end time and sends no callback; the
     * partly written file is not deleted.
     */
    public void CancelRecord() {
        if (isRecording && mMediaRecorder != null) {
            try {
                mMediaRecorder.stop(); //录制时间太短时就会崩溃闪退
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mMediaRecorder.reset();
                mMediaRecorder.release();
            }
            mMediaRecorder = null;
            isRecording = false;
        }
    }

    MediaRecorder mMediaRecorder;

    /**
     * Does nothing while mp is null, that is before OnCreate or after OnDestroy. reset returns the
     * player to the idle state that setDataSource requires, and prepare blocks until the file is
     * loaded.
     */
    public synchronized void PlayRecordAMR(String pathName) {
        try {
            if (mp != null) {
                if (mp.isPlaying()) {
                    mp.stop();
                }
                mp.reset();//重置播放器
                //提供一个数据源设置给mediaplayer，并且这个数据源是本地文件。
                mp.setDataSource(pathName);
                mp.prepare();//加载数据源，以同步的方式进入准备状态。
                mp.start();//进入就绪状态时调用start()方法，可以运行播放。
                isPlayingRecord = true;
            }
        } catch (Exception ex) {
            isPlayingRecord = false;
        }
    }

    /**
     * Stops without resetting, so the next PlayRecordAMR has to reset the player before reuse.
     */
    public synchronized void StopPlayRecordAMR() {
        try {
            if (mp != null) {
                if (mp.isPlaying()) {
                    mp.stop();
                }
            }
            isPlayingRecord = false;
        } catch (Exception ex) {
            isPlayingRecord = false;
        }
    }

    /**
     * The timer and task are created only while they are null, so calling this again does not
     * start a second poller.
     */
    public void OnCreate() {
        isRecording = false;
        isPlayingRecord = false;
        if (mp == null) {
            mp = new MediaPlayer();
        }

        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                // Runs every 100 ms on the Timer thread and clears the playing flag once playback
                // reaches the end. It holds the instance lock, as the methods that reset or release
                // the player do, so it never polls a player in the middle of either.
                public void run() {//播放结束自动回调
                    synchronized (AudioRecoderUtils.this) {
                        if (isPlayingRecord) {
                            if (mp != null) {
                                if (mp.getCurrentPosition() >= mp.getDuration()) {
                                    StopPlayRecordAMR();
                                }
                            }
                        }
                    }
                }
            };
        }

        if (mTimer == null) {
            mTimer = new Timer();
            // The first run is immediate, then the task repeats every 100 ms.
            mTimer.schedule(mTimerTask, 0, 100);
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so nulling the fields lets a later OnCreate
     * build a new player, task and timer.
     */
    public synchronized void OnDestroy() {
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop(); //录制时间太短时就会崩溃闪退
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mMediaRecorder.reset();
                mMediaRecorder.release();
            }
        }

        if (mp != null) {
            if (mp.isPlaying()) {
                mp.stop();
                mp.reset();
            }
            mp.release();//释放播放器资源
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
        }

        if (mTimer != null) {
            mTimer.cancel();
        }


        mMediaRecorder = null;
        mp = null;
        mTimer = null;
        mTimerTask = null;
        isRecording = false;
        isPlayingRecord = false;
    }
}
