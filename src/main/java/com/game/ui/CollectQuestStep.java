/*
 * A quest step that finishes once the game variable named by key is positive. While that variable
 * is not positive, the NPC found under the same key is made solid. reset() also sets that variable
 * back to zero.
 */
package com.game.ui;

import java.io.DataInputStream;
import java.io.IOException;

public class CollectQuestStep extends QuestStep {
    String key;

    @Override
    public void load(DataInputStream dis) throws IOException {
        super.load(dis);
        this.key = dis.readUTF();
    }

    @Override
    public void update() {
        if (!process()) {
            if (Game.getVar(this.key) > 0) {
                this.done = true;
                // With done now set, this second call lets process() begin the rewards at once.
                process();
            } else {
                Monster npc = GameState.getInstance().findNpc(this.key);
                if (npc != null) {
                    npc.setSolid(true);
                }
                this.done = false;
            }
        }
    }

    @Override
    public void reset() {
        super.reset();
        Game.setVar(this.key, 0);
    }
}
