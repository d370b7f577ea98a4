// Stand-in for the iFlytek speech SDK (com.iflytek.cloud): recognition runs locally with Debian's pocketsphinx.
package com.iflytek.cloud;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Dictation of 16-bit mono PCM handed in with writeAudio. On stopListening the audio goes to a
 * temporary WAV and to `pocketsphinx_continuous` (US-English model) on a thread of its own; the
 * text it prints comes back once through onResult with isLast true, or an onError.
 */
public class SpeechRecognizer {
    private static final String TAG = "SpeechRecognizer";
    /** iFlytek's codes: engine not initialised (no SpeechUtility), not listening, unknown failure. */
    private static final int ERROR_NOT_INIT = 21001;
    private static final int ERROR_NOT_LISTENING = 21003;
    private static final int ERROR_UNKNOWN = 20999;

    private static SpeechRecognizer recognizer;

    private final Map<String, String> params = new HashMap<>();
    private RecognizerListener listener;
    private ByteArrayOutputStream audio;

    private SpeechRecognizer() {
    }

    /**
     * Returns null, after onInit with an error, when SpeechUtility.createUtility has not run.
     */
    public static synchronized SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
        if (SpeechUtility.getUtility() == null) {
            if (initListener != null) {
                initListener.onInit(ERROR_NOT_INIT);
            }
            return null;
        }
        if (recognizer == null) {
            recognizer = new SpeechRecognizer();
        }
        if (initListener != null) {
            initListener.onInit(0);
        }
        return recognizer;
    }

    /**
     * Only "sample_rate" (default 16000) is used.
     */
    public synchronized boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    /**
     * Always returns 0 in this stub and takes audio only from writeAudio, whereas iFlytek's
     * recognizer records from the microphone unless the audio_source parameter is -1.
     */
    public synchronized int startListening(RecognizerListener listener) {
        this.listener = listener;
        audio = new ByteArrayOutputStream();
        return 0;
    }

    public synchronized int writeAudio(byte[] data, int start, int length) {
        if (audio == null) {
            return ERROR_NOT_LISTENING;
        }
        audio.write(data, start, length);
        listener.onVolumeChanged(volume(data, start, length), data);
        return 0;
    }

    /**
     * Does nothing when not listening.
     */
    public synchronized void stopListening() {
        if (audio == null) {
            return;
        }
        final byte[] pcm = audio.toByteArray();
        final RecognizerListener l = listener;
        final String rate = params.containsKey("sample_rate") ? params.get("sample_rate") : "16000";
        audio = null;
        listener = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                recognize(pcm, Integer.parseInt(rate), l);
            }
        }, TAG).start();
    }

    private static void recognize(byte[] pcm, int rate, RecognizerListener l) {
        File wav = null;
        try {
            wav = File.createTempFile("iat", ".wav");
            try (OutputStream out = new FileOutputStream(wav)) {
                out.write(wavHeader(pcm.length, rate));
                out.write(pcm);
            }
            Process process = new ProcessBuilder("pocketsphinx_continuous", "-infile", wav.getPath(),
                    "-samprate", String.valueOf(rate), "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.trim().isEmpty()) {
                        text.append(text.length() > 0 ? " " : "").append(line.trim());
                    }
                }
            }
            int exit = process.waitFor();
            if (exit != 0) {
                l.onError(new SpeechError(ERROR_UNKNOWN, "pocketsphinx_continuous exited with " + exit));
                return;
            }
            if (Setting.showLog) {
                Log.d(TAG, "result: " + text);
            }
            l.onResult(new RecognizerResult(text.toString()), true);
        } catch (IOException | InterruptedException e) {
            l.onError(new SpeechError(ERROR_UNKNOWN, "pocketsphinx_continuous failed: " + e));
        } finally {
            if (wav != null) {
                wav.delete();
            }
        }
    }

    /**
     * Loudness 0..30: the RMS level in dB (0..90 for 16-bit samples) mapped from 30..90 dB.
     */
    private static int volume(byte[] data, int start, int length) {
        int count = length / 2;
        if (count == 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < count; i++) {
            int sample = (short) ((data[start + 2 * i] & 0xff) | (data[start + 2 * i + 1] << 8));
            sum += (double) sample * sample;
        }
        double db = 10 * Math.log10(sum / count + 1);
        return (int) Math.max(0, Math.min(30, (db - 30) / 2));
    }

    private static byte[] wavHeader(int dataLength, int rate) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(dataLength);
        return b.array();
    }
}
