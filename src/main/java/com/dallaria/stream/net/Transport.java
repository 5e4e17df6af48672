/*
 * Contract for a blocking byte-stream connection: connect, then receive fills the given array and
 * returns the count read, or -1 at end of stream; events reach the TransportListener.
 */
package com.dallaria.stream.net;

import com.dallaria.stream.rtsp.Message;
import com.dallaria.stream.rtsp.MissingHeaderException;

import java.io.IOException;
import java.net.SocketException;
import java.net.URI;

public interface Transport {
	void connect(URI to) throws IOException;

	void disconnect();

	public boolean isConnected();

	public int receive(byte[] data) throws IOException;

	public void setTransportListener(TransportListener listener);

	public void setUserData(java.lang.Object userData);

	public void sendMessage(Message message) throws IOException, MissingHeaderException;

	public void setTimeout(int timeout) throws SocketException;

	public void stopTransport(boolean brun);

}
