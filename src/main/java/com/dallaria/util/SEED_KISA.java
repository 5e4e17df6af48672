package com.dallaria.util;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SEED-128 (RFC 4269) block decryption through BouncyCastle's SEEDEngine. The round-key array
 * carries the 16-byte user key (big-endian in its first four ints); the engine makes the rounds.
 */
public class SEED_KISA {

	private static int[] lastRoundKey;
	private static final SEEDEngine engine = new SEEDEngine();

	public static void SeedRoundKey(int[] pdwRoundKey, byte[] pbUserKey) {
		for (int i = 0; i < 4; i++)
			pdwRoundKey[i] = ByteUtils.toInt(new byte[] { pbUserKey[4 * i], pbUserKey[4 * i + 1],
					pbUserKey[4 * i + 2], pbUserKey[4 * i + 3] });
	}

	/** Decrypts one 16-byte block of in into out. */
	public static synchronized void SeedDecrypt(byte[] in, int[] pdwRoundKey, byte[] out) {
		if (pdwRoundKey != lastRoundKey) {
			byte[] key = new byte[16];
			for (int i = 0; i < 4; i++)
				System.arraycopy(ByteUtils.toBytes(pdwRoundKey[i]), 0, key, 4 * i, 4);
			engine.init(false, new KeyParameter(key));
			lastRoundKey = pdwRoundKey;
		}
		engine.processBlock(in, 0, out, 0);
	}
}
