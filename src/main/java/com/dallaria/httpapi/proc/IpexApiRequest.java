/*
 * A Volley JSON request whose URL is the HOST value with a path appended, sending and receiving
 * JSON. The headers are kept in a map on each instance. On each call that map takes the superclass
 * headers plus fixed Accept and Content-Type entries.
 */
package com.dallaria.httpapi.proc;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class IpexApiRequest extends JsonObjectRequest {

	/**
	 * Read from the ipex.host system property when the class loads, falling back to the given base
	 * URL. Later changes to the property are not seen, but the public field can still be
	 * reassigned.
	 */
	public static String HOST = System.getProperty("ipex.host", "http://api.example");
	protected String scheme;
	protected String uripath;
	protected int port;
	protected Uri uri;
	protected Response.Listener<String> mListener;
	protected static Map<String, String> params;
	protected Map<String, String> mHeaders;

	public IpexApiRequest(int method, String path, JSONObject jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, HOST + path, jsonRequest, listener, errorListener);
		this.scheme = "http";
	}
	
	public IpexApiRequest(String path, JSONObject jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(HOST + path, jsonRequest, listener, errorListener);
		this.scheme = "http";
	}

	@Override
	public String getBodyContentType() {
		return super.getBodyContentType();
	}

	@Override
	public byte[] getBody() {
		return super.getBody();
	}

	/**
	 * The same map is reused on every call, so entries from setHeaders or from earlier calls stay
	 * in it. The two fixed entries are written last and override any entries with the same names.
	 */
	public Map<String, String> getHeaders() throws AuthFailureError {
		if (mHeaders == null) {
			mHeaders = new LinkedHashMap<String, String>();
		}
		mHeaders.putAll(super.getHeaders());
		mHeaders.put("Accept", "application/json");
		mHeaders.put("Content-Type", "application/json");
		return mHeaders;
	}

	public void setHeaders(Map<String, String> mHeaders) {
		this.mHeaders = mHeaders;
	}
}
