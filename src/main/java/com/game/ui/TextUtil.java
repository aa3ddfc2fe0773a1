package com.game.ui;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Animation record type 1: a DataRecord layout followed by scene actions, each fired when its
 * step reaches its frame.
 */
public class TextUtil extends DataRecord {
	// step << 8 | frame, per action
	short[] eventKeys;
	short[] events;

	public void load(DataInputStream stream) throws IOException {
		super.load(stream);
		int count = stream.readUnsignedByte();
		eventKeys = new short[count];
		events = new short[count];
		for (int i = 0; i < count; i++) {
			eventKeys[i] = (short) (stream.readUnsignedByte() << 8 | stream.readUnsignedByte());
			events[i] = stream.readShort();
		}
	}

	public int sceneActionAt(int step, int frame) {
		int key = step << 8 | frame;
		for (int i = 0; i < eventKeys.length; i++) {
			if (eventKeys[i] == key) {
				return events[i];
			}
		}
		return -1;
	}
}
