/*
 * Part of the Android host stand-in (the console, and the tests that record): a microphone that hears a
 * 440 Hz tone in real time, 8000 samples a second, for ShadowAudioRecord.setSource.
 */
package com.unity3d.console;

import org.robolectric.shadows.ShadowAudioRecord;

public class ToneMicrophone implements ShadowAudioRecord.AudioRecordSource {
    private long sample;

    @Override
    public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
        for (int i = 0; i < size; i++, sample++) {
            buffer[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000.0));
        }
        try {
            // Ignores blocking and always sleeps, unlike a non-blocking AudioRecord read.
            Thread.sleep(size * 1000L / 8000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }
}
