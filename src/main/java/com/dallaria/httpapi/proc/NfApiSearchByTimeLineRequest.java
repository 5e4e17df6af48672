package com.dallaria.httpapi.proc;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Searches the recordings of one day: the answer's RTRes holds count characters per channel, one
 * per resolution-second slot from start_time ('0' = nothing recorded).
 */
public class NfApiSearchByTimeLineRequest extends NfApiStringRequest {

	private static final String uripath = "/cgi-bin/webra_fcgi.fcgi?api=search.timeline";
	/** The parameters this request was built with. */
	private Map<String, String> mParam;

	public NfApiSearchByTimeLineRequest(int method, String hscheme, String host, int port, Map<String, String> param,
			Response.Listener<String> listener, Response.ErrorListener errorListener) throws MalformedURLException {
		super(method, hscheme, host, port, uripath, param, listener, errorListener);
		mParam = param;
	}

	public static Map<String, String> makeParam(long start_time, int resolution, int count, int split_channel) {
		Map<String, String> mmap = new HashMap<String, String>();
		mmap.put("api", "search.timeline");
		mmap.put("start_time", Long.toString(start_time));
		mmap.put("resolution", Integer.toString(resolution));
		mmap.put("count", Integer.toString(count));
		mmap.put("split_channel", Integer.toString(split_channel));
		return mmap;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return mParam;
	}
}
