/*
 * A quest step that groups child steps, reads them from a stream and runs them as one unit. load
 * reads the base fields, then a count, and for each child a type id that
 * MissionManager.createMission turns into an instance before that child loads its own data. paint
 * stacks the children down the screen and returns their total height. update marks the group done
 * only when every child is done after its own update.
 */
package com.game.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// ===== 复合节点 GroupNode =====
public class GroupNode extends QuestStep {
    public QuestStep[] children;

    @Override
    public int paint(Graphics gfx, int baseX, int baseY, int flags) {
        // Once the group is done and has a successor, painting is handed to the successor, and the
        // children are no longer drawn.
        if (this.done && this.next != null) {
            return this.next.paint(gfx, baseX, baseY, flags);
        }
        int totalHeight = 0;
        for (int i = 0, len = this.children.length; i < len; i++) {
            // Each child is drawn below the heights returned so far. For example, heights 12 and 8
            // put the second child at baseY + 12, and the method returns 20.
            totalHeight += this.children[i].paint(gfx, baseX, baseY + totalHeight, flags);
        }
        return totalHeight;
    }

    @Override
    public void load(DataInputStream input) throws IOException {
        super.load(input);
        short count = input.readShort();
        this.children = new QuestStep[count];
        for (int i = 0; i < count; i++) {
            QuestStep child = MissionManager.createMission(input.readShort());
            child.load(input);
            this.children[i] = child;
        }
    }

    @Override
    public String[] getMessages() {
        // Messages are gathered into a fixed 20-slot buffer, so the children's messages together
        // must stay within 20. Children that return null add nothing.
        String[] buffer = new String[20];
        int total = 0;
        for (int i = 0, len = this.children.length; i < len; i++) {
            String[] msgs = this.children[i].getMessages();
            if (msgs != null) {
                System.arraycopy(msgs, 0, buffer, total, msgs.length);
                total += msgs.length;
            }
        }
        // The result is trimmed to the exact count, so a group with no messages returns an empty
        // array, not null.
        String[] result = new String[total];
        System.arraycopy(buffer, 0, result, 0, total);
        return result;
    }

    @Override
    public void enter() {
        for (int i = 0, len = this.children.length; i < len; i++) {
            this.children[i].enter();
        }
    }

    @Override
    public void update() {
        // Children are updated only on a tick where process() returns false.
        if (!this.process()) {
            this.done = true;
            for (int i = 0, len = this.children.length; i < len; i++) {
                QuestStep step = this.children[i];
                step.update();
                // done stays true only if every child is done afterwards. An empty group therefore
                // counts as done at once.
                if (!step.done) this.done = false;
            }
            // process() runs again so it sees the done flag just worked out.
            this.process();
        }
    }

    @Override
    public void reset() {
        super.reset();
        for (int i = 0, len = this.children.length; i < len; i++) {
            this.children[i].reset();
        }
    }
}
