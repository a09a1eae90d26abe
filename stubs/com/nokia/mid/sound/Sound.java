/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which the emulator does not
 * have: it takes tone data and the play/stop/gain/state calls, and plays nothing. Since nothing is
 * heard, a sound is over as soon as it starts, so its state is playing only until play returns.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private int state = SOUND_UNINITIALIZED;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        if (data == null || type != FORMAT_TONE) {
            throw new IllegalArgumentException();
        }
        state = SOUND_STOPPED;
    }

    public void play(int loop) {
        if (state == SOUND_UNINITIALIZED) {
            throw new IllegalStateException();
        }
        state = SOUND_STOPPED;
    }

    public void stop() {
        if (state != SOUND_UNINITIALIZED) {
            state = SOUND_STOPPED;
        }
    }

    public void release() {
        state = SOUND_UNINITIALIZED;
    }

    public int getState() {
        return state;
    }

    public void setGain(int gain) {
    }
}
