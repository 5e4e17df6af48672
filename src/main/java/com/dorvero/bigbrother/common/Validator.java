package com.dorvero.bigbrother.common;

/**
 * Input checks for values from forms and DVR answers.
 */
public class Validator {

	/** The decimal value, or Integer.MIN_VALUE when s is null or not a number. */
	public static int stringToInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return Integer.MIN_VALUE;
		}
	}

	public static boolean isBlankOrNull(String s) {
		return s == null || s.trim().length() == 0;
	}
}
