/*
 * Records microphone audio to an MP3 file: start() opens the file, sizes a PCM buffer, sets up
 * AudioRecord and LAME from the static defaults, and starts a worker that reads PCM, splits it
 * into left and right arrays, encodes and writes. stop() clears the volatile flag and joins the
 * worker, which flushes the encoder, closes the file and releases the recorder and LAME, so the
 * file is complete once stop() returns. The defaults are read in start(), so changing them only
 * affects the next recording.
 */
package com.galtavia.recordutil;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 录制 16 位 PCM，在录音线程中用 LAME 编码为 MP3 写入文件。参数取自下面的静态默认值（RecordUtil.SetParams 修改它们）
 */
public class MP3Recorder {
    public static int DEFAULT_LAME_MP3_QUALITY = 5;
    public static int DEFAULT_LAME_MP3_BIT_RATE = 16;
    public static int DEFAULT_SAMPLING_RATE = 8000;
    public static int DEFAULT_LAME_IN_CHANNEL = 1;

    private final File mRecordFile;
    private AudioRecord mAudioRecord;
    private Thread mRecordThread;
    /**
     * Written by start() and stop() on the caller's thread and polled by the worker loop, hence
     * volatile.
     */
    private volatile boolean mIsRecording = false;

    public MP3Recorder(File recordFile) {
        mRecordFile = recordFile;
    }

    public void start() throws IOException {
        // A second start while recording is ignored; after stop() the same file is truncated and
        // rewritten.
        if (mIsRecording) {
            return;
        }
        final int channels = DEFAULT_LAME_IN_CHANNEL;
        int channelConfig = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        // The minimum is in bytes; the buffer below halves it to 16-bit samples, raises it to at
        // least 1024 and rounds down to whole frames, so 2050 bytes in stereo gives 1025 samples,
        // then 1024.
        int bufferSize = AudioRecord.getMinBufferSize(DEFAULT_SAMPLING_RATE, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        // 缓冲区按声道数对齐
        final short[] pcm = new short[Math.max(bufferSize / 2, 1024) / channels * channels];

        final FileOutputStream output = new FileOutputStream(mRecordFile);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, DEFAULT_SAMPLING_RATE, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, pcm.length * 2);
        LameUtil.init(DEFAULT_SAMPLING_RATE, channels, DEFAULT_SAMPLING_RATE, DEFAULT_LAME_MP3_BIT_RATE, DEFAULT_LAME_MP3_QUALITY);
        mAudioRecord.startRecording();
        mIsRecording = true;
        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Output room for one read: 7200 bytes plus 1.25 bytes per sample, e.g. 8480 bytes
                // for 1024 samples.
                byte[] mp3 = new byte[(int) (7200 + pcm.length * 1.25)];
                try {
                    while (mIsRecording) {
                        int read = mAudioRecord.read(pcm, 0, pcm.length);
                        if (read > 0) {
                            int samples = read / channels;
                            short[] left = new short[samples];
                            short[] right = new short[samples];
                            for (int i = 0; i < samples; i++) {
                                // Deinterleaves frames; with one channel, channels - 1 is 0, so
                                // left and right get the same sample.
                                left[i] = pcm[i * channels];
                                right[i] = pcm[i * channels + channels - 1];
                            }
                            int encoded = LameUtil.encode(left, right, samples, mp3);
                            if (encoded > 0) {
                                output.write(mp3, 0, encoded);
                            }
                        }
                    }
                    // Runs after stop() ends the loop, writing the encoder's buffered tail so the
                    // last frames are not lost.
                    int flushed = LameUtil.flush(mp3);
                    if (flushed > 0) {
                        output.write(mp3, 0, flushed);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    LameUtil.close();
                    // Stop and release happen on this thread after the last read, so stop() never
                    // tears down the recorder while read() is using it.
                    mAudioRecord.stop();
                    mAudioRecord.release();
                }
            }
        }, "MP3Recorder");
        mRecordThread.start();
    }

    /**
     * 停止录音：等待录音线程写完并关闭文件后返回
     */
    public void stop() {
        mIsRecording = false;
        if (mRecordThread != null) {
            try {
                mRecordThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mRecordThread = null;
        }
    }

    /**
     * 取消录音：停止并删除文件
     */
    public void cancel() {
        // stop() joins the worker first, so the file is closed before it is deleted.
        stop();
        mRecordFile.delete();
    }

    public boolean isRecording() {
        return mIsRecording;
    }
}
