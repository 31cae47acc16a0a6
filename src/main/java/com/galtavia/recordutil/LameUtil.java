package com.galtavia.recordutil;

public class LameUtil {
    static {
        // The native library "record" must load before any native method below is called. If it is
        // missing, loading this class fails.
        System.loadLibrary("record");
    }

    public static native String GetVersion();
    
    /**
     * 初始化参数设置
     * @param inSampleRate  输入采样率
     * @param inChannel     输入声道数
     * @param outSampleRate 输出采样率
     * @param outBitrate    输出音频质量
     */
    public static native void init(int inSampleRate, int inChannel, int outSampleRate, int outBitrate, int quality);
    /**
     * 编码
     * @param bufferLeft    左声道数据
     * @param bufferRight   右声道数据
     * @param samples       采样samples=(左声道数据+2/2)
     * @param mp3buf        缓存区
     */
    public static native int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf);
    /**
     * 刷新缓存区
     * @param mp3buf        缓存区
     */
    public static native int flush(byte[] mp3buf);
    /**
     * 关闭编码
     */
    public static native void close();
}
