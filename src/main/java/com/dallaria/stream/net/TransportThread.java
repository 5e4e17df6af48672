/*
 * Reader loop for PlainTCP: it calls connected, then repeatedly receives up to 1024 bytes and
 * hands them to the listener. The loop ends at end of stream, where EOFreceived and then
 * remoteDisconnection are called, or on an IOException, a closed socket or a cleared running flag.
 */
package com.dallaria.stream.net;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TransportThread extends Thread {
	final Logger logger = LoggerFactory.getLogger(getClass());
	private final PlainTCP transport;
	/**
	 * volatile so a listener swapped in by setListener is seen by this loop's next callback.
	 */
	private volatile SafeTransportListener listener;
	private boolean isRunning = true;

	public TransportThread(PlainTCP transport, TransportListener transportListener) {
		this.transport = transport;
		listener = new SafeTransportListener(transportListener);
	}

	public SafeTransportListener getListener() {
		return listener;
	}

	public void setListener(TransportListener listener) {
		this.listener = new SafeTransportListener(listener);
	}

	public void setRunning(boolean brun) {
		isRunning = brun;
	}

	@Override
	public void run() {
		listener.connected(transport);
		int read;
		byte[] buffer = new byte[1024];
		do {
			try {
				read = transport.receive(buffer);
				if (read == -1) {
					logger.info("xxxxxxxxxxxxxxxxx Stream is EOF xxxxxxxxxxxxxxxxxxxx");
					listener.EOFreceived(transport, "End Of File");
					listener.remoteDisconnection(transport);
					break;
				}
				listener.dataReceived(transport, buffer, read);
			} catch (IOException ioe) {
				// A read that fails because disconnect closed the socket ends the loop without
				// reporting an error.
				if (transport.isConnected()) {
					listener.error(transport, ioe);
				}
				break;
			}
		} while (transport.isConnected() && isRunning);

		logger.info("xxxxxxxxxxxxxxxxx Connection Closed");
	}

}
