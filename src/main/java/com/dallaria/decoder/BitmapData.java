/*
 * Holds one decoded frame: a Bitmap allocated at construction, the codec header, an RTP header, a
 * millisecond timestamp derived from the codec header, and a toDraw flag. getWidth and getHeight
 * read the codec header rather than the bitmap, so setItxHeader must come first.
 */
package com.dallaria.decoder;

import android.graphics.Bitmap;

import com.dallaria.stream.rtp.RtpPacket;
import com.dallaria.util.icodecHeader.ITXCodecHeader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitmapData {
	
	final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * 
	 * @param width
	 * @param height
	 * @param bpp
	 */
	public BitmapData(int width, int height, int bpp) {
		// Non-positive sizes only log; bitmap stays null and getBitmap returns null.
		if (width <= 0 || height <= 0) {
			logger.error("width[{}], height[{}] not valid", width, height);
			return;
		}
		// 32 maps to ARGB_8888 and 16 to RGB_565; any other bpp falls back to ARGB_8888.
		if (bpp == 32) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} else if (bpp == 16) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		} else {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
	}
	
	private ITXCodecHeader itxHeader;
	
	private long timestamp;
	private RtpPacket.RtpHeader rtpHeader;
	
	private boolean toDraw = false;
	
	public ITXCodecHeader getItxHeader() {
		return itxHeader;
	}

	/**
	 * Timestamp is seconds times 1000 plus sub-seconds times 5, e.g. 10 s with sub-second 3 gives
	 * 10000 + 15 = 10015 ms.
	 */
	public void setItxHeader(ITXCodecHeader itxHeader) {
		this.itxHeader = itxHeader;
		// 초(sec) -> 밀리초(ms)로 변경 Timestamp 구함
		this.setTimestamp(
				itxHeader.getTimeStamp() * 1000L			// second -> millisecond				
				+ itxHeader.getSubSec() * 5L		// 5ms step
				);
	}
	
	public int getWidth() {
		return itxHeader.getWidth();
	}
	public int getHeight() {
		return itxHeader.getHeight();
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public RtpPacket.RtpHeader getRtpHeader() {
		return rtpHeader;
	}

	public void setRtpHeader(RtpPacket.RtpHeader rtpHeader) {
		this.rtpHeader = rtpHeader;
	}

	private Bitmap bitmap;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public boolean isToDraw() {
		return toDraw;
	}

	public void setToDraw(boolean toDraw) {
		this.toDraw = toDraw;
	}

	public void recycleBitmap() {
		// Recycles the bitmap but keeps the reference, so getBitmap still returns the recycled
		// object.
		if (this.bitmap != null) bitmap.recycle();
	}
    
}
