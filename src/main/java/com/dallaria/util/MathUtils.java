package com.dallaria.util;

public class MathUtils {

	/** True when exactly one bit is set (a single channel in a channel mask). */
	public static boolean checkPowerOfTwo(int v) {
		return v > 0 && (v & (v - 1)) == 0;
	}
}
