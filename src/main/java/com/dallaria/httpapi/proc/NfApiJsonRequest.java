/*
 * Sends a request to the DVR and turns its text answer into an object of class clazz. A subclass's
 * makeJSON first converts the text to a Gson JsonObject, and Gson then maps that object onto
 * clazz.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

/**
 * A DVR api request whose key=value answer is turned by makeJSON into JSON and then by Gson into a
 * model of the given class.
 */
public abstract class NfApiJsonRequest<T> extends Request<T> {

	private final Gson gson = new Gson();
	private final Class<T> clazz;
	private final Map<String, String> headers;
	private final Map<String, String> params;
	private final Response.Listener<T> mListener;

	public NfApiJsonRequest(int method, String hscheme, String host, int port, String uripath, Class<T> clazz,
			Map<String, String> headers, Map<String, String> params, Response.Listener<T> listener,
			Response.ErrorListener errorListener) throws MalformedURLException {
		// makeURL builds the URL from its parts, and the constructor passes on its
		// MalformedURLException.
		super(method, NfApiStringRequest.makeURL(hscheme, host, port, uripath), errorListener);
		this.clazz = clazz;
		this.headers = headers;
		this.params = params;
		this.mListener = listener;
		// Caching is off, so every send goes to the network, even though parseNetworkResponse
		// still computes cache headers.
		this.setShouldCache(false);
	}

	/**
	 * Any exception thrown here is caught in parseNetworkResponse and reported to the error
	 * listener as a ParseError.
	 */
	protected abstract com.google.gson.JsonObject makeJSON(String s) throws Exception;

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return headers != null ? headers : super.getHeaders();
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// A null params map becomes an empty map, so Volley never sees null here.
		return params != null ? params : new HashMap<String, String>();
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the response's Content-Type header, with Volley's default
			// when none is given.
			String s = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			return Response.success(gson.fromJson(makeJSON(s), clazz), HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		// mListener must be non-null, because it is called with no check.
		mListener.onResponse(response);
	}
}
