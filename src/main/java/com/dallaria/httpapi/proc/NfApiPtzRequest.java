package com.dallaria.httpapi.proc;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends one PTZ command (LiveController's PTZ_CMD_ codes) in the form LiveController.livePtz
 * uses: channel, cmd, param1 = "speed,preset,swing_from", param2 = swing_to.
 */
public class NfApiPtzRequest extends NfApiStringRequest {

	private static final String uripath = "/cgi-bin/webra_fcgi.fcgi?api=set_live.live.ptz";
	private final Map<String, String> mPtz = new HashMap<String, String>();

	public NfApiPtzRequest(int method, String hscheme, String host, int port, Response.Listener<String> listener,
			Response.ErrorListener errorListener) throws MalformedURLException {
		super(method, hscheme, host, port, uripath, null, listener, errorListener);
		mPtz.put("api", "set_live.live.ptz");
	}

	/**
	 * A new request (e.g. over https) carrying the last command set on the given one.
	 */
	public NfApiPtzRequest(NfApiPtzRequest request, int method, String hscheme, String host, int port,
			Response.Listener<String> listener, Response.ErrorListener errorListener)
			throws MalformedURLException, AuthFailureError {
		this(method, hscheme, host, port, listener, errorListener);
		mPtz.putAll(request.getParams());
	}

	public void setPtz(int channel, int cmd, int speed, int preset_no, int swing_from, int swing_to) {
		mPtz.put("channel", Integer.toString(channel));
		mPtz.put("cmd", Integer.toString(cmd));
		mPtz.put("param1", speed + "," + preset_no + "," + swing_from);
		mPtz.put("param2", Integer.toString(swing_to));
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return new HashMap<String, String>(mPtz);
	}
}
