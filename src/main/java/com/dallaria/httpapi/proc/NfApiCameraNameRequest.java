/*
 * Requests the camera compatibility settings and pulls the model0, model1 and following values out
 * of a text reply into ITX.CAMERA_MODEL. parseCameraName is static and separate from the request;
 * it walks the numbered keys in order until one is missing. parseNetworkResponse makes the
 * Content-Type header name UTF-8 before the superclass decodes the body.
 */
package com.dallaria.httpapi.proc;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.dorvero.bigbrother.common.ITX;

import java.net.MalformedURLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NfApiCameraNameRequest extends NfApiStringRequest {
	static final Logger logger = LoggerFactory.getLogger(NfApiStringRequest.class);

	protected static final String TYPE_UTF8_CHARSET = "charset=UTF-8";
	protected Map<String, String> headers;
	private static String uripath = "/cgi-bin/webra_fcgi.fcgi?api=get_setup.camera.compatibility_copy_setting_info";

	public NfApiCameraNameRequest(int method, String hscheme, String host, int port, Response.Listener<String> listener,
			Response.ErrorListener errorListener) throws MalformedURLException {
		super(method, hscheme, host, port, uripath, null, listener, errorListener);
	}

	public static void parseCameraName(String response) {

		int index=0;
		int start;
		String returnVal;
		String tmpModel;
		String tmpResponse;

		tmpResponse=response;
		// The scan stops at the first index with no match, so a gap ends it. For
		// "model0=A\r\nmodel1=B" it stores "A" and then "B", and then stops at model2.
		while(tmpResponse.contains("model"+index))
		{
			tmpModel="model"+index+"=";
			start=tmpResponse.indexOf(tmpModel);

			// end is measured from start, so start+end is the newline's position in tmpResponse.
			// In the example, end is 9 for model0, giving "A\r" before the carriage return is
			// removed.
			int end = tmpResponse.substring(tmpResponse.indexOf(tmpModel)).indexOf('\n');
			if (end < 0)
				end = tmpResponse.length() - start;	// the last entry, with no newline after it
			returnVal=tmpResponse.substring(start+tmpModel.length(),start+end);
			if(returnVal.contains("\r"))
				returnVal=returnVal.replace("\r", "");

			// The index must stay within CAMERA_MODEL's length, or an
			// ArrayIndexOutOfBoundsException is thrown.
			ITX.CAMERA_MODEL[index]=returnVal;

			Log.e("CAM"+index, "" + returnVal);

			tmpResponse=tmpResponse.substring(start);
			index++;
		}

	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		try {
			String type = response.headers.get("Content-Type");
			if (type == null) {
				Log.d("dddd", "content type was null");
				// When the header is missing, only the charset part is set, with no media type.
				type = TYPE_UTF8_CHARSET;
				response.headers.put("Content-Type", type);
			} else if (!type.contains("UTF-8")) {
				Log.d("dddd", "content type had UTF-8 missing");
				// For example, text/plain becomes text/plain;charset=UTF-8.
				type += ";" + TYPE_UTF8_CHARSET;
				response.headers.put("Content-Type", type);
			}

		} catch (Exception e) {
			// ignore
		}

		return super.parseNetworkResponse(response);

	}

}
