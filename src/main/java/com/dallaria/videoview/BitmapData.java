/*
 * Holds one decoded Android Bitmap together with the codec header and RTP header of the frame it
 * came from, and reads its size from the codec header on each call.
 */
package com.dallaria.videoview;

import android.graphics.Bitmap;

import com.dallaria.stream.ITXCodecHeader;
import com.dallaria.stream.RTPHeader;

public class BitmapData {

	private Bitmap bmp;
	private RTPHeader rtpHeader;
	public boolean isHD = false;
	private ITXCodecHeader itxHeader ;
	
	public BitmapData(ITXCodecHeader  header)
	{		
		header.getWidth();
		header.getHeight();
		
		itxHeader = header;
	}
	
	public ITXCodecHeader getItxHeader() {
		return itxHeader;
	}
	
	/**
	 * Frees the bitmap's pixel memory and drops the reference, so getBmp returns null afterwards;
	 * a second call does nothing more because of the null check.
	 */
	public void recycle()
	{
		if(bmp != null)
		{
			bmp.recycle();
		}
		bmp = null;	 
	}

	public void setItxHeader(ITXCodecHeader itxHeader) {
		this.itxHeader = itxHeader;
	}

	public Bitmap getBmp() {
		return bmp;
	}

	public void setBmp(Bitmap bmp) {
		this.bmp = bmp;
	}

	
	public int getWidth()
	{
		return itxHeader.getWidth();
	}

	public int getHeight()
	{
		return itxHeader.getHeight();
	}

	public RTPHeader getRtpHeader() {
		return rtpHeader;
	}

	public void setRtpHeader(RTPHeader rtpHeader) {
		this.rtpHeader = rtpHeader;
	}
}
