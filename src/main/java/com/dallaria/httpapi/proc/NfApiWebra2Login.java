/*
 * Logs in through a JSON body posted with Volley's JsonObjectRequest. The request asks for and
 * declares JSON. makeParam gives the login fields, and callers may add headers through setHeaders
 * before queuing.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorvero.bigbrother.common.ITX;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class NfApiWebra2Login extends JsonObjectRequest {

	private static final String uripath = "/cgi-bin/webra.fcgi?login";
	protected Map<String, String> mHeaders;
	
	public NfApiWebra2Login(int method, String hscheme, String host, int port, JSONObject jsonobj ,final Map<String,String> param, 
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
			throws MalformedURLException {
		// The method and param arguments are not used. JsonObjectRequest picks POST when jsonobj
		// is non-null and GET otherwise.
		super(hscheme+"://"+host+":" + port + uripath, jsonobj, listener, errorListener);
	}

	public void setHeaders(Map<String, String> mHeaders)
	{
		this.mHeaders = mHeaders;
	}
	
	
	public static Map<String,String> makeParam()
	{
		Map<String,String> mmap = new HashMap<String,String>();
		// Reads the user name and password from ITX's static fields when this method is called.
		mmap.put("userid",ITX.userName);
		mmap.put("passwd",ITX.userPass);
		mmap.put("maxage", "86400");
		return mmap;
	}
	

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// The map given to setHeaders is itself updated and returned. The two JSON headers are
		// written last, so they replace any caller values for those keys.
		if(mHeaders == null)
		{
			mHeaders = new LinkedHashMap<String, String>();
		}
		mHeaders.putAll(super.getHeaders());
		mHeaders.put("Accept", "application/json");
		mHeaders.put("Content-Type", "application/json");
		return mHeaders;
	}
	
	
}
