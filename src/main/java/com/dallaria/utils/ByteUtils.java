package com.dallaria.utils;

/**
 * Byte conversions for the app's stream code (stream, videoview): big-endian unless the name
 * says L (little-endian).
 */
public class ByteUtils {

	/** The low 8 bits, unsigned (a byte code such as a resolution or sub-second). */
	public static int unsignedByte(long b) {
		return (int) (b & 0xff);
	}

	/** Big-endian, 2 or 4 bytes (2 bytes read unsigned). */
	public static int toInt(byte[] b) {
		return com.dallaria.util.ByteUtils.toInt(b);
	}

	/** Big-endian, as many bytes as given. */
	public static long toLong(byte[] b) {
		return com.dallaria.util.ByteUtils.toLong(b);
	}

	/** Little-endian int of the 4 bytes at offset. */
	public static int toLInt(byte[] b, int offset) {
		return (int) toLLong(b, offset);
	}

	/** Little-endian 4 bytes at offset, unsigned, into a long. */
	public static long toLLong(byte[] b, int offset) {
		return (b[offset] & 0xffL) | ((b[offset + 1] & 0xffL) << 8) | ((b[offset + 2] & 0xffL) << 16)
				| ((b[offset + 3] & 0xffL) << 24);
	}

	/** Two lower-case hex digits. */
	public static String toHexString(byte b) {
		return String.format("%02x", b & 0xff);
	}

	/** Hex digits (radix 16, two per byte) into bytes, keeping leading 00 bytes. */
	public static byte[] toBytes(String digits, int radix) {
		return com.dallaria.util.ByteUtils.toBytes(digits, radix);
	}
}
