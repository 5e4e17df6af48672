/*
 * Decodes a fixed 24-byte video frame header into typed fields, either from a byte array by
 * absolute offsets or from a ByteBuffer by relative reads. Both static factories fill a new
 * instance and split byte 2 into a two-bit flag field and a six-bit reason field. Both also map
 * the resolution code at byte 10 to a width and height through a switch. The getters and the two
 * setters then expose the result, and printHeader and toString render the same labelled summary,
 * one to standard output and one as a string.
 */
package com.dallaria.stream;

import com.dallaria.utils.ByteUtils;

import java.nio.ByteBuffer;

public class ITXCodecHeader {
	
	private byte channelId;
	private byte codecType;
	private byte flags;
	/**
	 * Holds byte 2 masked with 0xFC, so the upper six bits stay in place rather than being shifted
	 * down.
	 */
	private byte rec_reason;
	private byte version;
	
	/**
	 * Raw copy of bytes 4 to 7, kept beside the decoded frameSize; only the array parser replaces
	 * it.
	 */
	private byte [] frame_Size = new byte[4];
	private int frameSize;
	
	private byte frameType;
	
	private byte subSec;
	private byte resolution;
	/**
	 * Width and height stay 0 unless the resolution code matches a case in the parser's switch.
	 */
	private int width;
	private int height;
	private byte frameRate;
	
