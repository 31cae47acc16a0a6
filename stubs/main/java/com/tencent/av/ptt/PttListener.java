/*
 * Stand-in for GVoice's PttListener (outside code): the two listeners FileTransfer reports to.
 */
package com.tencent.av.ptt;

public class PttListener {
    public interface UploadFileListener {
        void onCompleted(int code, String filePath, String fileId, int durationMs, int reserved);
    }

    public interface DownloadFileListener {
        void onCompleted(int code, String filePath, String fileId, int durationMs, int reserved);
    }
}
