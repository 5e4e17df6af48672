/*
 * A Volley error listener tied to an NfApiStringRequest. On a NoConnectionError it calls
 * retryOnSSL, which subclasses must supply, and it does nothing for any other error. getRequest
 * exposes the held request.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public abstract class NfApiErrorListener implements Response.ErrorListener{

	private NfApiStringRequest request;

	public NfApiErrorListener(NfApiStringRequest request) {
		super();
		this.request = request;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		if(error instanceof NoConnectionError){
			retryOnSSL();
		}
	}

	public NfApiStringRequest getRequest() {
		return request;
	}

	public void setRequest(NfApiStringRequest request) {
		this.request = request;
	}
	
	public abstract void retryOnSSL();

}
