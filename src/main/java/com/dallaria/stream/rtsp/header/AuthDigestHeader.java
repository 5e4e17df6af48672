package com.dallaria.stream.rtsp.header;

/**
 * The Authorization header carrying a Digest answer built by DigestAuthentication.
 */
public class AuthDigestHeader extends Header {
	public static final String NAME = "Authorization";

	public AuthDigestHeader(String digestResponse) {
		super(NAME, digestResponse);
	}
}
