/*
 * Pairs a raw image byte array with the codec header that describes it; width and height are not
 * stored but read from the current header on every call, so replacing the header with setItxHeader
 * changes them too.
 */
package com.dallaria.videoview;

import com.dallaria.util.icodecHeader.ITXCodecHeader;

public class BitmapArrayData {

	private byte[] bmp;
	private ITXCodecHeader itxHeader ;
	
	 
	public BitmapArrayData(ITXCodecHeader  header)
	{		
		header.getWidth();
		header.getHeight();
		itxHeader = header;
	}
	
	public ITXCodecHeader getItxHeader() {
		return itxHeader;
	}

	public void setItxHeader(ITXCodecHeader itxHeader) {
		this.itxHeader = itxHeader;
	}
	
	public int getWidth()
	{
		return itxHeader.getWidth();
	}

	public int getHeight()
	{
		return itxHeader.getHeight();
	} 

	public byte[] getBmp() {
		return bmp;
	}

	public void setBmp(byte[] bmp) {
		this.bmp = bmp;
	}

}
