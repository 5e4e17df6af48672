/*
 * Builds the Authorization value that answers a Digest challenge. The URI and credentials are
 * fixed at construction. The setters replace realm and nonce when the server sends a new
 * challenge, and each getResponseHeader call hashes with whatever values are current at that
 * moment.
 */
package com.dallaria.stream.rtsp;

import com.dallaria.stream.rtsp.Request.Method;

import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest answer to a 401: response = MD5(MD5(user:realm:password):nonce:MD5(method:uri)).
 */
public class DigestAuthentication {
	private final URI uri;
	private final String userName;
	private final String password;
	private String realm;
	private String nonce;

	public DigestAuthentication(URI uri, String userName, String password, String realm, String nonce) {
		this.uri = uri;
		this.userName = userName;
		this.password = password;
		this.realm = realm;
		this.nonce = nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	/**
	 * The Authorization value for a request of this method.
	 */
	public String getResponseHeader(Method method) {
		// The Method enum name, for example DESCRIBE, is hashed as the method part. The URI's
		// string form is both hashed and echoed in the header, so the server checks the same text.
		String response = md5(md5(userName + ":" + realm + ":" + password) + ":" + nonce + ":" + md5(method + ":" + uri));
		return "Digest username=\"" + userName + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri
				+ "\", response=\"" + response + "\"";
	}

	private static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1));
			// Signum 1 reads the 16 digest bytes as non-negative. %032x pads the result to 32
			// lower-case hex digits, which keeps leading zero bytes.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