	private byte[] time_Stamp = new byte[4];
	private long timeStamp;
	private byte[] gt_buffer = new byte[4];
	private long gtBuffer;
	private byte[] reserved = new byte[4];
	private long reser;
	
	
	/**
	 * Reads by absolute index and needs at least 24 bytes; a shorter array throws
	 * ArrayIndexOutOfBoundsException at the first read past its end. Bytes beyond index 23 are
	 * ignored, so a header followed by payload can be passed whole.
	 */
	public static ITXCodecHeader getITXHeader(byte[] option){
		
		byte [] temp = new byte[4];
		ITXCodecHeader header = new ITXCodecHeader();
		header.channelId	=	option[0];
		header.codecType	=	option[1];
		// Example: option[2] = 0x07 gives flags 0x03 and rec_reason 0x04.
		header.flags		=	(byte)(option[2] & 0x03);
		header.rec_reason	=	(byte)(option[2] & 0xFC);
		header.version		=	option[3];
		
		System.arraycopy(option, 4, temp, 0, temp.length);
		header.frame_Size	=	temp;
		// ByteUtils.toLInt decodes the same four bytes that were just stored in frame_Size, so the
		// raw and decoded forms agree.
		header.frameSize	=	ByteUtils.toLInt(temp,0);
		
		header.frameType	=	option[8];
		header.subSec		=	option[9];
		
		header.resolution	=   option[10];	
		// Labels from 0x84 up name values above 127, which a raw signed Java byte never holds, so
		// the switch tests ByteUtils.unsignedByte of the code rather than the byte itself. There
		// is no default branch, so an unlisted code leaves width and height at 0.
		switch(ByteUtils.unsignedByte(option[10])){
		case 0x01: //CIF NTSC
			header.width = 352;
			header.height = 240;
			break;
		case 0x02: //2CIF NTSC
			header.width = 704;
			header.height = 240;
			break;
		case 0x04: //4CIF NTSC
			header.width = 704;
			header.height = 480;
			break;
		case 0x11: //CIF PAL
			header.width = 352;
			header.height = 288;
			break;
		case 0x12: //2CIF PAL
			header.width = 704;
			header.height = 288;
			break;
		case 0x14: //4CIF PAL
			header.width = 704;
			header.height = 576;
			break;
		case 0x41: //Half2CIF NTSC
			header.width = 480;
			header.height = 240;
			break;
		case 0x42: //960x240
			header.width = 960;
			header.height = 240;
			break;
		case 0x44: //Half4D1 NTSC
			header.width = 960;
			header.height = 480;
			break;
		case 0x51: //Half2CIF PAL
			header.width = 480;
			header.height = 288;
			break;
		case 0x52: //960x288
			header.width = 960;
			header.height = 288;
			break;
		case 0x54: //Half4D1 PAL
			header.width = 960;
			header.height = 576;
			break;
		case 0x84: //704x480
			header.width = 704;
			header.height = 480;
			break;
		case 0x85: //640x480
			header.width = 640;
			header.height = 480;
			break;
		case 0x86: //720x480
			header.width = 720;
			header.height = 480;
			break;
		case 0x87: //720x576
			header.width = 720;
			header.height = 576;
			break;
		case 0x88: //800x600
			header.width = 800;
			header.height = 600;
			break;
		case 0x89: //1024x768
			header.width = 1024;
			header.height = 768;
			break;
		case 0x8A: //1280x1024
			header.width = 1280;
			header.height = 1024;
			break;
		case 0x8B: //1600x1200
			header.width = 1600;
			header.height = 1200;
			break;
		case 0x8C: //1280x720
			header.width = 1280;
			header.height = 720;
			break;
		case 0x8D: //1920x1080
			header.width = 1920;
			header.height = 1080;
			break;
		case 0x8E: //640x352
			header.width = 640;
			header.height = 352;
			break;
		case 0x8F: //640x360
			header.width = 640;
			header.height = 360;
			break;
		case 0x94: //704x576
			header.width = 704;
			header.height = 576;
			break;
		case 0xA0: //VGA 16:10
			header.width = 640;
			header.height = 400;
			break;
		case 0xA1: //800x450
			header.width = 800;
			header.height = 450;
			break;
		case 0xA2: //1440x900
			header.width = 1440;
			header.height = 900;
			break;
		case 0xA3: //320x180
			header.width = 320;
			header.height = 180;
			break;
		case 0xC4: //960x480
			header.width = 960;
			header.height = 480;
			break;
		case 0xD4: //960x576
			header.width = 960;
			header.height = 576;
			break;
		case 0xE2: //3840x2160
			header.width = 3840;
			header.height = 2160;
			break;
		case 0xE5: //1920x1536
			header.width = 1920;
			header.height = 1536;
			break;
		}

		// The rate is kept as a Java byte, so values above 127 read back negative.
		header.frameRate = option[11];
		
		// Bytes 12-15 hold the timestamp, and bytes 16-19 and 20-23 hold the two trailing fields,
		// each read into a long. Each array field gets its own array.
		temp = new byte[4];
		System.arraycopy(option,12, temp, 0 , temp.length);
		header.time_Stamp = temp;
		header.timeStamp = ByteUtils.toLLong(temp, 0);
		
		temp = new byte[4];
		System.arraycopy(option, 16, temp, 0 ,temp.length);
		header.gt_buffer = temp;
		header.gtBuffer = ByteUtils.toLLong(temp, 0);
		
		temp = new byte[4];
		System.arraycopy(option, 20, temp, 0, temp.length);
		header.reserved = temp;
		header.reser = ByteUtils.toLLong(temp, 0);
	
		return header;
		
	}
	
