package com.game.ui;

/**
 * The key state of the game screen. Key codes are kept by index: '0'..'9' are 0..9, left 10,
 * up 11, right 12, down 13, fire 14, '*' 15, '#' 16, left soft key 17, right soft key 18.
 * A press is seen until the presses are cleared; a key stays held until the keys are released.
 */
public class Controller {
    int pressed;
    int held;

    static int indexOf(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return keyCode - 48;
        }
        switch (keyCode) {
            case -3:
                return 10;
            case -1:
                return 11;
            case -4:
                return 12;
            case -2:
                return 13;
            case -5:
                return 14;
            case 42:
                return 15;
            case 35:
                return 16;
            case -6:
                return 17;
            case -7:
                return 18;
            default:
                return -1;
        }
    }

    public void pressKey(int keyCode) {
        int index = indexOf(keyCode);
        if (index >= 0) {
            pressed |= 1 << index;
            held |= 1 << index;
        }
    }

    public boolean isKeyPressed(int index) {
        return (pressed >> index & 1) == 1;
    }

    public boolean isKeyHeld(int index) {
        return (held >> index & 1) == 1;
    }

    /** Lets go of one key: its press is forgotten and it is no longer held. */
    public void releaseKey(int keyCode) {
        int index = indexOf(keyCode);
        if (index >= 0) {
            pressed &= ~(1 << index);
            held &= ~(1 << index);
        }
    }

    /** Forgets the presses seen so far. */
    public void clearKeys() {
        pressed = 0;
    }

    /** Lets go of every held key. */
    public void release() {
        held = 0;
    }

    public void clear() {
        pressed = 0;
        held = 0;
    }
}
