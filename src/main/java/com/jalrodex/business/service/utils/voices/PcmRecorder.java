package com.jalrodex.business.service.utils.voices;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.socks.library.KLog;
import com.jalrodex.business.service.constants.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records 16 kHz mono 16-bit PCM from the microphone. One reading thread serves one recording at a
 * time: between start and stop it writes the samples to Constants.PCM_FILE_PATH and hands them to
 * the recording's listener; on stop it writes Constants.WAV_FILE_PATH (RIFF header + PCM).
 */
public class PcmRecorder {
    public static final int SAMPLE_RATE = 16000;
    // 100 ms of audio
    private static final int BUFFER_BYTES = SAMPLE_RATE / 10 * 2;
    private static final int BYTES_PER_MS = SAMPLE_RATE * 2 / 1000;

    private static PcmRecorder instance;

    private final Object lock = new Object();
    private Thread readThread;
    // The recording wanted now: set by start, cleared by stop. A new listener object per recording
    // lets the reading thread tell a stop followed at once by a start from one long recording.
    private OnPcmListener wanted;
    private AudioRecord audioRecord;

    /**
     * Called on the reading thread.
     */
    public interface OnPcmListener {
        void onRecordStart();

        void onPcmData(byte[] data, int length);

        /**
         * @param wavWritten false when the microphone could not start or the WAV could not be
         *                   written
         */
        void onRecordEnd(boolean wavWritten);
    }

    public static synchronized PcmRecorder getInstance() {
        if (instance == null) {
            instance = new PcmRecorder();
        }
        return instance;
    }

    /**
     * Starts the reading thread, which waits until a recording is started.
     */
    public void startRecording() {
        synchronized (lock) {
            if (readThread == null) {
                readThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        readLoop();
                    }
                }, "PcmRecorder");
                readThread.setDaemon(true);
                readThread.start();
            }
        }
    }

    /**
     * Ends the current recording, if any, and starts one reported to listener.
     */
    public void start(OnPcmListener listener) {
        startRecording();
        synchronized (lock) {
            wanted = listener;
            lock.notifyAll();
        }
    }

    public void stop() {
        synchronized (lock) {
            wanted = null;
            lock.notifyAll();
        }
    }

    private void readLoop() {
        OnPcmListener current = null;
        OutputStream pcmOut = null;
        byte[] buffer = new byte[BUFFER_BYTES];
        while (true) {
            OnPcmListener next;
            synchronized (lock) {
                while (wanted == null && current == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                next = wanted;
            }
            if (current != null && current != next) {
                current.onRecordEnd(finish(pcmOut));
                current = null;
            } else if (current == null) {
                pcmOut = begin();
                if (pcmOut == null) {
                    synchronized (lock) {
                        if (wanted == next) {
                            wanted = null;
                        }
                    }
                    next.onRecordEnd(false);
                } else {
                    current = next;
                    current.onRecordStart();
                }
            } else {
                long startTime = System.currentTimeMillis();
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read > 0) {
                    try {
                        pcmOut.write(buffer, 0, read);
                    } catch (IOException e) {
                        KLog.e(e);
                    }
                    current.onPcmData(buffer, read);
                }
                // A read that returns at once (no data, an error, or a source faster than real
                // time) waits out the time its samples cover, so the loop keeps real-time pace.
                sleep(Math.max(20, read / BYTES_PER_MS) - (System.currentTimeMillis() - startTime));
            }
        }
    }

    /**
     * Opens the microphone and the PCM file; null when either fails.
     */
    private OutputStream begin() {
        if (audioRecord == null) {
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, BUFFER_BYTES * 2));
        }
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            KLog.e("AudioRecord is not initialized");
            // Released, so the next recording tries again (e.g. after the permission is granted).
            audioRecord.release();
            audioRecord = null;
            return null;
        }
        File pcmFile = new File(Constants.PCM_FILE_PATH);
        pcmFile.getParentFile().mkdirs();
        OutputStream out;
        try {
            out = new FileOutputStream(pcmFile);
        } catch (IOException e) {
            KLog.e(e);
            return null;
        }
        audioRecord.startRecording();
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            KLog.e("AudioRecord did not start");
            close(out);
            return null;
        }
        return out;
    }

    private boolean finish(OutputStream pcmOut) {
        audioRecord.stop();
        close(pcmOut);
        File pcmFile = new File(Constants.PCM_FILE_PATH);
        try (InputStream in = new FileInputStream(pcmFile);
             OutputStream out = new FileOutputStream(Constants.WAV_FILE_PATH)) {
            out.write(wavHeader((int) pcmFile.length()));
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            KLog.e(e);
            return false;
        }
    }

    private static byte[] wavHeader(int dataLength) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(dataLength);
        return b.array();
    }

    private static void close(OutputStream out) {
        try {
            out.close();
        } catch (IOException e) {
            KLog.e(e);
        }
    }

    private static void sleep(long millis) {
        if (millis > 0) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
