package com.dallaria.util;

/**
 * Byte array conversions for the RTP/RTSP code: big-endian unless the name says L (little-endian).
 */
public class ByteUtils {

	/** Big-endian, as many bytes as given (2 bytes read unsigned). */
	public static int toInt(byte[] b) {
		int v = 0;
		for (byte x : b)
			v = (v << 8) | (x & 0xff);
		return v;
	}

	/** Big-endian, as many bytes as given. */
	public static long toLong(byte[] b) {
		long v = 0;
		for (byte x : b)
			v = (v << 8) | (x & 0xff);
		return v;
	}

	public static short toShort(byte[] b) {
		return toShort(b, 0);
	}

	/** Signed big-endian short at offset. */
	public static short toShort(byte[] b, int offset) {
		return (short) (((b[offset] & 0xff) << 8) | (b[offset + 1] & 0xff));
	}

	/** Little-endian int of the 4 bytes at offset. */
	public static int toLInt(byte[] b, int offset) {
		return (b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8) | ((b[offset + 2] & 0xff) << 16)
				| ((b[offset + 3] & 0xff) << 24);
	}

	public static byte[] toBytes(int v) {
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	public static byte[] toBytes(long v) {
		byte[] b = new byte[8];
		for (int i = 7; i >= 0; i--, v >>>= 8)
			b[i] = (byte) v;
		return b;
	}

	/**
	 * Hex digits (radix 16, two per byte) into bytes, keeping leading 00 bytes, so "001160007312"
	 * gives 6 bytes.
	 */
	public static byte[] toBytes(String digits, int radix) {
		if (digits.length() % 2 != 0)
			digits = "0" + digits;
		byte[] b = new byte[digits.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), radix);
		return b;
	}

	public static int unsignedByte(byte b) {
		return b & 0xff;
	}

	public static int getMaxIntValueForNumBits(int bits) {
		return (int) ((1L << bits) - 1);
	}

	public static long getMaxLongValueForNumBits(int bits) {
		return bits >= 64 ? Long.MAX_VALUE : (1L << bits) - 1;
	}

	public static String toHexString(byte b) {
		return String.format("%02x", b & 0xff);
	}

	public static String toHexString(byte[] b) {
		return toHexString(b, 0, b.length);
	}

	public static String toHexString(byte[] b, int offset, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + len && i < b.length; i++)
			sb.append(toHexString(b[i]));
		return sb.toString();
	}
}
