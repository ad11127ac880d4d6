package com.jalronix.android.foudre;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Microphone level for the thunder detection: the peak amplitude of the samples read now, divided
 * by 2700 so that full scale is about 12 on the SoundView's 0 to 11 scale.
 */
public class SoundMeter {
    private AudioRecord recorder;
    private short[] buffer;

    public void start() {
        int size = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size);
        // The size is in bytes, and each 16-bit sample takes two.
        buffer = new short[size / 2];
        recorder.startRecording();
    }

    public void stop() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }

    public double getLevel() {
        if (recorder == null)
            return 0;
        // A negative error code from read skips the loop, so the level is 0.
        int read = recorder.read(buffer, 0, buffer.length);
        int peak = 0;
        for (int i = 0; i < read; i++)
            peak = Math.max(peak, Math.abs(buffer[i]));
        return peak / 2700.0;
    }
}
