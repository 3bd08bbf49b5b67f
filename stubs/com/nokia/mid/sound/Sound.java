// Stand-in for the Nokia sound API's Sound, written for this project. Sound is a device: this
// keeps the play state the game reads and plays nothing.
package com.nokia.mid.sound;

public class Sound {
    // 0 is playing, 1 stopped.
    private int state = 1;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }

    public int getState() {
        return state;
    }
}
