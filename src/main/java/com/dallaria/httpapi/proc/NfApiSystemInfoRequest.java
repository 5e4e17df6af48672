/*
 * Builds a string request to the system-management setup endpoint. The base class handles
 * authentication and decoding.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.Response;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class NfApiSystemInfoRequest extends NfApiStringRequest {

	private static final String uripath = "/cgi-bin/webra_fcgi.fcgi?api=get_setup.system.manage";

	public NfApiSystemInfoRequest(int method, String hscheme, String host,
			int port, Map<String,String> param, Response.Listener<String> listener,
			Response.ErrorListener errorListener) throws MalformedURLException {
		super(method, hscheme, host, port, uripath, param, listener, errorListener);
	}

	/**
	 * Gives the caller a parameter map carrying the same api value that the path's query string
	 * already holds.
	 */
	public static Map<String,String> makeParam()
	{
		Map<String,String> mmap = new HashMap<String,String>();
		mmap.put("api", "get_setup.system.manage");
		return mmap;
	}
	
}
