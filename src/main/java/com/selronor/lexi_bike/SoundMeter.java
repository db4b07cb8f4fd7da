package com.selronor.lexi_bike;

import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Reads microphone level through a MediaRecorder whose output goes to /dev/null.
 */
public class SoundMeter {
    private MediaRecorder mediaRecorder = null;
    boolean  started = false;
    public boolean isStart() {
        return started;
    }
    public void stop() {
        if (!started)
            return;
        try {
                // Any failure while stopping is logged, and the recorder is still released and
                // dropped, so the next start() builds a new recorder.
                mediaRecorder.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mediaRecorder.release();
        mediaRecorder = null;
        started = false;
    }

    public void start() {
        if (started)
            return;

        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs source, format, encoder and output set in this order before
            // prepare().
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // Only the amplitude is needed, so the recording is discarded
            mediaRecorder.setOutputFile("/dev/null");
            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
                // started becomes true only after both prepare() and start() succeed.
                started = true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A recorder that failed to start is released, so the next start() tries again.
            if (!started) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }
    }

    public double getAmplitude() {
        // getMaxAmplitude reports the peak since the previous call, so each read resets it.
        return (mediaRecorder.getMaxAmplitude());
    }

    public double getDB() {
        double db = 0;

        // Amplitude 2700 gives 0 dB and 27000 gives 20 dB. An amplitude of 0 gives log10(0), which
        // is -Infinity.
        db = mediaRecorder.getMaxAmplitude() / 2700.0;

        db = 20 * Math.log10 (db);

        return db;
    }
}
