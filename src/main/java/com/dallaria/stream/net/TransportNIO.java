/*
 * NIO counterpart of Transport: receive reads into one ByteBuffer or scatters across an array of
 * them and returns the byte count, or -1 at end of stream.
 */
package com.dallaria.stream.net;

import com.dallaria.stream.rtsp.Message;
import com.dallaria.stream.rtsp.MissingHeaderException;

import java.io.IOException;
import java.net.SocketException;
import java.net.URI;
import java.nio.ByteBuffer;

public interface TransportNIO {
	void connect(URI to) throws IOException;

	void disconnect();

	public boolean isConnected();

	public int receive(ByteBuffer data) throws IOException;

	/**
	 * off and size pick the slice of the array to fill.
	 */
	public int receive(ByteBuffer[] data, int off, int size) throws IOException;

	public void setTransportListener(TransportListener listener);

	public void setUserData(java.lang.Object userData);

	public void sendMessage(Message message) throws IOException, MissingHeaderException;

	public void setTimeout(int timeout) throws SocketException;

}
