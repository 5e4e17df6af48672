/*
 * Builds a string request to the user-management setup endpoint. It always sends the api key with
 * the fixed user-management value, whatever parameters the base class holds.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class NfApiUserCovertRequest extends NfApiStringRequest{

	private static final String uripath = "/cgi-bin/webra_fcgi.fcgi?api=get_setup.usr.usrmanage";

	public NfApiUserCovertRequest(int method, String hscheme, String host,
			int port, Response.Listener<String> listener, Response.ErrorListener errorListener)
			throws MalformedURLException {
		super(method, hscheme, host, port, uripath, getDefaultParam(), listener, errorListener);
	}
	
	/**
	 * Behaves the same as the first constructor. The req argument is not read.
	 */
	public NfApiUserCovertRequest(NfApiUserCovertRequest req, int method, String hscheme, String host,
			int port, Response.Listener<String> listener, Response.ErrorListener errorListener)
			throws MalformedURLException, AuthFailureError {
		super(method, hscheme, host, port, uripath, getDefaultParam(), listener, errorListener);
		
	}

	private static Map<String, String> getDefaultParam()
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("api", "get_setup.usr.usrmanage");
		return params;
	}
	
	@Override
	protected Map<String, String> getParams()
			throws AuthFailureError {
		// Copies the map so the stored params are left unchanged. It then forces api back to the
		// user-management value even if a caller changed it.
		Map<String, String> mm = new HashMap<String, String>(params);
		mm.put("api", "get_setup.usr.usrmanage");
		return mm;
	}
	
	

}
