/*
 * Stand-in for the Nokia UI API class com.nokia.mid.sound.Sound, which no registry serves.
 * It is not a sound device: it plays nothing, and only keeps what the game's calls set
 * (the gain, the loop count and whether it plays), so that the game's code runs.
 */
package com.nokia.mid.sound;

public class Sound {
    private final byte[] data;
    private final int type;
    private int gain = 255;
    private int loops;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }

    public void play(int loops) {
        this.loops = loops;
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
