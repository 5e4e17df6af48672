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
		// Each read of up to 2048 bytes goes to the listener, then the buffer is emptied for the next.
		java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(2048);
		do {
			try {

				int read = transport.receive(buffer);
				// End of stream ends the loop with no listener callback.
				if (read == -1) {
					logger.trace("xxxxxxxxxxxxxxxxx Stream is EOF xxxxxxxxxxxxxxxxxxxx");
					break;
				}
				// PlainTCPNIO is not a Transport, so null stands for it.
				if (read > 0) listener.dataReceived(null, buffer.array(), read);
				buffer.clear();
			} catch (IOException ioe) {
				// read errors are not reported to the listener
				transport.isConnected();
				break;
			}
		} while (transport.isConnected());

		logger.trace("xxxxxxxxxxxxxxxxx Connection Closed");
	}

}
