/*
 * Tracks a kill-count quest step. load fills three parallel arrays: target names, required counts
 * and the last count reported for each. update compares those with game variables keyed by the
 * same names, paint draws one line per target, and reset zeroes the counts. load must run before
 * any other method, since it sizes the arrays.
 */
package com.game.ui;

import java.io.DataInputStream;
import java.io.IOException;

public class KillMission extends QuestStep {

    /**
     * names, targets and progress always have the same length and share one index per target.
     */
    String[] names;
    int[] targets;
    /**
     * Holds the last count announced for each target. It starts at zero from allocation and is
     * stored as a byte.
     */
    private
    byte[] progress;

    @Override
    public int paint(javax.microedition.lcdui.Graphics g, int x, int y, int type) {
        int count = this.names.length;
        // Rows are 21 pixels apart with a 3-pixel top offset, and the returned height matches:
        // three targets give 63.
        for (int i = 0; i < count; i++) {
            StringBuffer buf = new StringBuffer();
            buf.append("\u6740\u6b7b").append(this.names[i]).append('(');
            if (this.done) {
                buf.append("\u5b8c\u6210)");
                BitmapFont.getInstance().drawChars(g, buf.toString().toCharArray(), x, y + 3 + i * 21);
            } else {
                // this target shows no counter, only whether it is done
                if (this.names[i].equals("\u5996\u65cf\u62a4\u6cd5")) {
                    buf.append("\u672a\u5b8c\u6210)");
                    BitmapFont.getInstance().drawChars(g, buf.toString().toCharArray(), x, y + 3 + i * 21);
                    continue;
                }
                buf.append(this.progress[i]).append('/').append(this.targets[i]).append(')');
                BitmapFont.getInstance().drawChars(g, buf.toString().toCharArray(), x, y + 3 + i * 21);
            }
        }
        return count * 21;
    }

    @Override
    public void load(DataInputStream in) throws IOException {
        // The base fields are read first. The stream therefore holds the base data, then a short
        // count, then one UTF name and one short target for each entry.
        super.load(in);
        int count = in.readShort();
        this.names = new String[count];
        this.targets = new int[count];
        // Progress is not part of the stream, so a freshly allocated byte array starts every count
        // at zero.
        this.progress = new byte[count];
        for (int i = 0; i < count; ++i) {
            this.names[i] = in.readUTF();
            this.targets[i] = in.readShort();
        }
    }

    @Override
    public void update() {
        if (!this.process()) {
            int count = this.names.length;
            // Assume the step is complete, then clear done for any target still short. A variable
            // of zero always blocks completion.
            this.done = true;
            for (int i = 0; i < count; ++i) {
                int num = Game.getVar(this.names[i]);
                if (num == 0) {
                    this.done = false;
                    continue;
                }
                // The count is below target and unchanged since the last report, so there is
                // nothing to announce and the target is still incomplete.
                if (num < this.targets[i] && num == this.progress[i]) {
                    this.done = false;
                    continue;
                }
                // only report when the count changed and has not passed the target
                if (num > this.targets[i] || num == this.progress[i]) {
                    continue;
                }
                // Records the new count so each value is announced once. Example: with target 10,
                // progress 3 and variable 5, progress becomes 5, the chat line shows the name with
                // 5/10, and done is cleared. A variable of 10 would instead announce 10/10 and
                // leave done set.
                this.progress[i] = (byte) num;
                // For this name the chat line reports completion instead of a count, and done is
                // not cleared on this pass.
                if (this.names[i].equals("\u5996\u65cf\u62a4\u6cd5")) {
                    StringBuffer buf = new StringBuffer();
                    buf.append(this.names[i]).append("\u5b8c\u6210");
                    Game.screen.addChatLine(buf.toString().toCharArray());
                    continue;
                }
                StringBuffer buf = new StringBuffer();
                buf.append(this.names[i]).append(num).append("/").append(this.targets[i]);
                Game.screen.addChatLine(buf.toString().toCharArray());
                if (num >= this.targets[i]) {
                    continue;
                }
                this.done = false;
            }
            // begin is called only when every target passed and there is no follow-up step.
            if (this.done && this.next == null) {
                this.begin();
            }
            if (this.process()) {
            }
        }
    }

    @Override
    public void reset() {
        super.reset();
        int count = this.names.length;
        for (int i = 0; i < count; ++i) {
            // The game variable is cleared as well as progress, so the next update counts from
            // zero.
            Game.setVar(this.names[i], 0);
            this.progress[i] = 0;
        }
    }
}
