/*
 * Computes the MD5 digest of a byte array and returns it as 32 lowercase hex characters. digest
 * resets the state and bit count, and update feeds bytes through a 64-byte buffer, running
 * transform on each full block. finish then appends the padding and the 64-bit length, and encode
 * writes the state out little-endian. One instance, built in the static initializer, holds all
 * this state and is reused by every digest call.
 */
package com.game.ui;

/**
 * 
 * 简单的MD5摘要算法. 
 * 
 */
public class Md5Digest {
	/**
	 * Padding source: a 0x80 byte, then zeros. finish takes its first 1 to 64 bytes, so the array
	 * must stay 64 long.
	 */
	static final byte[] PADDING = { (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * Four chaining words held in longs. Only their low 32 bits reach the output, because encode
	 * masks each byte.
	 */
	private long[] state;

	/**
	 * Message length in bits, with the low part in count[0] and the carry in count[1].
	 */
	private long[] count;

	private byte[] buffer;

	private byte[] digestBytes;

	private static Md5Digest instance;

	private Md5Digest() {
		state = new long[4];
		count = new long[2];
		buffer = new byte[64];
		digestBytes = new byte[16];
		
		reset();
	}

	/**
	 * 复位实例中存储的各个状态值，以便进行Digest计算的初始化. 
	 */
	private void reset() {
		count[0] = count[1] = 0L;
		// Standard MD5 initial chaining values.
		state[0] = 0x67452301L;
		state[1] = 0xefcdab89L;
		state[2] = 0x98badcfeL;
		state[3] = 0x10325476L;
	}

	private long funcF(long x, long y, long z) {
		return x & y | ~x & z;
	}

	private long funcG(long x, long y, long z) {
		return x & z | y & ~z;
	}

	private long funcH(long x, long y, long z) {
		return x ^ y ^ z;
	}

	private long funcI(long x, long y, long z) {
		return y ^ (x | ~z);
	}

	/**
	 * One MD5 step adds the mixing function, message word x and constant ac to a, rotates left by
	 * s within 32 bits, then adds b. s must be 1..31 for the 32 - s shift to act as a
	 * rotation.
	 */
	private long stepF(long a, long b, long c, long d, long x,
			long s, long ac) {
		a += funcF(b, c, d) + x + ac;
		return ((int) a << (int) s | (int) a >>> (int) (32L - s)) + b;
	}

	private long stepG(long a, long b, long c, long d, long x,
			long s, long ac) {
		a += funcG(b, c, d) + x + ac;
		return ((int) a << (int) s | (int) a >>> (int) (32L - s)) + b;
	}

	private long stepH(long a, long b, long c, long d, long x,
			long s, long ac) {
		a += funcH(b, c, d) + x + ac;
		return ((int) a << (int) s | (int) a >>> (int) (32L - s)) + b;
	}

	private long stepI(long a, long b, long c, long d, long x,
			long s, long ac) {
		a += funcI(b, c, d) + x + ac;
		return ((int) a << (int) s | (int) a >>> (int) (32L - s)) + b;
	}

	public static Md5Digest getInstance() {
		return instance;
	}

	/**
	 * 向摘要中追加数据. 
	 * 
	 * @param input
	 * @param inputLen
	 */
	private void update(byte input[], int inputLen) {
		// Appends inputLen bytes. Example with an empty buffer and inputLen = 130: bytes 0..63 fill
		// the buffer and are transformed, bytes 64..127 are transformed from a copy, and the last 2
		// bytes stay buffered at offset 0.
		int consumed = 0;
		byte data[] = new byte[64];
		
		// Number of bytes already buffered, computed as bits to bytes, modulo 64. For example,
		// count[0] = 80 gives index 10.
		int index = (int) (count[0] >>> 3) & 0x3f;
		
		// Adds the new bits to the low count and increments the high count when that sum comes out
		// below the amount added. The >>> 29 term carries the bits of inputLen that a shift by 3
		// would push past 32 bits.
		if ((count[0] += inputLen << 3) < inputLen << 3) {
			count[1]++; 
		}
		count[1] += inputLen >>> 29;
		int offset = 64 - index;
		if (inputLen >= offset) {
			copyBytes(buffer, input, index, 0, offset);
			transform(buffer);
			// Runs while at least 64 unread bytes remain from offset.
			for (; offset + 63 < inputLen; offset += 64) {
				copyBytes(data, input, 0, offset, 64);
				transform(data);
			}
			index = 0;
			consumed = offset;
		}
		
		// Leftover bytes, fewer than 64, wait in the buffer. When no block was completed, all
		// input is appended at index.
		copyBytes(buffer, input, index, consumed, inputLen - consumed);
	}

	/**
	 * 将源字节数组中的值拷贝到目标字节数组中，起始位置需要指定 . 
	 * 
	 * @param dest
	 * @param src
	 * @param destOffset
	 * @param srcOffset
	 * @param len
	 */
	private void copyBytes(byte dest[], byte src[], int destOffset, int srcOffset,
			int len) {
		for (int k = 0; k < len; k++) {
			dest[destOffset + k] = src[srcOffset + k];
		}
	}

	public long toUnsigned(byte b) {
		// Maps a signed byte into 0..255, for example -1 to 255, so decode can shift it without
		// copying sign bits.
		return b >= 0 ? b : 256 + b;
	}

	/**
	 * Writes len bytes from len / 4 words, least significant byte first.
	 */
	private void encode(byte buf[], long words[], int len) {
		int k = 0;
		for (int j = 0; j < len; j += 4) {
			buf[j] = (byte) (words[k] & 0xffL);
			buf[j + 1] = (byte) (words[k] >>> 8 & 0xffL);
			buf[j + 2] = (byte) (words[k] >>> 16 & 0xffL);
			buf[j + 3] = (byte) (words[k] >>> 24 & 0xffL);
			k++;
		}

	}

	/**
	 * Inverse of encode: builds each word from four little-endian bytes. len must be a multiple of
	 * 4 within buf.
	 */
	private void decode(long words[], byte buf[], int len) {
		int j = 0;
		for (int k = 0; k < len; k += 4) {
			words[j] = toUnsigned(buf[k]) | toUnsigned(buf[k + 1]) << 8
					| toUnsigned(buf[k + 2]) << 16 | toUnsigned(buf[k + 3])
					<< 24;
			j++;
		}

	}

	private void finish() {
		// The length is captured before padding, because the update calls below increase count.
		byte bits[] = new byte[8];
		encode(bits, count, 8);
		
		int index = (int) (count[0] >>> 3) & 0x3f;
		
		// Pads so the data ends 56 bytes into a block, leaving 8 bytes for the length. For
		// example, index 10 pads 46 bytes, and index 60 pads 60 bytes, a total of 120, which is 56
		// past a boundary. Index 55 gives 1 byte and index 56 gives 64.
		int padLen = index >= 56 ? 120 - index : 56 - index;
		
		update(PADDING, padLen);
		update(bits, 8);
		encode(digestBytes, state, 16);
	}

	/**
	 * Processes one 64-byte block in four rounds of 16 steps using F, G, H and I. Each step
	 * rotates the roles of a, b, c and d, and the results are then added into state.
	 */
	private void transform(byte buf[]) {
		long a = state[0];
		long b = state[1];
		long c = state[2];
		long d = state[3];
		long x[] = new long[16];
		decode(x, buf, 64);
		a = stepF(a, b, c, d, x[0], 7L, 0xd76aa478L);
		d = stepF(d, a, b, c, x[1], 12L, 0xe8c7b756L);
		c = stepF(c, d, a, b, x[2], 17L, 0x242070dbL);
		b = stepF(b, c, d, a, x[3], 22L, 0xc1bdceeeL);
		a = stepF(a, b, c, d, x[4], 7L, 0xf57c0fafL);
		d = stepF(d, a, b, c, x[5], 12L, 0x4787c62aL);
		c = stepF(c, d, a, b, x[6], 17L, 0xa8304613L);
		b = stepF(b, c, d, a, x[7], 22L, 0xfd469501L);
		a = stepF(a, b, c, d, x[8], 7L, 0x698098d8L);
		d = stepF(d, a, b, c, x[9], 12L, 0x8b44f7afL);
		c = stepF(c, d, a, b, x[10], 17L, 0xffff5bb1L);
		b = stepF(b, c, d, a, x[11], 22L, 0x895cd7beL);
		a = stepF(a, b, c, d, x[12], 7L, 0x6b901122L);
		d = stepF(d, a, b, c, x[13], 12L, 0xfd987193L);
		c = stepF(c, d, a, b, x[14], 17L, 0xa679438eL);
		b = stepF(b, c, d, a, x[15], 22L, 0x49b40821L);
		a = stepG(a, b, c, d, x[1], 5L, 0xf61e2562L);
		d = stepG(d, a, b, c, x[6], 9L, 0xc040b340L);
		c = stepG(c, d, a, b, x[11], 14L, 0x265e5a51L);
		b = stepG(b, c, d, a, x[0], 20L, 0xe9b6c7aaL);
		a = stepG(a, b, c, d, x[5], 5L, 0xd62f105dL);
		d = stepG(d, a, b, c, x[10], 9L, 0x2441453L);
		c = stepG(c, d, a, b, x[15], 14L, 0xd8a1e681L);
		b = stepG(b, c, d, a, x[4], 20L, 0xe7d3fbc8L);
		a = stepG(a, b, c, d, x[9], 5L, 0x21e1cde6L);
		d = stepG(d, a, b, c, x[14], 9L, 0xc33707d6L);
		c = stepG(c, d, a, b, x[3], 14L, 0xf4d50d87L);
		b = stepG(b, c, d, a, x[8], 20L, 0x455a14edL);
		a = stepG(a, b, c, d, x[13], 5L, 0xa9e3e905L);
		d = stepG(d, a, b, c, x[2], 9L, 0xfcefa3f8L);
		c = stepG(c, d, a, b, x[7], 14L, 0x676f02d9L);
		b = stepG(b, c, d, a, x[12], 20L, 0x8d2a4c8aL);
		a = stepH(a, b, c, d, x[5], 4L, 0xfffa3942L);
		d = stepH(d, a, b, c, x[8], 11L, 0x8771f681L);
		c = stepH(c, d, a, b, x[11], 16L, 0x6d9d6122L);
		b = stepH(b, c, d, a, x[14], 23L, 0xfde5380cL);
		a = stepH(a, b, c, d, x[1], 4L, 0xa4beea44L);
		d = stepH(d, a, b, c, x[4], 11L, 0x4bdecfa9L);
		c = stepH(c, d, a, b, x[7], 16L, 0xf6bb4b60L);
		b = stepH(b, c, d, a, x[10], 23L, 0xbebfbc70L);
		a = stepH(a, b, c, d, x[13], 4L, 0x289b7ec6L);
		d = stepH(d, a, b, c, x[0], 11L, 0xeaa127faL);
		c = stepH(c, d, a, b, x[3], 16L, 0xd4ef3085L);
		b = stepH(b, c, d, a, x[6], 23L, 0x4881d05L);
		a = stepH(a, b, c, d, x[9], 4L, 0xd9d4d039L);
		d = stepH(d, a, b, c, x[12], 11L, 0xe6db99e5L);
		c = stepH(c, d, a, b, x[15], 16L, 0x1fa27cf8L);
		b = stepH(b, c, d, a, x[2], 23L, 0xc4ac5665L);
		a = stepI(a, b, c, d, x[0], 6L, 0xf4292244L);
		d = stepI(d, a, b, c, x[7], 10L, 0x432aff97L);
		c = stepI(c, d, a, b, x[14], 15L, 0xab9423a7L);
		b = stepI(b, c, d, a, x[5], 21L, 0xfc93a039L);
		a = stepI(a, b, c, d, x[12], 6L, 0x655b59c3L);
		d = stepI(d, a, b, c, x[3], 10L, 0x8f0ccc92L);
		c = stepI(c, d, a, b, x[10], 15L, 0xffeff47dL);
		b = stepI(b, c, d, a, x[1], 21L, 0x85845dd1L);
		a = stepI(a, b, c, d, x[8], 6L, 0x6fa87e4fL);
		d = stepI(d, a, b, c, x[15], 10L, 0xfe2ce6e0L);
		c = stepI(c, d, a, b, x[6], 15L, 0xa3014314L);
		b = stepI(b, c, d, a, x[13], 21L, 0x4e0811a1L);
		a = stepI(a, b, c, d, x[4], 6L, 0xf7537e82L);
		d = stepI(d, a, b, c, x[11], 10L, 0xbd3af235L);
		c = stepI(c, d, a, b, x[2], 15L, 0x2ad7d2bbL);
		b = stepI(b, c, d, a, x[9], 21L, 0xeb86d391L);
		// Adding rather than assigning chains this block onto the previous ones.
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
	}

	/**
	 * 计算数据的MD5摘要, 返回十六进制字符串. 
	 * 
	 * @param input
	 * @return
	 */
	public String digest(byte[] input) {

		// Resetting first makes each call independent of earlier inputs on the shared instance.
		reset(); // 复位各个值
		
		update(input, input.length);// 对源数据进行摘要
		
		finish();

		StringBuffer hex = new StringBuffer();
		for (int n = 0; n < 16; n++) {
			hex.append(toHex(digestBytes[n]));
		}
		return hex.toString();
	}

	/**
	 * 返回指定字节数值的十六进制表达形式。 
	 * 
	 * @param b
	 * @return 
	 */
	public String toHex(byte b) {
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		char[] chars = new char[2];
		
		// Emits the high nibble first. The & 0xF drops the sign bits that int widening leaves
		// after >>>; for example, (byte) 0xA5 yields 'a' then '5'.
		int i = b >>> 4 & 0xF;
		int j = 0;
		chars[(j++)] = hexDigits[i];
		
		i = b & 0xF;
		chars[j] = hexDigits[i];
		return new String(chars);
	}

	static {
		// Created eagerly, so getInstance returns this object from the first call.
		instance = new Md5Digest();
	}

}
