package com.game.ui;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Mission type 5: done once its time has run out, counted from its activation (when the mission
 * is started). Missions are checked when MissionManager.tick() runs, so the end is seen at the
 * first tick after the time is up at which no other quest's reward dialog is open (the screen shows
 * one, activeQuest). Record after the QuestStep fields: s16 seconds.
 */
public class TimerMission extends QuestStep {
    int seconds;
    // 0 while the clock has not started
    long startTime;

    @Override
    public int paint(javax.microedition.lcdui.Graphics g, int x, int y, int type) {
        StringBuffer sb = new StringBuffer();
        if (this.done) {
            sb.append("\u7b49\u5f85(\u5b8c\u6210)");
        } else {
            sb.append("\u5269\u4f59\u65f6\u95f4").append(this.remaining()).append("\u79d2");
        }
        BitmapFont.getInstance().drawChars(g, sb.toString().toCharArray(), x, y + 3);
        return 21;
    }

    @Override
    public void load(DataInputStream dis) throws IOException {
        super.load(dis);
        this.seconds = dis.readShort();
    }

    // Whole seconds left, never below 0; the full time while the clock has not started.
    int remaining() {
        if (this.startTime == 0) {
            return this.seconds;
        }
        long left = this.seconds - (System.currentTimeMillis() - this.startTime) / 1000;
        return left > 0 ? (int) left : 0;
    }

    // Starts the clock once; process() calls this again on every update while not done.
    @Override
    void activate() {
        if (this.startTime == 0) {
            this.startTime = System.currentTimeMillis();
        }
    }

    @Override
    public void update() {
        if (!process()) {
            if (this.remaining() == 0 && Game.screen.activeQuest == null) {
                this.done = true;
                process();
            } else {
                this.done = false;
            }
        }
    }

    @Override
    public void reset() {
        super.reset();
        this.startTime = 0;
    }
}
