/*
 * Decrypts frames in place with SEED, using a 16-byte user key built from the password, the user
 * name and the MAC address bytes. The constructor builds that key through makePbKey and then
 * caches the 32-int round key through getRoundKey. decrypt then replaces each whole 16-byte block
 * of a frame with its decrypted form, using one scratch block held by the instance.
 */
package com.dallaria.util;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SEED 128 type encryption class<br>
 */
public class ITX_SEED {

	final Logger logger = LoggerFactory.getLogger(this.getClass());
	private static final boolean DEBUG = false;

	private String keyStr;
	private byte[] macaddr;
	private byte[] pbUserKey;
	private int[] pdwRoundKey;
	private byte[] decryptData;

	/**
	 * When macaddr is null, no user key or round key is derived, and pdwRoundKey stays null until
	 * getRoundKey is called.
	 */
	public ITX_SEED(String usr, String pw, String macaddr) throws IllegalArgumentException {

		this.macaddr = new byte[] {
				0, (byte) 0x11, (byte) 0x60, 0, (byte) 0x73
		};
		this.pbUserKey = new byte[16];
		this.pdwRoundKey = null;
		this.decryptData = new byte[16];
		if (macaddr != null) {
			this.macaddr = ByteUtils.toBytes(macaddr.trim(), 16);
			makePbKey(usr, pw, this.macaddr);
			getRoundKey();
		}
	}

	private void debug(String fmt, Object... obs) {
		if (DEBUG) {
			logger.debug(fmt, obs);
		}
	}

	/**
	 * Key bytes are pw followed by usr; if together they have at least 16 characters, the first 16
	 * are used, otherwise the MAC bytes fill the rest. With a 5-character pw+usr and a 16-byte
	 * MAC, len is 11 and the key is full; with a 6-byte MAC, len is 6 and bytes 11 to 15 stay 0.
	 */
	private void makePbKey(String usr, String pw, byte[] macaddr) {
		String tmpStr = pw + usr;
		if (tmpStr.length() >= 16) {
			keyStr = tmpStr;
			pbUserKey = keyStr.substring(0, 16).getBytes();
		} else {
			// pad the password/user string with the MAC address bytes up to 16 bytes
			int len;
			if (tmpStr.length() + macaddr.length > 16) {
				len = 16 - tmpStr.length();
			} else {
				len = macaddr.length;
			}

			System.arraycopy(tmpStr.getBytes(), 0, pbUserKey, 0, tmpStr.length());
			System.arraycopy(macaddr, 0, pbUserKey, tmpStr.length(), len);
		}

		logger.info("SEED USER KEY created");
	}

	/**
	 * Built on the first call only; later calls return the same cached array.
	 */
	public int[] getRoundKey() {
		if (pdwRoundKey == null) {
			pdwRoundKey = new int[32];
			SEED_KISA.SeedRoundKey(pdwRoundKey, pbUserKey);
		}

		return pdwRoundKey;
	}

	public static final int ENC_TYPE_CAM_H264 = 0x01;
	public static final int ENC_TYPE_CAM_H264_SPS = 0x02;
	public static final int ENC_TYPE_CAM_H264_PPS = 0x04;
	public static final int ENC_TYPE_CAM_JPEG = 0x08;
	public static final int ENC_TYPE_CAM_AUDIO = 0x10;

	public static final int ENC_TYPE_DVR_H264 = 0x100;
	public static final int ENC_TYPE_DVR_JPEG = 0x200;
	public static final int ENC_TYPE_DVR_AUDIO = 0x400;

	/**
	 * Works in place and returns frame itself; when len is under 16, nothing changes. If frame
	 * ends before offset+len, len shrinks to the whole blocks that fit: length 100, offset 10, len
	 * 96 gives 90 usable bytes, so len becomes 80, five blocks. Bytes after the last whole block
	 * are left as they are. pdwRoundKey is read directly, so the round key must already exist.
	 */
	public byte[] decrypt(byte[] frame, int offset, int len, int type) throws UnableDecryptSeedException {
		int neededFrameLen = len + offset;

		if (len >= 16) {
			// truncate to whole 16-byte blocks that fit in the frame
			if (frame.length < neededFrameLen) {
				int real_length = frame.length - offset;
				len = (real_length / 16) * 16;
			}

			ByteBuffer buf = ByteBuffer.wrap(frame, offset, len);
			byte[] src = new byte[16];

			int nDecrypt = len / 16;

			for (int n = 0; n < nDecrypt; n++) {
				buf.get(src);
				// decryptData is scratch space shared by every call on this instance, so one
				// instance should not decrypt two frames at the same time.
				SEED_KISA.SeedDecrypt(src, pdwRoundKey, decryptData);
				for (int i = 0; i < 16; i++) {
					frame[n * 16 + i + offset] = decryptData[i];
				}
			}
		}
		return frame;
	}

	public byte[] decrypt(byte[] frame, int len, int type) throws UnableDecryptSeedException {
		return this.decrypt(frame, 0, len, type);
	}

	public class UnableDecryptSeedException extends Exception {
		private static final long serialVersionUID = 1350446364719164087L;
	}
}
