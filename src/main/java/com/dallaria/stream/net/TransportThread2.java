package com.dallaria.stream.net;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TransportThread2 extends Thread {
	final Logger logger = LoggerFactory.getLogger(getClass());
	private final PlainTCPNIO transport;
	private volatile SafeTransportListener listener;

	public TransportThread2(PlainTCPNIO transport, TransportListener transportListener) {
		this.transport = transport;
		listener = new SafeTransportListener(transportListener);
	}

	public SafeTransportListener getListener() {
		return listener;
	}

	public void setListener(TransportListener listener) {
		this.listener = new SafeTransportListener(listener);
	}

	@Override
	public void run() {
		// Holds at most 2048 bytes, and nothing is passed to the listener.
		java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(2048);
		do {
			try {

				int read = transport.receive(buffer);
				// End of stream ends the loop with no listener callback.
				if (read == -1) {
					logger.trace("xxxxxxxxxxxxxxxxx Stream is EOF xxxxxxxxxxxxxxxxxxxx");
					break;
				}
			} catch (IOException ioe) {
				// read errors are not reported to the listener
				transport.isConnected();
				break;
			}
		} while (transport.isConnected());

		logger.trace("xxxxxxxxxxxxxxxxx Connection Closed");
	}

}
