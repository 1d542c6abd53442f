// Stand-in for the LAME recorder (com.android.lame.RecMicToMp3, a native MP3 encoder) that no registry serves.
// It records the microphone (16-bit mono PCM at the given sample rate) and hands each buffer to the
// served pure-Java LAME encoder (de.sciss:jump3r), so the file holds MP3 frames.
package com.android.lame;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Records the microphone into a file, on a thread of its own, from start() until stop().
 */
public class RecMicToMp3 {

    private static final String TAG = "RecMicToMp3";

    private final String path;
    private final int sampleRate;
    private volatile boolean recording;
    private Thread thread;

    public RecMicToMp3(String path, int sampleRate) {
        this.path = path;
        this.sampleRate = sampleRate;
    }

    /** Opens the file and the microphone and starts writing; does nothing while recording. */
    public synchronized void start() throws IOException {
        if (recording) {
            return;
        }
        final int size = Math.max(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), sampleRate / 5);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IOException("the microphone is not available");
        }
        final LameEncoder encoder = new LameEncoder(
                new javax.sound.sampled.AudioFormat(sampleRate, 16, 1, true, false));
        final OutputStream out = new FileOutputStream(path);
        record.startRecording();
        recording = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[size];
                byte[] mp3 = new byte[size + 7200];
                try {
                    while (recording) {
                        int n = record.read(buffer, 0, buffer.length);
                        if (n > 0) {
                            out.write(mp3, 0, encoder.encodeBuffer(buffer, 0, n, mp3));
                        }
                    }
                    out.write(mp3, 0, encoder.encodeFinish(mp3));
                } catch (IOException e) {
                    Log.e(TAG, "unable to write " + path, e);
                    recording = false;
                } finally {
                    record.stop();
                    record.release();
                    encoder.close();
                    try {
                        out.close();
                    } catch (IOException e) {
                        Log.e(TAG, "unable to close " + path, e);
                    }
                }
            }
        }, TAG);
        thread.start();
    }

    /** Stops recording and waits until the file is complete. */
    public void stop() {
        Thread running;
        synchronized (this) {
            recording = false;
            running = thread;
            thread = null;
        }
        if (running != null) {
            try {
                running.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRecording() {
        return recording;
    }
}