	/**
	 * Reads relative to the buffer's position and advances it by exactly 24 bytes: eight single
	 * bytes, two ints and a long, with multi-byte values taken in the buffer's current byte order.
	 * If fewer bytes remain, BufferUnderflowException is thrown.
	 */
	public static ITXCodecHeader getITXHeader(ByteBuffer buf){
		
		ITXCodecHeader header = new ITXCodecHeader();
		header.channelId	=	buf.get();
		header.codecType	=	buf.get();
		// Byte 2 is read once into temp so both masks apply to the same value; two get calls would
		// consume two bytes.
		byte temp = buf.get();
		header.flags		=	(byte)(temp & 0x03);
		header.rec_reason	=	(byte)(temp & 0xFC);
		header.version		=	buf.get();
		
		// Unlike the array parser, this parser does not touch frame_Size or the other raw arrays,
		// so their getters return the arrays allocated with the object.
		header.frameSize	=	buf.getInt();
		
		header.frameType	=	buf.get();
		header.subSec		=	buf.get();
		
		header.resolution	=   buf.get();	
		// This table also knows codes the array parser lacks, such as 0xA4 to 0xAC and 0xE3, so
		// for those codes only this parser yields a nonzero size.
		switch(ByteUtils.unsignedByte(header.resolution)){
		case 0x01: //CIF NTSC
			header.width = 352;
			header.height = 240;
			break;
		case 0x02: //2CIF NTSC
			header.width = 704;
			header.height = 240;
			break;
		case 0x04: //4CIF NTSC
			header.width = 704;
			header.height = 480;
			break;
		case 0x11: //CIF PAL
			header.width = 352;
			header.height = 288;
			break;
		case 0x12: //2CIF PAL
			header.width = 704;
			header.height = 288;
			break;
		case 0x14: //4CIF PAL
			header.width = 704;
			header.height = 576;
			break;
		case 0x41: //Half2CIF NTSC
			header.width = 480;
			header.height = 240;
			break;
		case 0x42: //960x240
			header.width = 960;
			header.height = 240;
			break;
		case 0x44: //Half4D1 NTSC
			header.width = 960;
			header.height = 480;
			break;
		case 0x51: //Half2CIF PAL
			header.width = 480;
			header.height = 288;
			break;
		case 0x52: //960x288
			header.width = 960;
			header.height = 288;
			break;
		case 0x54: //Half4D1 PAL
			header.width = 960;
			header.height = 576;
			break;
		case 0x84: //704x480
			header.width = 704;
			header.height = 480;
			break;
		case 0x85: //640x480
			header.width = 640;
			header.height = 480;
			break;
		case 0x86: //720x480
			header.width = 720;
			header.height = 480;
			break;
		case 0x87: //720x576
			header.width = 720;
			header.height = 576;
			break;
		case 0x88: //800x600
			header.width = 800;
			header.height = 600;
			break;
		case 0x89: //1024x768
			header.width = 1024;
			header.height = 768;
			break;
		case 0x8A: //1280x1024
			header.width = 1280;
			header.height = 1024;
			break;
		case 0x8B: //1600x1200
			header.width = 1600;
			header.height = 1200;
			break;
		case 0x8C: //1280x720
			header.width = 1280;
			header.height = 720;
			break;
		case 0x8D: //1920x1080
			header.width = 1920;
			header.height = 1080;
			break;
		case 0xE5: //1920x1536
			header.width = 1920;
			header.height = 1536;
			break;
		case 0x8E: //640x352
			header.width = 640;
			header.height = 352;
			break;
		case 0x8F: //640x360
			header.width = 640;
			header.height = 360;
			break;
		case 0x94: //704x576
			header.width = 704;
			header.height = 576;
			break;
		case 0xA0: //VGA 16:10
			header.width = 640;
			header.height = 400;
			break;
		case 0xA1: //800x450
			header.width = 800;
			header.height = 450;
			break;
		case 0xA2: //1440x900
			header.width = 1440;
			header.height = 900;
			break;
		case 0xA3: //320x180
			header.width = 320;
			header.height = 180;
			break;
		case 0xA4: //2304x1296
			header.width = 2304;
			header.height = 1296;
			break;
		case 0xA5: //2048x1536
			header.width = 2048;
			header.height = 1536;
			break;
		case 0xA6: //2560x1440
			header.width = 2560;
			header.height = 1440;
			break;
		case 0xA7: //2688x1512
			header.width = 2688;
			header.height = 1512;
			break;
		case 0xA8: //2560x1600
			header.width = 2560;
			header.height = 1600;
			break;
		case 0xA9: //2560x1920
			header.width = 2560;
			header.height = 1920;
			break;
		case 0xAA: //2592x1920
			header.width = 2592;
			header.height = 1920;
			break;
		case 0xAB: //2592x1944
			header.width = 2592;
			header.height = 1944;
			break;
		case 0xAC: //2992x1680
			header.width = 2992;
			header.height = 1680;
			break;
		case 0xC4: //960x480
			header.width = 960;
			header.height = 480;
			break;
		case 0xD4: //960x576
			header.width = 960;
			header.height = 576;
			break;
		case 0xE2: //3840x2160
			header.width = 3840;
			header.height = 2160;
			break;
		case 0xE3: //2592x1520
			header.width = 2592;
			header.height = 1520;
			break;
		}

		header.frameRate = buf.get();
		
		// getInt is signed, so a stored value of 0x80000000 or more becomes a negative long here.
		header.timeStamp = buf.getInt();
	
		// The final eight bytes are taken here as one long, whereas the array parser reads them as
		// two separate four-byte fields; reser is not set by this parser.
		header.gtBuffer = buf.getLong();
		
		return header;
		
	}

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
	 * Returns the stored array itself, so writing into it changes this header's raw bytes; the
	 * same holds for the other byte[] getters.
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

