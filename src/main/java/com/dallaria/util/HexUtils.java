package com.dallaria.util;

/**
 * Hex dumps of byte arrays for logging.
 */
public class HexUtils {

	public static String toHexString(byte[] b, int len) {
		return toHexString(b, 0, len);
	}

	public static String toHexString(byte[] b, int offset, int len) {
		return ByteUtils.toHexString(b, offset, len);
	}
}
