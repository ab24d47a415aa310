// Stand-in for the phone's Nokia sound class: there is no speaker, so nothing is heard; the
// state still follows play, stop and release.
package com.nokia.mid.sound;

public class Sound {
    private static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;
    private static final int SOUND_UNINITIALIZED = 3;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    /**
     * Never stops by itself, unlike Nokia's sound.
     */
    public void play(int loops) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }

    public void release() {
        state = SOUND_UNINITIALIZED;
    }
}
