/*
 * A quest step to talk with an NPC; it completes once the game variable named by talkTarget is
 * positive. While it is pending, the NPC named npcName is made solid and non-blocking; after
 * completion it is neither solid nor blocking, and activate() makes it blocking. paint() draws one
 * status line and returns 21 as its height.
 */
package com.game.ui;

import java.io.DataInputStream;
import java.io.IOException;

public class TalkQuestStep extends QuestStep {
    String npcName;
    String talkTarget;

    @Override
    public int paint(javax.microedition.lcdui.Graphics g, int x, int y, int type) {
        StringBuffer sb = new StringBuffer();
        String doneStr = "(\u672a\u5b8c\u6210)";
        if (this.done) {
            doneStr = "(\u5b8c\u6210)";
        }
        // Falls back to talkTarget for the shown name when npcName is null or empty.
        if (npcName == null || npcName.length() == 0) {
            sb.append("\u548c").append(this.talkTarget).append("\u5bf9\u8bdd").append(doneStr);
        } else {
            sb.append("\u548c").append(this.npcName).append("\u5bf9\u8bdd").append(doneStr);
        }
        BitmapFont.getInstance().drawChars(g, sb.toString().toCharArray(), x, y + 3);
        return 21;
    }

    @Override
    public void load(DataInputStream dis) throws IOException {
        super.load(dis);
        this.npcName = dis.readUTF();
        this.talkTarget = dis.readUTF();
    }

    @Override
    public void update() {
        // The NPC is looked up before process(), which may call activate() and set blocking before
        // the branches below adjust it.
        Monster npc = GameState.getInstance().findNpc(this.npcName);
        if (!process()) {
            if (Game.getVar(this.talkTarget) > 0) {
                this.done = true;
                process();
                if (npc != null) {
                    npc.setSolid(false);
                    npc.setBlocking(false);
                }
            } else {
                if (npc != null) {
                    npc.setBlocking(false);
                    npc.setSolid(true);
                }
                this.done = false;
            }
        }
    }

    @Override
    public void reset() {
        // Zeroes the variable before the base reset clears done and failed.
        Game.setVar(this.talkTarget, 0);
        super.reset();
    }

    @Override
    public void activate() {
        Monster npc = GameState.getInstance().findNpc(this.npcName);
        if (npc != null) {
            npc.setBlocking(true);
        }
    }
}
