/*
 * Describes a group of monsters to create around a source monster or around the hero. load() reads
 * the count, the template ids and the offsets, and preloads each template. spawn() builds one
 * monster per entry, places it, registers it with the game state and adds it to a draw layer
 * chosen by template flags.
 */
package com.game.ui;

import java.io.DataInputStream;
import java.io.IOException;

public class SpawnGroup {
    short[] ids; 
    int count; 
    short[] dx; 
    short[] dy;

    public void spawn(Monster source) {
        GameState game = GameState.getInstance();
        int size = this.ids.length;
        for (int i = 0; i < size; i++) {
            Monster npc = new Monster();
            npc.template = game.loadTemplate(this.ids[i]);
            npc.state = 2;
            npc.refresh();
            npc.tier = source.tier;
            npc.resetStats();
            npc.name = new StringBuffer().append(Game.random(0, 1000000)).append("\u5206\u8eab").append(i).toString();
            // Offsets of -1000 or less on both axes are relative to the player instead of the given monster
            if (this.dx[i] <= -1000 && this.dy[i] <= -1000) {
                // Adding 1000 back removes the marker. Example: dx -1005 puts the monster's x 5
                // below the hero's x.
                npc.posX = Game.hero.posX + this.dx[i] + 1000;
                npc.posY = Game.hero.posY + this.dy[i] + 1000;
            } else {
                npc.posX = source.posX + this.dx[i];
                npc.posY = source.posY + this.dy[i];
            }
            // The spawn point becomes the home position (homePos), where respawn puts the monster.
            npc.setHome(npc.posX, npc.posY);
            npc.setActive(false);
            npc.fixed = npc.template.fixed;
            game.addMonster(npc);
            // dead is checked before hidden, so a template with both flags goes to the upper
            // layer.
            if (npc.template.dead) {
                Game.upperLayer.add(npc);
            } else if (npc.template.hidden) {
                Game.lowerLayer.add(npc);
            } else {
                Game.actorLayer.add(npc);
            }
        }
    }

    public void load(DataInputStream dis) throws IOException {
        this.count = dis.readByte();
        this.ids = new short[this.count];
        this.dx = new short[this.count];
        this.dy = new short[this.count];
        for (int i = 0; i < this.count; i++) {
            // Each stored id is one above the value in the stream, and loadTemplate() receives
            // that shifted id.
            this.ids[i] = (short)(dis.readShort() + 1);
            GameState.getInstance().loadTemplate(this.ids[i]);
            this.dx[i] = dis.readShort();
            this.dy[i] = dis.readShort();
        }
    }
}
