package com.game.ui;

/**
 * 
 * 简单的MD5摘要算法. 
 * 
 */
public class Md5Digest {
	/**
	 * Padding source: one 0x80 byte followed by zeros. finish takes 1 to 64 bytes from its start,
	 * so the array must hold at least 64 bytes.
	 */
	static final byte[] PADDING = { (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * These are the four MD5 chaining words. Each is held in a long, but only its low 32 bits
	 * count, because the int casts in the transform helpers and the 0xff masks in encode drop
	 * anything higher.
	 */
	private long[] state;

	/**
	 * Message length in bits, with the low word in count[0] and the high part in count[1]. finish
	 * writes both little-endian as the last 8 input bytes.
	 */
	private long[] count;

	/**
	 * Holds a partial block of fewer than 64 bytes until more input arrives.
	 */
	private byte[] buffer;

	/**
	 * The 16-byte result, filled by finish.
	 */
	private byte[] body;

	/**
	 * A single shared instance is created at class load. Every caller of getInstance gets the same
	 * buffers, and each digest call overwrites them.
	 */
	private static Md5Digest digest;

	private Md5Digest() {
		state = new long[4];
		count = new long[2];
		buffer = new byte[64];
		body = new byte[16];
		
		// The arrays must exist before reset writes into them.
		reset();
	}

	/**
	 * 复位实例中存储的各个状态值，以便进行Digest计算的初始化. 
	 */
	private void reset() {
		count[0] = count[1] = 0L;
		state[0] = 0x67452301L;
		state[1] = 0xefcdab89L;
		state[2] = 0x98badcfeL;
		state[3] = 0x10325476L;
	}

	private long funcF(long l, long l1, long l2) {
		return l & l1 | ~l & l2;
	}

	private long funcG(long l, long l1, long l2) {
		return l & l2 | l1 & ~l2;
	}

	private long funcH(long l, long l1, long l2) {
		return l ^ l1 ^ l2;
	}

	private long funcI(long l, long l1, long l2) {
		return l1 ^ (l | ~l2);
	}

	/**
	 * One MD5 step adds the mixing function, message word l4 and constant l6 to l, rotates left by
	 * l5 within 32 bits, then adds l1. l5 must be 1..31 for the 32 - l5 shift to act as a
	 * rotation.
	 */
	private long transformF(long l, long l1, long l2, long l3, long l4,
			long l5, long l6) {
		l += funcF(l1, l2, l3) + l4 + l6;
		return ((int) l << (int) l5 | (int) l >>> (int) (32L - l5)) + l1;
	}

	private long transformG(long l, long l1, long l2, long l3, long l4,
			long l5, long l6) {
		l += funcG(l1, l2, l3) + l4 + l6;
		return ((int) l << (int) l5 | (int) l >>> (int) (32L - l5)) + l1;
	}

	private long transformH(long l, long l1, long l2, long l3, long l4,
			long l5, long l6) {
		l += funcH(l1, l2, l3) + l4 + l6;
		return ((int) l << (int) l5 | (int) l >>> (int) (32L - l5)) + l1;
	}

	private long transformI(long l, long l1, long l2, long l3, long l4,
			long l5, long l6) {
		l += funcI(l1, l2, l3) + l4 + l6;
		return ((int) l << (int) l5 | (int) l >>> (int) (32L - l5)) + l1;
	}

	public static Md5Digest getInstance() {
		return digest;
	}

	/**
	 * 向摘要中追加数据. 
	 * 
	 * @param p_data
	 * @param i
	 */
	private void update(byte p_data[], int i) {
		// Appends i bytes. Example with an empty buffer and i = 130: bytes 0..63 fill the buffer
		// and are transformed, bytes 64..127 are transformed from a copy, and the last 2 bytes
		// stay buffered at offset 0.
		int j = 0;
		byte data[] = new byte[64];
		
		// Counts the bytes already buffered, read from the bit count before it grows.
		int k = (int) (count[0] >>> 3) & 0x3f;
		
		if ((count[0] += i << 3) < i << 3) {
			count[1]++; 
		}
		count[1] += (long) (i >>> 29);
		int l = 64 - k;
		if (i >= l) {
			copyBytes(buffer, p_data, k, 0, l);
			transform(buffer);
			// Runs while at least 64 unread bytes remain from offset l.
			for (; l + 63 < i; l += 64) {
				copyBytes(data, p_data, 0, l, 64);
				transform(data);
			}
			k = 0;
			j = l;
		}
		
		copyBytes(buffer, p_data, k, j, i - j);
	}

	/**
	 * 将源字节数组中的值拷贝到目标字节数组中，起始位置需要指定 . 
	 * 
	 * @param dest
	 * @param src
	 * @param start_offset_dest
	 * @param start_offset_src
	 * @param count
	 */
	private void copyBytes(byte dest[], byte src[], int start_offset_dest, int start_offset_src,
			int count) {
		for (int k = 0; k < count; k++) {
			dest[start_offset_dest + k] = src[start_offset_src + k];
		}
	}

	/**
	 * Maps a signed byte to 0..255, so -1 becomes 255.
	 */
	public long toUnsigned(byte byte0) {
		return byte0 >= 0 ? byte0 : 256 + byte0;
	}

	/**
	 * Writes len bytes from len/4 words, least significant byte first. len must be a multiple of
	 * 4.
	 */
	private void encode(byte buf[], long al[], int len) {
		int k = 0;
		for (int j = 0; j < len; j += 4) {
			buf[j] = (byte) (al[k] & 0xffL);
			buf[j + 1] = (byte) (al[k] >>> 8 & 0xffL);
			buf[j + 2] = (byte) (al[k] >>> 16 & 0xffL);
			buf[j + 3] = (byte) (al[k] >>> 24 & 0xffL);
			k++;
		}

	}

	/**
	 * Inverse of encode: each group of 4 little-endian bytes becomes one unsigned 32-bit value.
	 */
	private void decode(long al[], byte buf[], int len) {
		int j = 0;
		for (int k = 0; k < len; k += 4) {
			al[j] = toUnsigned(buf[k]) | toUnsigned(buf[k + 1]) << 8
					| toUnsigned(buf[k + 2]) << 16 | toUnsigned(buf[k + 3])
					<< 24;
			j++;
		}

	}

	/**
	 * Pads so that the data plus 8 length bytes fills whole 64-byte blocks, then stores the state
	 * as bytes.
	 */
	private void finish() {
		byte abyte0[] = new byte[8];
		// The length is captured before padding because the padding updates below also add to
		// count.
		encode(abyte0, count, 8);
		
		int j = (int) (count[0] >>> 3) & 0x3f;
		
		// Example: 3 buffered bytes need 53 padding bytes (3 + 53 + 8 = 64), while 60 buffered
		// bytes need 60 (60 + 60 + 8 = 128).
		int k = j >= 56 ? 120 - j : 56 - j;
		
		update(PADDING, k);
		update(abyte0, 8);
		encode(body, state, 16);
	}

	/**
	 * Processes one 64-byte block in four rounds of 16 steps over its 16 little-endian words, then
	 * adds the result into state.
	 */
	private void transform(byte buf[]) {
		long l = state[0];
		long l1 = state[1];
		long l2 = state[2];
		long l3 = state[3];
		long al[] = new long[16];
		decode(al, buf, 64);
		l = transformF(l, l1, l2, l3, al[0], 7L, 0xd76aa478L);
		l3 = transformF(l3, l, l1, l2, al[1], 12L, 0xe8c7b756L);
		l2 = transformF(l2, l3, l, l1, al[2], 17L, 0x242070dbL);
		l1 = transformF(l1, l2, l3, l, al[3], 22L, 0xc1bdceeeL);
		l = transformF(l, l1, l2, l3, al[4], 7L, 0xf57c0fafL);
		l3 = transformF(l3, l, l1, l2, al[5], 12L, 0x4787c62aL);
		l2 = transformF(l2, l3, l, l1, al[6], 17L, 0xa8304613L);
		l1 = transformF(l1, l2, l3, l, al[7], 22L, 0xfd469501L);
		l = transformF(l, l1, l2, l3, al[8], 7L, 0x698098d8L);
		l3 = transformF(l3, l, l1, l2, al[9], 12L, 0x8b44f7afL);
		l2 = transformF(l2, l3, l, l1, al[10], 17L, 0xffff5bb1L);
		l1 = transformF(l1, l2, l3, l, al[11], 22L, 0x895cd7beL);
		l = transformF(l, l1, l2, l3, al[12], 7L, 0x6b901122L);
		l3 = transformF(l3, l, l1, l2, al[13], 12L, 0xfd987193L);
		l2 = transformF(l2, l3, l, l1, al[14], 17L, 0xa679438eL);
		l1 = transformF(l1, l2, l3, l, al[15], 22L, 0x49b40821L);
		l = transformG(l, l1, l2, l3, al[1], 5L, 0xf61e2562L);
		l3 = transformG(l3, l, l1, l2, al[6], 9L, 0xc040b340L);
		l2 = transformG(l2, l3, l, l1, al[11], 14L, 0x265e5a51L);
		l1 = transformG(l1, l2, l3, l, al[0], 20L, 0xe9b6c7aaL);
		l = transformG(l, l1, l2, l3, al[5], 5L, 0xd62f105dL);
		l3 = transformG(l3, l, l1, l2, al[10], 9L, 0x2441453L);
		l2 = transformG(l2, l3, l, l1, al[15], 14L, 0xd8a1e681L);
		l1 = transformG(l1, l2, l3, l, al[4], 20L, 0xe7d3fbc8L);
		l = transformG(l, l1, l2, l3, al[9], 5L, 0x21e1cde6L);
		l3 = transformG(l3, l, l1, l2, al[14], 9L, 0xc33707d6L);
		l2 = transformG(l2, l3, l, l1, al[3], 14L, 0xf4d50d87L);
		l1 = transformG(l1, l2, l3, l, al[8], 20L, 0x455a14edL);
		l = transformG(l, l1, l2, l3, al[13], 5L, 0xa9e3e905L);
		l3 = transformG(l3, l, l1, l2, al[2], 9L, 0xfcefa3f8L);
		l2 = transformG(l2, l3, l, l1, al[7], 14L, 0x676f02d9L);
		l1 = transformG(l1, l2, l3, l, al[12], 20L, 0x8d2a4c8aL);
		l = transformH(l, l1, l2, l3, al[5], 4L, 0xfffa3942L);
		l3 = transformH(l3, l, l1, l2, al[8], 11L, 0x8771f681L);
		l2 = transformH(l2, l3, l, l1, al[11], 16L, 0x6d9d6122L);
		l1 = transformH(l1, l2, l3, l, al[14], 23L, 0xfde5380cL);
		l = transformH(l, l1, l2, l3, al[1], 4L, 0xa4beea44L);
		l3 = transformH(l3, l, l1, l2, al[4], 11L, 0x4bdecfa9L);
		l2 = transformH(l2, l3, l, l1, al[7], 16L, 0xf6bb4b60L);
		l1 = transformH(l1, l2, l3, l, al[10], 23L, 0xbebfbc70L);
		l = transformH(l, l1, l2, l3, al[13], 4L, 0x289b7ec6L);
		l3 = transformH(l3, l, l1, l2, al[0], 11L, 0xeaa127faL);
		l2 = transformH(l2, l3, l, l1, al[3], 16L, 0xd4ef3085L);
		l1 = transformH(l1, l2, l3, l, al[6], 23L, 0x4881d05L);
		l = transformH(l, l1, l2, l3, al[9], 4L, 0xd9d4d039L);
		l3 = transformH(l3, l, l1, l2, al[12], 11L, 0xe6db99e5L);
		l2 = transformH(l2, l3, l, l1, al[15], 16L, 0x1fa27cf8L);
		l1 = transformH(l1, l2, l3, l, al[2], 23L, 0xc4ac5665L);
		l = transformI(l, l1, l2, l3, al[0], 6L, 0xf4292244L);
		l3 = transformI(l3, l, l1, l2, al[7], 10L, 0x432aff97L);
		l2 = transformI(l2, l3, l, l1, al[14], 15L, 0xab9423a7L);
		l1 = transformI(l1, l2, l3, l, al[5], 21L, 0xfc93a039L);
		l = transformI(l, l1, l2, l3, al[12], 6L, 0x655b59c3L);
		l3 = transformI(l3, l, l1, l2, al[3], 10L, 0x8f0ccc92L);
		l2 = transformI(l2, l3, l, l1, al[10], 15L, 0xffeff47dL);
		l1 = transformI(l1, l2, l3, l, al[1], 21L, 0x85845dd1L);
		l = transformI(l, l1, l2, l3, al[8], 6L, 0x6fa87e4fL);
		l3 = transformI(l3, l, l1, l2, al[15], 10L, 0xfe2ce6e0L);
		l2 = transformI(l2, l3, l, l1, al[6], 15L, 0xa3014314L);
		l1 = transformI(l1, l2, l3, l, al[13], 21L, 0x4e0811a1L);
		l = transformI(l, l1, l2, l3, al[4], 6L, 0xf7537e82L);
		l3 = transformI(l3, l, l1, l2, al[11], 10L, 0xbd3af235L);
		l2 = transformI(l2, l3, l, l1, al[2], 15L, 0x2ad7d2bbL);
		l1 = transformI(l1, l2, l3, l, al[9], 21L, 0xeb86d391L);
		state[0] += l;
		state[1] += l1;
		state[2] += l2;
		state[3] += l3;
	}

	/**
	 * 计算数据的MD5摘要, 返回十六进制字符串. 
	 * 
	 * @param p_data
	 * @return
	 */
	public String digest(byte[] p_data) {

		// Each call starts from scratch, so earlier input never affects the result. Empty input
		// still yields a full digest, and a null array throws. The result is 32 lowercase hex
		// characters.
		reset(); // 复位各个值
		
		update(p_data, p_data.length);// 对源数据进行摘要
		
		finish();

		StringBuffer localStringBuffer = new StringBuffer();
		for (int n = 0; n < 16; n++) {
			localStringBuffer.append(toHex(body[n]));
		}
		return localStringBuffer.toString();
	}

	/**
	 * 返回指定字节数值的十六进制表达形式。 
	 * 
	 * @param paramByte
	 * @return 
	 */
	public String toHex(byte paramByte) {
		char[] arrayOfChar1 = { '0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		char[] arrayOfChar2 = new char[2];
		
		// Emits the high nibble first. The mask removes sign extension, so (byte) 0xA5 gives "a5".
		int i = paramByte >>> 4 & 0xF;
		int j = 0;
		arrayOfChar2[(j++)] = arrayOfChar1[i];
		
		i = paramByte & 0xF;
		arrayOfChar2[j] = arrayOfChar1[i];
		return new String(arrayOfChar2);
	}

	static {
		digest = new Md5Digest();
	}

}
