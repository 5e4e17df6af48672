package com.dorvero.bigbrother.controllers;

import android.content.Context;

import com.dallaria.PdcWrapper;
import com.galdevo.dvrviewer.connection.Connection;
import com.nomad.pdc.Pdc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens a cloud (Sequrinet) camera's connection through the P2P library: by its MAC, P2P (mode 1)
 * or relay (mode 3). The Connection it gives reaches the device at the library's local ports.
 */
public class ConnectController {
	final Logger logger = LoggerFactory.getLogger(getClass());

	private static ConnectController instance = null;
	public static ConnectController getInstance(Context context) {
		if (instance == null) {
			instance = new ConnectController();
		}
		instance.context = context;
		return instance;
	}

	Context context;

	/** @return the connection through the P2P library's local ports, or null when the device cannot be reached */
	public Connection setConnectionForSecurynet(long rowId, String mac, String name, String uid, String pw, int autoLogin, int camIdx, String inputMode, int mode) {
		PdcWrapper.getInstance();
		int handle = Pdc.pdc_connect(mac, mode);
		if (handle < 0) {
			logger.warn("pdc_connect {} mode {} failed", mac, mode);
			return null;
		}
		int httpPort = Pdc.pdc_get_port(handle, 0);
		int rtspPort = Pdc.pdc_get_port(handle, 1);
		logger.debug("pdc_connect {} mode {}: http {} rtsp {}", mac, mode, httpPort, rtspPort);
		return new Connection(rowId, name, "127.0.0.1", httpPort, rtspPort, uid, pw, autoLogin, true, mac, camIdx, inputMode);
	}

	public void pdc_finalize() {
		Pdc.pdc_finalize();
	}
}
