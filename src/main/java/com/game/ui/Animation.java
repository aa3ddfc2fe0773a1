package com.game.ui;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class Animation {

	int id;

	/** The record's type byte: 0 DataRecord, 1 TextUtil. */
	int type;

	short[] table;



	short framesId;

	int stepCount;

	/** 每层占一个字节的表起始下标，由 packTable() 生成 */
	int packedIndex;

	// 按层索引取出打包的起始下标，再加偏移读取表项。
	public short lookup(int layer, int offset) {
		// packedIndex holds four one-byte start indices, with layer 0 in the lowest byte. Each
		// start must therefore stay within 0..255.
		int j=packedIndex>>(layer << 3)&0xff;
		return table[j+offset];
	}



	/** 默认不处理。 */
	public void onFrame(int direction) {
	}

	public static Animation read(DataInputStream stream) throws IOException {

		Animation a = null;
		byte type = stream.readByte();
		// A negative type byte returns null without reading further. Only types 0 and 1 are built.
		if (type >= 0) {
			switch (type) {
				case 0:
					a = new DataRecord();
					break;
				case 1:
					a = new TextUtil();
					break;
			}
			a.type = type;
			a.load(stream);
		}

		return a;
	}

	public abstract void apply(BaseSprite sprite);

	public abstract void load(DataInputStream stream) throws IOException;
	

	/** 判断帧表是否为空。 */
	public boolean isEmpty() {
		// A leading zero entry counts as empty, just like a null or zero-length table.
		return ((table == null) || (table.length == 0) || (table[0] == 0));
	}


	public int sceneActionAt(int step, int frame) {
		return -1;
	}

	void packTable() {
		// 四层依次记录 stepCount 的倍数作为各层起始下标。
		short tmp = 0;
		for (int i = 0; i < 4; i++) {
			this.packedIndex |= tmp << (i << 3);
			tmp += this.stepCount;
		}
	}

	public void onTick(int nowTick) {
	}

	public abstract int getValue(int layer);

	/** Sets the move value of every direction. */
	public abstract void setValue(short value);

	/** Adds to the move value of every direction. */
	public abstract void adjustSpeed(int delta);

}
