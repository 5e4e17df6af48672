/*
 * Same accumulate, discard and expose cycle as StreamBuffer, but the direct buffer is reached
 * through a SoftReference that each method re-reads before use. A new buffer starts at 30000 bytes
 * unless setSDKVersion changes the minimum. addData must come first, since discardData, getData
 * and resetData dereference bufferRef without a null check.
 */
package com.dallaria.stream.net;

import com.dallaria.stream.rtsp.Message;

import java.lang.ref.SoftReference;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamBufferNIO {

	final Logger logger = LoggerFactory.getLogger(getClass());

	int MINIMUM_BUFFER_SIZE = 30000;
	/**
	 * Each instance's own buffer, the one held by bufferRef.
	 */
	private ByteBuffer buffer = null;
	private Message message;
	private SoftReference<ByteBuffer> bufferRef = null;

	public synchronized void addData(byte[] newData, int newLength) {

		// A cleared reference is handled like a first call: a fresh buffer is started and any
		// bytes held before are gone.
		if ((bufferRef == null) || (bufferRef.get() == null)) {
			int bufsize = newLength > MINIMUM_BUFFER_SIZE? newLength: MINIMUM_BUFFER_SIZE;
			buffer = ByteBuffer.allocateDirect(bufsize);
			bufferRef = new SoftReference<ByteBuffer>(buffer);
			buffer.put(newData, 0, newLength);
			logger.info("buffer size {} ref create", bufsize);
		} else {
			buffer = bufferRef.get();
			int pos = buffer.position();
			try {
				buffer.put(newData, 0, newLength);
			} catch (BufferOverflowException e) {
				logger.info("Buffer reallocccccccccc due to overflow pos:{} limit:{} capa:{} newlen{}", buffer.position(),
						buffer.limit(), buffer.capacity(), newLength);
				// The buffer grows to the old content plus the new chunk, with the minimum as a
				// floor: 29000 held plus 2048 new gives 31048.
				int nsize = buffer.position() + newLength > MINIMUM_BUFFER_SIZE? buffer.position() + newLength:MINIMUM_BUFFER_SIZE;
				ByteBuffer newbuffer = ByteBuffer.allocateDirect(nsize);
				buffer.flip();
				newbuffer.put(buffer);
				newbuffer.put(newData, 0, newLength);
				bufferRef = new SoftReference<ByteBuffer>(newbuffer);
				buffer = newbuffer;
				// Requests a collection once the old buffer is no longer referenced from here.
				System.gc();
			}
		}
	}

	public synchronized void discardData(int length) {
		buffer = bufferRef.get();
		buffer.limit(buffer.position());
		buffer.position(length);
		buffer.compact();
	}

	public synchronized ByteBuffer getData() {
		// Returns the live buffer, not a copy, still in write mode with its position equal to the
		// held byte count.
		return bufferRef.get();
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
		buffer = bufferRef.get();
		buffer.clear();
	}

	public synchronized void clearBuffer() {
		resetData();
		logger.error("ClearBuffer", "ClearBuffer!");
	}

}
