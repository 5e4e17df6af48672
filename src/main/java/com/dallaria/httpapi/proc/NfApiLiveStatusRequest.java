package com.dallaria.httpapi.proc;

import com.android.volley.Response;
import com.dallaria.utils.CovertConfigure;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;

import java.net.MalformedURLException;
import java.util.Map;

/**
 * Fetches the live status (keys as in NfApiLiveStatusModel). procLiveStatus copies video loss, the
 * DVR's time and the covert state into ITX.
 */
public class NfApiLiveStatusRequest extends NfApiStringRequest {

	private static final String uripath = "/cgi-bin/webra_fcgi.fcgi?api=get_live.live.status";

	public NfApiLiveStatusRequest(int method, String hscheme, String host, int port, Response.Listener<String> listener,
			Response.ErrorListener errorListener) throws MalformedURLException {
		super(method, hscheme, host, port, uripath, null, listener, errorListener);
	}

	/**
	 * Only a successful answer is applied. act_vloss holds one character per channel ("1" = video
	 * loss); covert holds one bit per channel, bit 0 for channel 1.
	 */
	public static void procLiveStatus(Map<String, String> map, int resultChkConn) {
		if (resultChkConn != SUCCESS_TO_CONNECT)
			return;
		String vloss = map.get("act_vloss");
		if (vloss != null) {
			for (int i = 0; i < vloss.length() && i < ITX.actVloss.length; i++)
				ITX.actVloss[i] = String.valueOf(vloss.charAt(i));
		}
		if (map.get("curr_gmttime") != null)
			ITX.curr_gmttime = Validator.stringToInt(map.get("curr_gmttime"));
		if (map.get("covert") != null) {
			int covert = Validator.stringToInt(map.get("covert"));
			for (int ch = 0; ch < ITX.infoCovertCh.length && ch < 32; ch++)
				ITX.infoCovertCh[ch] = (covert >> ch) & 1;
		}
		if (map.get("covert_disp") != null)
			CovertConfigure.disp = map.get("covert_disp");
		logger.debug("live status: vloss {} time {}", vloss, map.get("curr_gmttime"));
	}
}
