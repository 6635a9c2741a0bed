/*
 * Loads the shutter sound into a single-stream pool at construction; play starts it once at full
 * volume, and release frees the pool.
 */
package com.ipotensic.baselib;

import android.content.Context;
import android.media.SoundPool;

import com.drasano.idepstech.R;

/** Plays the shutter sound of a photo. */
public class SoundPoolPlayer {
    private final SoundPool soundPool;
    private final int soundId;

    public SoundPoolPlayer(Context context) {
        soundPool = new SoundPool.Builder().setMaxStreams(1).build();
        // Loading runs asynchronously, so a play right after construction may be silent.
        soundId = soundPool.load(context, R.raw.shutter, 1);
    }

    public void play() {
        soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }

    public void release() {
        soundPool.release();
    }
}
