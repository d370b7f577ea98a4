package com.jalrodex.business.service.managers;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

/**
 * Plays short raw sounds. Each raw resource is loaded once; the first play happens as soon as its
 * load completes.
 */
public class SoundPoolManager {

    private static SoundPoolManager instance;

    private final Context context;
    private final SoundPool soundPool;
    /**
     * Raw resource id to SoundPool sound id.
     */
    private final SparseIntArray soundIds = new SparseIntArray();
    /**
     * SoundPool sound ids whose load has completed.
     */
    private final SparseBooleanArray loadedSounds = new SparseBooleanArray();

    private SoundPoolManager(Context context) {
        this.context = context.getApplicationContext();
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(attributes).build();
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                if (status == 0) {
                    synchronized (SoundPoolManager.this) {
                        loadedSounds.put(sampleId, true);
                    }
                    playSound(sampleId);
                }
            }
        });
    }

    public static synchronized SoundPoolManager getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPoolManager(context);
        }
        return instance;
    }

    /**
     * Plays the raw resource, loading it first when needed. A play requested while the sound is
     * still loading is covered by the play that follows the load.
     */
    public synchronized void play(int rawResId) {
        int soundId = soundIds.get(rawResId, 0);
        if (soundId == 0) {
            soundId = soundPool.load(context, rawResId, 1);
            soundIds.put(rawResId, soundId);
        } else if (loadedSounds.get(soundId)) {
            playSound(soundId);
        }
    }

    /**
     * Full volume relative to the notification stream's volume.
     */
    private void playSound(int soundId) {
        soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }
}
