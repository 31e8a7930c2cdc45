// Stands in for the phone's Nokia UI API (com.nokia.mid.sound), which no registry serves: a plain
// stand-in for the phone's speaker that makes no audio but keeps the playing state.
package com.nokia.mid.sound;

public class Sound {

    private static final int PLAYING = 0;
    private static final int STOPPED = 1;

    private int state = STOPPED;

    public Sound(byte[] data, int type) {
    }

    public int getState() {
        return state;
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
        state = PLAYING;
    }

    public void stop() {
        state = STOPPED;
    }
}
