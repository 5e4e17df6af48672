package com.dallaria.util;

/**
 * Base64 for the SDP sprop-parameter-sets values; hands on to java.util.Base64.
 */
public class Base64 {

	/** Decodes the leading Base64 run, so fmtp parameters after it (";...") are left out. */
	public static byte[] decode(String s) {
		return java.util.Base64.getDecoder().decode(s.trim().split("[^A-Za-z0-9+/=]")[0]);
	}
}
