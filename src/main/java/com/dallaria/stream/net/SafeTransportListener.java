/*
 * Forwards every TransportListener callback to a wrapped listener and catches whatever it throws.
 * Exceptions from data and connection callbacks are passed to this class's own error method.
 * Exceptions from the error callbacks are only logged.
 */
package com.dallaria.stream.net;

import com.dallaria.stream.rtsp.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a TransportListener so that what it throws on the reader thread is caught and handed
 * to its error callback instead of ending the thread.
 */
public class SafeTransportListener implements TransportListener {
	final Logger logger = LoggerFactory.getLogger(getClass());
	private final TransportListener listener;

	public SafeTransportListener(TransportListener listener) {
		this.listener = listener;
	}

	@Override
	public void connected(Transport transport) {
		try {
			listener.connected(transport);
		} catch (Throwable t) {
			// Going through this class's error method means that a failing error handler is logged
			// instead of thrown.
			error(transport, t);
		}
	}

	@Override
	public void dataReceived(Transport transport, byte[] data, int length) {
		try {
			listener.dataReceived(transport, data, length);
		} catch (Throwable t) {
			error(transport, t);
		}
	}

	@Override
	public void dataSent(Transport transport) {
		try {
			listener.dataSent(transport);
		} catch (Throwable t) {
			error(transport, t);
		}
	}

	@Override
	public void remoteDisconnection(Transport transport) {
		try {
			listener.remoteDisconnection(transport);
		} catch (Throwable t) {
			error(transport, t);
		}
	}

	@Override
	public void error(Transport transport, Throwable error) {
		try {
			listener.error(transport, error);
		} catch (Throwable t) {
			// Logging here, rather than calling error again, stops a failing error handler from
			// looping.
			logger.error("error handler failed", t);
		}
	}

	@Override
	public void error(Transport transport, Message message, Throwable error) {
		try {
			listener.error(transport, message, error);
		} catch (Throwable t) {
			logger.error("error handler failed", t);
		}
	}

	@Override
	public void EOFreceived(Transport transport, String error) {
		try {
			listener.EOFreceived(transport, error);
		} catch (Throwable t) {
			error(transport, t);
		}
	}
}
