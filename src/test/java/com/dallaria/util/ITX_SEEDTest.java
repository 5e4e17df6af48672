package com.dallaria.util;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

public class ITX_SEEDTest {

	private static byte[] encrypt(byte[] key, byte[] frame, int offset, int blocks) {
		SEEDEngine e = new SEEDEngine();
		e.init(true, new KeyParameter(key));
		for (int n = 0; n < blocks; n++)
			e.processBlock(frame, offset + 16 * n, frame, offset + 16 * n);
		return frame;
	}

	/** A frame the DVR encrypted with password+user padded by the MAC (leading 00 kept) decrypts in place; the tail stays. */
	@Test
	public void decryptsFrameEncryptedWithUserPasswordMacKey() throws Exception {
		byte[] plain = new byte[4 + 40];
		for (int i = 0; i < plain.length; i++)
			plain[i] = (byte) (i * 7);
		byte[] key = Arrays.copyOf("1234admin".getBytes(), 16);
		System.arraycopy(new byte[] { 0, 0x11, 0x60, 0, 0x73, 0x12 }, 0, key, 9, 6);
		byte[] frame = encrypt(key, plain.clone(), 4, 2);

		new ITX_SEED("admin", "1234", "001160007312").decrypt(frame, 4, 40, ITX_SEED.ENC_TYPE_DVR_H264);
		assertArrayEquals(plain, frame);

		// 16 or more characters: the key is the first 16 of password+user, the MAC is not used
		frame = encrypt("longpassword0123".getBytes(), plain.clone(), 0, 2);
		new ITX_SEED("user", "longpassword0123", "001160007312").decrypt(frame, 32, 0);
		assertArrayEquals(plain, frame);
	}
}
