/*
 * Reads an enabled flag, a delay given in seconds and stored in milliseconds (5 becomes 5000), and
 * a target x and y from a stream.
 */
package com.game.ui;

import java.io.DataInputStream;
import java.io.IOException;

public class Schedule {

    public int targetX;
    public boolean enabled;
    public int delayMillis;
    public int targetY;

    public void read(DataInputStream in) throws IOException {
        this.enabled = in.readBoolean();
        this.delayMillis = in.readShort() * 1000;
        this.targetX = in.readShort();
        this.targetY = in.readShort();
    }
}
