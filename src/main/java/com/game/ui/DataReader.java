/*
 * Reads big-endian numbers, booleans and length-prefixed strings from a byte array through one
 * cursor, position. Each read starts where the last one ended, and setData or reset move the
 * cursor back to 0.
 */
package com.game.ui;

public class DataReader {
	int position;
	byte[] data;

	public DataReader() {
	}

	public DataReader(byte[] data) {
		this.setData(data);
	}

	public void reset() {
		this.position = 0;
	}

	public void skip(int n) {
		this.position += n;
	}

	public void setData(byte[] data) {
		this.data = data;
		this.position = 0;
	}

	public byte readByte() {
		return this.data[this.position++];
	}

	public short readShort() {
		// Masking each byte with 255 stops sign extension, so bytes 0x12 0x34 give 0x1234. The
		// cast back to short turns 0xFF 0xFE into -2.
		short value = (short) ((this.data[this.position] & 255) << 8 | this.data[this.position + 1] & 255);
		this.position += 2;
		return value;
	}

	public int readInt() {
		int value = (this.data[this.position] & 255) << 24 | (this.data[this.position + 1] & 255) << 16
				| (this.data[this.position + 2] & 255) << 8 | this.data[this.position + 3] & 255;
		this.position += 4;
		return value;
	}

	public String readUtf() {
		// The two-byte prefix counts encoded bytes, not chars, and masking makes it 0 to 65535.
		int length = this.readShort() & 0xffff;
		StringBuffer buffer = new StringBuffer();

		// readShort has already moved position past the prefix, so decoding starts at the first
		// text byte. Position then moves by length only once the loop is done.
		int index = this.position;
		int end = length + index;
		while (index < end) {
			byte first = this.data[index];
			if ((first & 128) == 0) {
				buffer.append((char) first);
				index++;
				continue;
			}
			// The three-byte test must come first, because a 1110xxxx lead byte also passes the
			// 110 test below. For example, 0xC3 0xA9 decodes to (3 << 6) | 0x29 = 0xE9.
			if ((first & 224) == 224) {
				buffer.append((char) ((first & 15) << 12 | (this.data[index + 1] & 63) << 6 | this.data[index + 2] & 63));
				index += 3;
				continue;
			}
			if ((first & 192) == 192) {
				buffer.append((char) ((first & 31) << 6 | this.data[index + 1] & 63));
				index += 2;
			}
		}

		this.position += length;
		return buffer.toString();
	}

	public boolean readBoolean() {
		// Only a byte of 1 reads as true; 0 and every other value give false.
		return this.readByte() == 1;
	}

	public char readChar() {
		char value = (char) (this.data[this.position] << 8 | this.data[this.position + 1] & 255);
		this.position += 2;
		return value;
	}

	public byte readSignedByte() {
		return this.readByte();
	}
}
