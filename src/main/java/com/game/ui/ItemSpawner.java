/*
 * Holds a list of item ids with x/y offsets that readItems fills from a stream; spawnItems later
 * turns each entry into a WalkSprite attached to a monster and adds it to the world.
 */
package com.game.ui;

import java.io.DataInputStream;
import java.io.IOException;

// ===== 道具生成器 =====
public class ItemSpawner {
	int itemCount;
	short[] itemIds;
	short[] offsetX;
	short[] offsetY;

	/** 在怪物位置生成所有道具精灵 */
	public void spawnItems(Monster monster) {
		// Does nothing until readItems has run.
		if (itemIds != null) {
			GameState world = GameState.getInstance();
			for (int k = 0, count = itemIds.length; k < count; k++) {
				WalkSprite sprite = new WalkSprite();
				sprite.startTime = GameCanvas.mapFrameCount;
				sprite.bind(world.getItem(itemIds[k]));
				sprite.follow(monster);
				sprite.attachTo(monster);
				// The sprite is placed at its own position plus this entry's offset.
				Game.upperLayer.reschedule(sprite, sprite.posX + offsetX[k], sprite.posY + offsetY[k]);
				// Damage is twice the monster's attack, scaled by the item's percent. For example,
				// attack 10 and damagePercent 50 give 10 * 2 * 50 / 100 = 10.
				sprite.damage = monster.attack * 2 * sprite.config.damagePercent / 100;
				sprite.steerTowardTarget();
				world.addSprite(sprite);
			}
		}
	}

	public void readItems(DataInputStream dis) throws IOException {
		itemCount = dis.readByte();
		itemIds = new short[itemCount];
		offsetX = new short[itemCount];
		offsetY = new short[itemCount];
		for (int k = 0; k < itemCount; k++) {
			// The stored id is one more than the value in the stream.
			itemIds[k] = (short) (dis.readShort() + 1);
			// The result is dropped; the call is made at read time only for its effect on
			// GameState.
			GameState.getInstance().getItem(itemIds[k]);
			offsetX[k] = dis.readShort();
			offsetY[k] = dis.readShort();
		}
	}
}
