/*
 * Collects received bytes in one growable array held through a SoftReference, with the unparsed
 * region kept as offset plus length. addData appends each chunk, compacting or reallocating when
 * the tail is full. A parser reads getData from getOffset for getLength bytes, records what it
 * consumed with setused, and then calls discardData to step past it. resetData and clearBuffer
 * empty the region but keep the array.
 */
package com.dallaria.stream.rtsp;

import java.lang.ref.SoftReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageBuffer {
	private byte[] buffer=null;
	private int offset;
	private int length;
	private int used;
	private Message message; 
	final Logger logger = LoggerFactory.getLogger(getClass());
	
	int MINIMUM_BUFFER_SIZE= 30000;
	private SoftReference<byte[]> bufferRef=null;

	public synchronized void addData(byte[] newData, int newLength) {
		byte tmp[];
		// When there is no array or the reference has been cleared, the chunk starts a new region
		// and any earlier offset and length are dropped.
		if (bufferRef ==null || bufferRef.get() == null) {
			// first chunk may already be larger than the minimum size
			buffer = new byte[Math.max(MINIMUM_BUFFER_SIZE, newLength)];
			bufferRef =new SoftReference<byte[]>(buffer);
			System.arraycopy(newData, 0, buffer, 0, newLength);
			length = newLength;
			offset = 0;
			logger.info("ref create");
		}else {
			try {
				buffer=bufferRef.get();
				// Example: with capacity 30000, offset 20000, length 5000 and newLength 8000, the
				// tail has 5000 free bytes, which is too few. The total of 13000 fits, so the data
				// is compacted. With length 25000 instead, the total of 33000 does not fit, so a
				// 33000-byte array replaces the old one.
				if ( (buffer.length - (offset+length)) < newLength ) {
					// not enough room at the tail: compact in place if it fits, otherwise grow
					if ( (length + newLength) < buffer.length) {
						logger.debug("squeezzzzzzzzzzzzzzzzzzze off{} len{} : buflen{} used{} : newlen{}",offset,length,buffer.length,used,newLength);
						// Compaction moves the unparsed bytes to index 0. The field used counts from
						// offset, so it still holds.
						System.arraycopy(buffer, offset, buffer, 0, length);
						offset = 0;
					}else {
						logger.info("newwwwwwwwwwwwwwwwwwwwwww off{} len{} : buflen{} used{} : newlen{}",offset,length,buffer.length,used,newLength);
						logger.info("new buffer created");
						// Reached when the current array is smaller than MINIMUM_BUFFER_SIZE, for
						// example after setSDKVersion raised it.
						if((length + newLength) <MINIMUM_BUFFER_SIZE) {
							tmp = new byte[MINIMUM_BUFFER_SIZE];

						}else {
							tmp = new byte[length + newLength];					
						}
						System.arraycopy(buffer, offset, tmp, 0, length);
						offset = 0;
						buffer = tmp;
						bufferRef =new SoftReference<byte[]>(buffer);
					}
					
				}
				System.arraycopy(newData, 0, buffer, offset+length, newLength);
				length=length + newLength;
			}catch(Exception e) {
				logger.error(e.toString()+"|"+(buffer==null?"NULL":buffer.toString()));
			}
		}
	}
	/**
	 * used is not reset, so each call must follow its own setused.
	 */
	public synchronized void discardData() {		
		offset = offset + used;
		length = length - used;		
	}
	public synchronized byte[] getData() {
		return bufferRef.get();
	}	
	public boolean hasRoom() {
		boolean ret = true;
		if (bufferRef != null) {
			byte[] tmp = bufferRef.get();
			// Example: 21000 of 30000 bytes is exactly 0.7, so this returns false. Before the
			// first addData it returns true.
			if ((double) length / tmp.length >= 0.7) {
				ret = false;
			}
		}
		return ret;
	}	
	
	public void setSDKVersion(int sdkVersion) {
		if (sdkVersion < 8){
			MINIMUM_BUFFER_SIZE = 20000;
		} else if (sdkVersion < 13){
			MINIMUM_BUFFER_SIZE = 30000;
		}else{
			MINIMUM_BUFFER_SIZE = 60000;
		}
	}	

	
	public int getOffset() {
		return offset;
	}
	public int getLength() {
		return length;
	}
	public void setMessage(Message message) {
		this.message=message;
	}
	
	public Message getMessage() {
		return message;
	}
	public synchronized void setused(int used) {
		this.used=used;
	}
	synchronized public void resetData() {
		length=0;
		offset=0;
	}
	synchronized public void clearBuffer() { 
		resetData();
		used = 0;
		logger.error("ClearBuffer", "ClearBuffer!");
	}
}
