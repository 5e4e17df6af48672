/*
 * Connects a SocketChannel in blocking mode, switches it to non-blocking and registers it with a
 * new Selector for reads, then starts a TransportThread2 that polls receive and forwards data to
 * the listener. Because the channel is non-blocking, each receive returns at once, with 0 when
 * nothing has arrived. The reader thread is not marked daemon, so it keeps the JVM running until
 * its loop ends.
 */
package com.dallaria.stream.net;

import com.dallaria.stream.rtsp.Message;
import com.dallaria.stream.rtsp.MissingHeaderException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlainTCPNIO implements TransportNIO {
	private SocketChannel socketChannel;
	private TransportThread2 thread;
	private Selector selector;

	private TransportListener transportListener;

	private int timeout = 0;

	final Logger logger = LoggerFactory.getLogger(getClass());

	public PlainTCPNIO() {
	}

	@Override
	public void connect(URI to) throws IOException {
		int port = to.getPort();
		// -1 means the URI names no port, so 5554 is used instead.
		if (port == -1) {
			port = 5554;
		}
		socketChannel = SocketChannel.open();
		// Connects while still blocking, so the connection is made before the reader thread starts.
		socketChannel.connect(new InetSocketAddress(to.getHost(), port));
		socketChannel.configureBlocking(false);

		this.selector = Selector.open();

		socketChannel.register(this.selector, SelectionKey.OP_READ);

		thread = new TransportThread2(this, this.transportListener);
		thread.setName("PlainTCPThread");
		thread.start();
	}

	@Override
	public void disconnect() {
		try {
			socketChannel.close();
		} catch (IOException ioe) {
		}
	}

	@Override
	public boolean isConnected() {
		return socketChannel != null && socketChannel.isConnected();
	}

	@Override
	public void setTransportListener(TransportListener listener) {
		this.transportListener = listener;
		if (thread != null) {
			thread.setListener(listener);
		}
	}

	@Override
	public void setUserData(java.lang.Object userData) {
	}

	@Override
	public synchronized int receive(java.nio.ByteBuffer data) throws IOException {
		return socketChannel.read(data);
	}

	@Override
	public synchronized int receive(java.nio.ByteBuffer[] data, int off, int size) throws IOException {
		// Scattering read across size buffers starting at data[off]; the long byte count is
		// narrowed to int.
		return (int) socketChannel.read(data, off, size);
	}

	@Override
	public void sendMessage(Message message) throws IOException, MissingHeaderException {
	}

	public void setTimeout(int timeout) {
	}

}
