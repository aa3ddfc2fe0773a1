package com.game.ui;

import java.io.DataInputStream;
import java.io.IOException;

public class Schedule {

    public int count;
    public boolean enabled;
    public int delayMillis;
    public int interval;

    public void read(DataInputStream in) throws IOException {
        this.enabled = in.readBoolean();
        this.delayMillis = in.readShort() * 1000;
        this.count = in.readShort();
        this.interval = in.readShort();
    }
}
