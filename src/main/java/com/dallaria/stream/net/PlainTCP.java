/*
 * Opens a blocking TCP socket and starts a daemon TransportThread that loops on receive, handing
 * each chunk and connection event to the listener. sendMessage writes on the caller's thread and
 * reports dataSent through that thread's listener, so connect must come first. Set the listener
 * and timeout before connect: the thread is built with the listener held at that moment, and the
 * timeout bounds the connect call.
 */
package com.dallaria.stream.net;

import com.dallaria.stream.rtsp.Message;
import com.dallaria.stream.rtsp.MissingHeaderException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlainTCP implements Transport {
	private Socket socket;
	private TransportThread thread;

	private BufferedInputStream bis;
	private BufferedOutputStream bos;
	private TransportListener transportListener;

	private int timeout = 0;

	final Logger logger = LoggerFactory.getLogger(getClass());

	public PlainTCP() {
	}

	@Override
	public void connect(URI to) throws UnknownHostException, IOException {
		int port = to.getPort();
		// A URI with no port gives -1, so 5554 is used.
		if (port == -1) {
			port = 5554;
		}
		logger.error("socket: {}:{} timeout: {}", to.getHost(), port, timeout);
		socket = new Socket();
		socket.connect(new InetSocketAddress(to.getHost(), port), timeout);

		this.bos = new BufferedOutputStream(socket.getOutputStream());
		this.bis = new BufferedInputStream(socket.getInputStream());


		thread = new TransportThread(this, this.transportListener);
		thread.setName("PlainTCPThread");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void disconnect() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException ioe) {
		}
	}

	@Override
	public boolean isConnected() {
		return socket != null && !socket.isClosed();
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
	public synchronized int receive(byte[] data) throws IOException {
		// Reads straight from the socket's input stream, returning at most data.length bytes, or
		// -1 at end of stream.
		return socket.getInputStream().read(data);
	}

	@Override
	public void sendMessage(Message message) throws IOException, MissingHeaderException {
		socket.getOutputStream().write(message.getBytes());
		thread.getListener().dataSent(this);
	}

	public void setTimeout(int timeout) throws SocketException {
		this.timeout = timeout;
		// On a live socket the value also becomes the read timeout, 0 meaning reads wait
		// indefinitely.
		if (this.socket != null && this.socket.isConnected()) {
			this.socket.setSoTimeout(timeout);
		}

	}

	@Override
	public void stopTransport(boolean brun) {
		if (this.thread != null) {
			// The loop reads the flag only after its current receive returns, so the thread stops
			// between reads.
			synchronized (this.thread) {
				this.thread.setRunning(brun);
				this.thread.interrupt();
			}
		}
	}

}