	public byte getSubSec() {
		return subSec;
	}

	public byte getResolution() {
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
	
	public byte[] getReserved() {
		return reserved;
	}
	
	/**
	 * Overwrites only the decoded long; the raw gt_buffer array is left as parsed, and setReser
	 * likewise leaves reserved unchanged.
	 */
	public void setGtBuffer(long gtBuffer) {
		this.gtBuffer = gtBuffer;
	}
	
	public void setReser(long reser) {
		this.reser = reser;
	}
	
	/**
	 * Prints the same lines that toString builds, except that the resolution code is shown in
	 * decimal here.
	 */
	public void printHeader() {

		System.out.println("=============VFrame Header===============================");
		System.out.println("chanel Id :" + channelId);
		// Any codec type other than 0 is printed as NONE.
		System.out.println("codec type :" + (codecType == 0? "iCODEC" : "NONE"));
		System.out.println("flags :" + (codecType == 1? "do not Show" : "start of recblock"));
		System.out.println("header version : "+ version);
		System.out.println("frame size : " + frameSize);
		// Only frame type 0 is labelled a P-frame; every other value is labelled an I-frame.
		System.out.println("fram type : "  +(frameType == 0? "P-frame" : "I-frame"));
		System.out.println("subsec : " +subSec);
		System.out.println("resolution : " + resolution + " width : " + width +" height : "+height);
		System.out.println("frame rate : " + frameRate);
		System.out.println("timestame : " + timeStamp);
		System.out.println("gst_buffer : " + gtBuffer);
		System.out.println("reserved : " + reser);
		System.out.println("===========================================================");
	}
	
	@Override
	public String toString() {
		StringBuilder sb= new StringBuilder();
		sb.append("=============VFrame Header===============================").append("\n");
		sb.append("chanel Id :" + channelId).append("\n");
		sb.append("codec type :" + (codecType == 0? "iCODEC" : "NONE")).append("\n");
		sb.append("flags :" + (codecType == 1? "do not Show" : "start of recblock")).append("\n");
		sb.append("header version : "+ version).append("\n");
		sb.append("frame size : " + frameSize).append("\n");
		sb.append("fram type : "  +(frameType == 0? "P-frame" : "I-frame")).append("\n");
		sb.append("subsec : " +subSec).append("\n");
		// Integer.toHexString receives the byte sign-extended, so codes from 0x80 up print with an
		// ffffff prefix; for example, 0x8D shows as 0xffffff8d.
		sb.append("resolution : 0x" + Integer.toHexString(resolution) + " width : " + width +" height : "+height).append("\n");
		sb.append("frame rate : " + frameRate).append("\n");
		sb.append("timestame : " + timeStamp).append("\n");
		sb.append("gst_buffer : " + gtBuffer).append("\n");
		sb.append("reserved : " + reser).append("\n");
		sb.append("===========================================================").append("\n");
		return sb.toString();
	}
}
