/*
 * Fetches the DVR's date and time setup and wraps the parsed key/value answer in a
 * MyTimeZoneManager.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.Response;
import com.dallaria.utils.MyTimeZoneManager;

import java.net.MalformedURLException;
import java.util.Map;

/**
 * Fetches the DVR's time zone table (tz_idx, tz_name, count, data0..) for MyTimeZoneManager.
 */
public class NfApiTimezoneRequest extends NfApiStringRequest {

	private static final String uripath = "/cgi-bin/webra_fcgi.fcgi?api=get_setup.system.datetime";

	public NfApiTimezoneRequest(int method, String hscheme, String host, int port, Response.Listener<String> listener,
			Response.ErrorListener errorListener) throws MalformedURLException {
		super(method, hscheme, host, port, uripath, null, listener, errorListener);
	}

	/**
	 * Each call builds a new manager from the map, and this class keeps no copy of it.
	 */
	public static MyTimeZoneManager procTimeZone(Map<String, String> map) {
		return new MyTimeZoneManager(map);
	}
}
