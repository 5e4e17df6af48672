/*
 * Parses a fixed 24-byte frame header into a value object and exposes the decoded fields through
 * getters. getITXHeader is the only code that fills the parsed fields. It reads single bytes at
 * offsets 0 to 3 and 8 to 11, and four-byte groups at offsets 4, 12, 16 and 20, keeping both the
 * raw arrays and their ByteUtils.toLInt values. The resolution byte is also mapped to a pixel
 * width and height. The MAC string and the sequence number are not in the parsed bytes; callers
 * set and advance them afterwards.
 */
package com.dallaria.util.icodecHeader;

import com.dallaria.util.ByteUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ITXCodecHeader {

	final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * getITXHeader does not fill this; it stays null until setMac is called.
	 */
	private String mac = null;
	private byte channelId;
	private byte codecType;
	private byte flags;
	private byte version;
	/**
	 * Raw header bytes 4 to 7; frameSize holds the same bytes as converted by ByteUtils.toLInt.
	 */
	private byte[] frame_Size = new byte[4];
	private int frameSize;
	private byte frameType;
	private long subSec;
	private int resolution;
	/**
	 * Width and height stay 0 when the resolution code has no case in getITXHeader's switch.
	 */
	private int width;
	private int height;
	private byte frameRate;
	private byte[] time_Stamp = new byte[4];
	private long timeStamp;
	/**
	 * gt_buffer/gtBuffer and reserved/reser are pairs of raw bytes and the value converted from
	 * them.
	 */
	private byte[] gt_buffer = new byte[4];
	private long gtBuffer;
	private byte[] reserved = new byte[4];
	private long reser;
	private byte rec_reason;

	/**
	 * Kept by the caller; parsing never sets it, so a freshly parsed header starts at 0.
	 */
	private int sequenceNum;

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public byte getRec_reason() {
		return rec_reason;
	}

	public int getSequenceNum() {
		return sequenceNum;
	}

	public void setSequenceNum(int sequenceNum) {
		this.sequenceNum = sequenceNum;
	}

	/**
	 * A plain increment with no wrap handling; after Integer.MAX_VALUE it becomes
	 * Integer.MIN_VALUE.
	 */
	public void increaseSequenceNum() {
		this.sequenceNum++;
	}

	/**
	 * Number of bytes getITXHeader reads, offsets 0 through 23.
	 */
	public static final int LENGTH = 24;

	/**
	 * Several of these share a value (0x00, 0x01 and 0x02 each appear twice), so a codecType byte
	 * alone cannot tell the two names of a pair apart.
	 */
	public static final int NF_CODEC_TYPE_ICODEC = 0x00;
	public static final int NF_CODEC_TYPE_URAW = 0x00;
	public static final int NF_CODEC_TYPE_H264 = 0x01;
	public static final int NF_CODEC_TYPE_ARAW = 0x01;
	public static final int NF_CODEC_TYPE_H264K = 0x02;
	public static final int NF_CODEC_TYPE_G723 = 0x02;
	public static final int NF_CODEC_TYPE_JPEG = 0x03;

	public static final int NF_FRAME_TYPE_P = 0x00;
	public static final int NF_FRAME_TYPE_I = 0x01;
	public static final int NF_FRAME_TYPE_NULL = 0x02;
	public static final int NF_FRAME_TYPE_START = 0x03;
	public static final int NF_FRAME_TYPE_END = 0x04;
	public static final int NF_FRAME_TYPE_RI = 0x05;
	public static final int NF_FRAME_TYPE_AUDIO = 0x0a;
	public static final int NF_FRAME_TYPE_ENDDATA = 0x08;
	public static final int NF_FRAME_TYPE_STARTDATA = 0x09;
	public static final int NF_FRAME_TYPE_OVERLAP = 0x0e;

	/**
	 * Codes found in header byte 10. Among the CIF-style codes, the low nibble gives the step 1, 2
	 * or 4; 0x10 marks the PAL codes, 0x40 the 960H codes and 0x80 the 4CIFP codes. The parser
	 * gives each 4CIFP code the same size as its 4CIF counterpart.
	 */
	public static final int NF_RES_NTSC_NONE = 0x00;
	public static final int NF_RES_NTSC_CIF = 0x01;
	public static final int NF_RES_NTSC_2CIF = 0x02;
	public static final int NF_RES_NTSC_4CIF = 0x04;
	public static final int NF_RES_NTSC_4CIFP = 0x84;
	public static final int NF_RES_PAL_CIF = 0x11;
	public static final int NF_RES_PAL_2CIF = 0x12;
	public static final int NF_RES_PAL_4CIF = 0x14;
	public static final int NF_RES_PAL_4CIFP = 0x94;
	public static final int NF_RES_960H_NTSC_CIF = 0x41;
	public static final int NF_RES_960H_NTSC_2CIF = 0x42;
	public static final int NF_RES_960H_NTSC_4CIF = 0x44;
	public static final int NF_RES_960H_NTSC_4CIFP = 0xC4;
	public static final int NF_RES_960H_PAL_CIF = 0x51;
	public static final int NF_RES_960H_PAL_2CIF = 0x52;
	public static final int NF_RES_960H_PAL_4CIF = 0x54;
	public static final int NF_RES_960H_PAL_4CIFP = 0xD4;

	/**
	 * Codes that name a pixel size directly. NF_RES_640x360I, NF_RES_1280x720I and
	 * NF_RES_1920x1980I have no case in getITXHeader, so headers carrying them leave width and
	 * height at 0.
	 */
	public static final int NF_RES_640x480 = 0x85;
	public static final int NF_RES_720x480 = 0x86;
	public static final int NF_RES_720x576 = 0x87;
	public static final int NF_RES_800x600 = 0x88;
	public static final int NF_RES_1024x768 = 0x89;
	public static final int NF_RES_1280x1024 = 0x8a;
	public static final int NF_RES_1600x1200 = 0x8b;
	public static final int NF_RES_1280x720 = 0x8c;
	public static final int NF_RES_1920x1080 = 0x8d;
	public static final int NF_RES_640x352 = 0x8e;
	public static final int NF_RES_640x360 = 0x8f;
	public static final int NF_RES_640x360I = 0x90;
	public static final int NF_RES_1280x720I = 0x92;
	public static final int NF_RES_1920x1980I = 0x93;
	public static final int NF_RES_640x400 = 0xa0;
	public static final int NF_RES_800x450 = 0xa1;
	public static final int NF_RES_1440x900 = 0xa2;
	public static final int NF_RES_320x180 = 0xa3;
	public static final int NF_RES_2304x1296 = 0xa4;
	public static final int NF_RES_2048x1536 = 0xa5;
	public static final int NF_RES_2560x1440 = 0xa6;
	public static final int NF_RES_2688x1512 = 0xa7;
	public static final int NF_RES_2560x1600 = 0xa8;
	public static final int NF_RES_2560X1920 = 0xa9;
	public static final int NF_RES_2592x1920 = 0xaa;
	public static final int NF_RES_2592x1944 = 0xab;
	public static final int NF_RES_2992x1680 = 0xac;
	public static final int NF_RES_3840x2160 = 0xe2;
	public static final int NF_RES_2592x1520 = 0xe3;
	public static final int NF_RES_1920x1536 = 0xe5;

	public byte getChannelId() {
		return channelId;
	}

	public byte getCodecType() {
		return codecType;
	}

	public byte getFlags() {
		return flags;
	}

	public byte getVersion() {
		return version;
	}

	/**
	 * Returns the array held by this header rather than a copy, so writes through it change the
	 * stored bytes; getTime_Stamp and getGt_buffer behave the same way.
	 */
	public byte[] getFrame_Size() {
		return frame_Size;
	}

	public int getFrameSize() {
		return frameSize;
	}

	public byte getFrameType() {
		return frameType;
	}

	public long getSubSec() {
		return subSec;
	}

	public int getResolution() {
		return resolution;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public byte getFrameRate() {
		return frameRate;
	}

	public byte[] getTime_Stamp() {
		return time_Stamp;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public byte[] getGt_buffer() {
		return gt_buffer;
	}

	/**
	 * Returns the converted long; the raw reserved bytes have no getter.
	 */
	public long getReserved() {
		return reser;
	}

	/**
	 * Only the long is replaced; getGt_buffer still returns the bytes taken from parsing, and
	 * setReser works the same way for reser.
	 */
	public void setGtBuffer(long gtBuffer) {
		this.gtBuffer = gtBuffer;
	}

	public void setReser(long reser) {
		this.reser = reser;
	}

	/**
	 * Builds a multi-line text dump of the parsed fields; mac, rec_reason and sequenceNum are not
	 * included.
	 */
	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();
		sb.append("=============VFrame Header===============================\n");
		sb.append("chanel Id :" + channelId + "\n");
		sb
				.append("codec type :"
						+ ((codecType == NF_CODEC_TYPE_ICODEC) ? "iCODEC-" + codecType : "NONE" + codecType)
						+ "\n");
		sb.append("flags :" + ((codecType == NF_CODEC_TYPE_H264) ? "do not Show" : "start of recblock") + "\n");
		sb.append("header version : " + version + "\n");
		sb.append("frame size : " + frameSize + "\n");
		sb.append("fram type : " + ((frameType == NF_FRAME_TYPE_P) ? "P-frame" : "I-frame") + "\n");
		sb.append("subsec : " + subSec + "\n");
		sb.append("resolution : " + resolution + " width : " + width + " height : " + height + "\n");
		sb.append("frame rate : " + frameRate + "\n");
		sb.append("timestame : " + timeStamp + "\n");
		sb.append("gst_buffer : " + gtBuffer + "\n");
		// Only the low 8 bits of reser are shown, cast to a signed byte, so a low byte of 0xFF
		// prints as -1.
		sb.append("reserved : " + (byte) (reser & 0x000000ff) + "\n");
		sb.append("===========================================================\n");
		return sb.toString();
	}

	/**
	 * toString runs before logger.debug is entered, so the text is built even when debug logging
	 * is off.
	 */
	public void printHeader() {
		logger.debug(toString());
	}

	/**
	 * Expects option to hold at least LENGTH (24) bytes from index 0; a shorter array makes a byte
	 * read or System.arraycopy throw ArrayIndexOutOfBoundsException. Each call returns a new
	 * header whose mac and sequenceNum keep their defaults.
	 */
	public static ITXCodecHeader getITXHeader(byte[] option) {
		byte[] byte4 = new byte[4];
		ITXCodecHeader icodec = new ITXCodecHeader();

		icodec.channelId = option[0];
		icodec.codecType = option[1];
		// Byte 2 packs two fields: the low 2 bits go to flags and the upper 6 bits to rec_reason,
		// kept in place rather than shifted down. For example, 0x2D gives flags 0x01 and
		// rec_reason 0x2C.
		icodec.flags = (byte) (option[2] & 0x03);
		icodec.rec_reason = (byte) (option[2] & 0xFC);
		icodec.version = option[3];

		// Copying bytes 4 to 7 into a new array gives the header its own bytes, apart from option.
		System.arraycopy(option, 4, byte4, 0, byte4.length);
		icodec.frame_Size = byte4;
		icodec.frameSize = ByteUtils.toLInt(byte4, 0);

		icodec.frameType = option[8];
		// Masking with 0xff reads bytes 9 and 10 as unsigned values from 0 to 255; without it,
		// codes such as 0x84 would turn negative.
		icodec.subSec = option[9] & 0xff;
		icodec.resolution = option[10] & 0xff;
		// Maps the code to a pixel size; for example, 0x54 (NF_RES_960H_PAL_4CIF) gives 960 by
		// 576. Any code without a case, NF_RES_NTSC_NONE included, reaches default and leaves
		// width and height at 0.
		switch (ByteUtils.unsignedByte(option[10])) {
		case NF_RES_NTSC_CIF:
			icodec.width = 352;
			icodec.height = 240;
			break;
		case NF_RES_NTSC_2CIF:
			icodec.width = 704;
			icodec.height = 240;
			break;
		case NF_RES_NTSC_4CIF:
			icodec.width = 704;
			icodec.height = 480;
			break;
		case NF_RES_NTSC_4CIFP:
			icodec.width = 704;
			icodec.height = 480;
			break;
		case NF_RES_PAL_CIF:
			icodec.width = 352;
			icodec.height = 288;
			break;
		case NF_RES_PAL_2CIF:
			icodec.width = 704;
			icodec.height = 288;
			break;
		case NF_RES_PAL_4CIF:
			icodec.width = 704;
			icodec.height = 576;
			break;
		case NF_RES_PAL_4CIFP:
			icodec.width = 704;
			icodec.height = 576;
			break;
		case NF_RES_640x480:
			icodec.width = 640;
			icodec.height = 480;
			break;
		case NF_RES_720x480:
			icodec.width = 720;
			icodec.height = 480;
			break;
		case NF_RES_720x576:
			icodec.width = 720;
			icodec.height = 576;
			break;
		case NF_RES_800x600:
			icodec.width = 800;
			icodec.height = 600;
			break;
		case NF_RES_1024x768:
			icodec.width = 1024;
			icodec.height = 768;
			break;
		case NF_RES_1280x1024:
			icodec.width = 1280;
			icodec.height = 1024;
			break;
		case NF_RES_1600x1200:
			icodec.width = 1600;
			icodec.height = 1200;
			break;
		case NF_RES_1280x720:
			icodec.width = 1280;
			icodec.height = 720;
			break;
		case NF_RES_1920x1080:
			icodec.width = 1920;
			icodec.height = 1080;
			break;
		case NF_RES_640x352:
			icodec.width = 640;
			icodec.height = 352;
			break;
		case NF_RES_640x360:
			icodec.width = 640;
			icodec.height = 360;
			break;
		case NF_RES_640x400:
			icodec.width = 640;
			icodec.height = 400;
			break;
		case NF_RES_800x450:
			icodec.width = 800;
			icodec.height = 450;
			break;
		case NF_RES_1440x900:
			icodec.width = 1440;
			icodec.height = 900;
			break;
		case NF_RES_320x180:
			icodec.width = 320;
			icodec.height = 180;
			break;
		case NF_RES_2304x1296:
			icodec.width = 2304;
			icodec.height = 1296;
			break;
		case NF_RES_2048x1536:
			icodec.width = 2048;
			icodec.height = 1536;
			break;
		case NF_RES_2560x1440:
			icodec.width = 2560;
			icodec.height = 1440;
			break;
		case NF_RES_2688x1512:
			icodec.width = 2688;
			icodec.height = 1512;
			break;
		case NF_RES_2560x1600:
			icodec.width = 2560;
			icodec.height = 1600;
			break;
		case NF_RES_2560X1920:
			icodec.width = 2560;
			icodec.height = 1920;
			break;
		case NF_RES_2592x1920:
			icodec.width = 2592;
			icodec.height = 1920;
			break;
		case NF_RES_2592x1944:
			icodec.width = 2592;
			icodec.height = 1944;
			break;
		case NF_RES_2992x1680:
			icodec.width = 2992;
			icodec.height = 1680;
			break;
		case NF_RES_3840x2160:
			icodec.width = 3840;
			icodec.height = 2160;
			break;
		case NF_RES_2592x1520:
			icodec.width = 2592;
			icodec.height = 1520;
			break;
		case NF_RES_1920x1536:
			icodec.width = 1920;
			icodec.height = 1536;
			break;
		case NF_RES_960H_NTSC_CIF:
			icodec.width = 480;
			icodec.height = 240;
			break;
		case NF_RES_960H_NTSC_2CIF:
			icodec.width = 960;
			icodec.height = 240;
			break;
		case NF_RES_960H_NTSC_4CIF:
			icodec.width = 960;
			icodec.height = 480;
			break;
		case NF_RES_960H_NTSC_4CIFP:
			icodec.width = 960;
			icodec.height = 480;
			break;
		case NF_RES_960H_PAL_CIF:
			icodec.width = 480;
			icodec.height = 288;
			break;
		case NF_RES_960H_PAL_2CIF:
			icodec.width = 960;
			icodec.height = 288;
			break;
		case NF_RES_960H_PAL_4CIF:
			icodec.width = 960;
			icodec.height = 576;
			break;
		case NF_RES_960H_PAL_4CIFP:
			icodec.width = 960;
			icodec.height = 576;
			break;
		default:
			break;
		}
		// The frame rate is stored as a signed byte, unlike subSec and resolution.
		icodec.frameRate = option[11];

		// Each four-byte group needs a fresh array, because the previous one now belongs to the
		// header; reusing it would overwrite frame_Size.
		byte4 = new byte[4];
		System.arraycopy(option, 12, byte4, 0, byte4.length);
		icodec.time_Stamp = byte4;
		icodec.timeStamp = ByteUtils.toLInt(byte4, 0);

		byte4 = new byte[4];
		System.arraycopy(option, 16, byte4, 0, byte4.length);
		icodec.gt_buffer = byte4;
		icodec.gtBuffer = ByteUtils.toLInt(byte4, 0);

		// Offsets 20 to 23 are the last bytes read, which is why LENGTH is 24.
		byte4 = new byte[4];
		System.arraycopy(option, 20, byte4, 0, byte4.length);
		icodec.reserved = byte4;
		icodec.reser = ByteUtils.toLInt(byte4, 0);

		return icodec;
	}

}
