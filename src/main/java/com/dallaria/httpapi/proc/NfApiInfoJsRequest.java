package com.dallaria.httpapi.proc;

import android.os.Handler;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the DVR's info .js: lines key="value"; giving the model, channel count, webra2 support
 * and the time zone fields. The handler is told when an IPX model needs the per-user camera
 * authority, and when the DVR refuses the user.
 */
public class NfApiInfoJsRequest extends NfApiStringRequest {

	private static final String uripath = "/js/info.js";
	/** The what of the handler message asking for the user covert request (an IPX model). */
	public static final int REQUEST_USER_CAMAUTH = -80;
	/** The what of the handler message when the user is refused. */
	public static final int PERMISSION_DENIED = -4;
	private Handler mHandler;

	public NfApiInfoJsRequest(int method, String hscheme, String host, int port, Response.Listener<String> listener,
			Response.ErrorListener errorListener, Handler handler) throws MalformedURLException {
		super(method, hscheme, host, port, uripath, null, listener, errorListener);
		mHandler = handler;
	}

	/**
	 * For a line a="b"; the key is "a" and the value is "b", as BaseController reads .js files.
	 */
	public static Map<String, String> parseInfoJs(String s) {
		Map<String, String> map = new HashMap<String, String>();
		BufferedReader in = new BufferedReader(new StringReader(s));
		String result;
		try {
			while ((result = in.readLine()) != null) {
				int pos = result.indexOf("=");
				if (pos > 0 && result.length() >= pos + 4)
					map.put(result.substring(0, pos).trim(), result.substring(pos + 2, result.length() - 2));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return map;
	}

	public static void SetDVRInfoUsingInfoJs(Map<String, String> map) {
		if (map.get("model") != null) {
			ITX.infoModel = map.get("model");
			ITX.modelName = map.get("model");
		}
		if (map.get("channel") != null)
			ITX.infoDVRChannel = Validator.stringToInt(map.get("channel"));
		if (map.get("webra2") != null)
			ITX.infoSupportWebra2 = map.get("webra2").equals("1");
		if (map.get("time_zone") != null)
			ITX.infoTimeZone = Validator.stringToInt(map.get("time_zone"));
		if (map.get("dst_onoff") != null)
			ITX.infoDst = Validator.stringToInt(map.get("dst_onoff"));
		logger.debug("info.js: model {} channels {}", ITX.infoModel, ITX.infoDVRChannel);
	}

	@Override
	protected void deliverResponse(String response) {
		super.deliverResponse(response);
		String model = parseInfoJs(response).get("model");
		if (mHandler != null && model != null && model.contains("IPX"))
			mHandler.sendEmptyMessage(REQUEST_USER_CAMAUTH);
	}

	@Override
	public void deliverError(VolleyError error) {
		if (mHandler != null && error instanceof AuthFailureError)
			mHandler.sendEmptyMessage(PERMISSION_DENIED);
		super.deliverError(error);
	}
}
