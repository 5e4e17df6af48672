/*
 * Accumulates incoming bytes in one direct ByteBuffer kept in write mode, so its position is the
 * count of bytes held; addData appends and grows it, discardData drops consumed bytes from the
 * front, and getData returns the live buffer. addData must run first, as the other buffer methods
 * assume a buffer exists.
 */
package com.dallaria.stream.net;

import com.dallaria.stream.rtsp.Message;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamBuffer {

	final Logger logger = LoggerFactory.getLogger(getClass());

	int MINIMUM_BUFFER_SIZE = 80000;
	private ByteBuffer buffer = null;
	private Message message;


	public synchronized void addData(byte[] newData, int newLength) {

		if (buffer == null) {
			int bufsize = newLength > MINIMUM_BUFFER_SIZE? newLength: MINIMUM_BUFFER_SIZE;
			buffer = ByteBuffer.allocateDirect(bufsize);
			buffer.put(newData, 0, newLength);
			logger.info("buffer size {} ref create", bufsize);
		} else {
			int pos = buffer.position();
			try {
				buffer.put(newData, 0, newLength);
			  
			} catch (BufferOverflowException e) {
				logger.error("Buffer reallocccccccccc due to overflow pos:{} limit:{} capa:{} newlen{}", buffer.position(), buffer.limit(),
						buffer.capacity(), newLength);
				// The size is the old content plus the new chunk, with the minimum as a floor:
				// 79500 held plus 1024 new gives 80524. put threw before writing anything, so the
				// old bytes are copied first and order is kept.
				int nsize = buffer.position() + newLength > MINIMUM_BUFFER_SIZE? buffer.position() + newLength:MINIMUM_BUFFER_SIZE;
				ByteBuffer newbuffer = ByteBuffer.allocateDirect(nsize);
				buffer.flip();
				newbuffer.put(buffer);
				newbuffer.put(newData, 0, newLength);
				buffer = newbuffer;
			}
		}
	}

	public synchronized void discardData(int length) {
		// With 5000 held, discardData(1200) moves the last 3800 to the front and leaves position
		// at 3800.
		buffer.limit(buffer.position());
		buffer.position(length);
		buffer.compact();
	}

	public synchronized ByteBuffer getData() {
		return buffer;
	}

	public void setSDKVersion(int sdkVersion) {
		if (sdkVersion < 8) {
			MINIMUM_BUFFER_SIZE = 20000;
		}

		if (sdkVersion < 13) {
			MINIMUM_BUFFER_SIZE = 30000;
		} else {
			MINIMUM_BUFFER_SIZE = 60000;
		}
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}

	public synchronized void resetData() {
		buffer.clear();
	}

	public synchronized void clearBuffer() {
		resetData();
		logger.error("ClearBuffer", "ClearBuffer!");
	}

}
