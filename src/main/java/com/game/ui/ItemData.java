/*
 * Holds an item's settings, read in a fixed order from a named data file by load; isFlagged tests
 * the lowest bit of flags.
 */
package com.game.ui;

import java.io.DataInputStream;

// ===== 道具数据 =====
public class ItemData {
	int id;
	boolean visible;
	boolean multiUse;
	boolean fixed;
	boolean hidden;
	boolean special;
	int damagePercent;
	int lifetime;
	int flags;
	StatusEffect detail;
	Animation animation;
	Animation endAnimation;

	boolean isFlagged() {
		return (flags & 1) == 1;
	}

	void load(String filename) {
		try {
			DataInputStream dis = GameState.getInstance().openStream(filename);
			id = GameState.lookupId(filename);
			// The leading short is read and dropped to keep the later fields aligned.
			dis.readShort();
			visible = dis.readBoolean();
			multiUse = dis.readBoolean();
			fixed = dis.readBoolean();
			hidden = dis.readBoolean();
			special = dis.readBoolean();
			damagePercent = dis.readShort();
			// The mask reads the value as unsigned, 0 to 65535, before it is scaled.
			int rawLifetime = dis.readShort() & 0xFFFF;
			flags = dis.readShort();
			// Integer division by 100; for example, 250 gives lifetime 2.
			lifetime = rawLifetime / 100;
			detail = StatusEffect.read(dis);
			animation = Animation.read(dis);
			endAnimation = Animation.read(dis);
			dis.close();
		} catch (Exception e) {
			// Any failure is printed and swallowed, so fields read before it keep their new values
			// and the rest stay as they were.
			e.printStackTrace();
		}
	}
}
