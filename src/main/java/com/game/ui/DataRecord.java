package com.game.ui;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Animation record type 0: the action script of a sprite state. The table holds the frame
 * sequence for each of the four directions and each step, and values the move speed per
 * direction (for projectiles, value 0 is the x speed and value 2 the y speed).
 */
public class DataRecord extends Animation {
	/** Id of the animation resource the sequences belong to (the same as framesId). */
	short kind;
	short[] values;

	public void load(DataInputStream stream) throws IOException {
		framesId = stream.readShort();
		kind = framesId;
		stepCount = stream.readUnsignedByte();
		table = new short[stepCount * 4];
		for (int i = 0; i < table.length; i++) {
			table[i] = stream.readShort();
		}
		values = new short[4];
		for (int i = 0; i < 4; i++) {
			values[i] = stream.readShort();
		}
		packTable();
	}

	/** The sequence of the given step in the given direction. */
	public short valueAt(int step, int layer) {
		return lookup(layer, step);
	}

	public int getValue(int layer) {
		return values[layer];
	}

	public void setValue(short value) {
		for (int i = 0; i < 4; i++) {
			values[i] = value;
		}
	}

	public void adjustSpeed(int delta) {
		for (int i = 0; i < 4; i++) {
			values[i] += delta;
		}
	}

	public void apply(BaseSprite sprite) {
		sprite.moveSpeed = values[sprite.direction];
	}
}
