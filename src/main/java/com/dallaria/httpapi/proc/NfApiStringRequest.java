/*
 * Provides the base Volley string request for the device's HTTP API. It builds the URL from
 * scheme, host, port and path, sends credentials as Basic or Digest headers, and decodes the body
 * with the response charset. On a 401, the retry policy stores the server challenge. The retried
 * attempt's getHeaders then uses it to build a Digest answer, so setUserNamePassword must be
 * called before queuing. Static helpers turn "key=value" reply text and return_code strings into
 * the result codes declared here.
 */
package com.dallaria.httpapi.proc;

import android.net.Uri;
import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dallaria.httpapi.NfApiModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.message.BasicHttpRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NfApiStringRequest extends Request<String> {

	static final Logger logger = LoggerFactory.getLogger(NfApiStringRequest.class);
	protected String host;
	protected int port;
	protected String scheme="http";
	protected String uripath;
	protected Uri uri;
	/**
	 * Extra headers merged over the generated ones, including any authorization header.
	 */
	protected Map<String, String> headers;
	protected Response.Listener<String> mListener;
	protected UsernamePasswordCredentials mCredential;
	/**
	 * Null until a 401 response arrives. While it is null, getHeaders sends Basic authorization.
	 */
	protected Map<String, String> mChallengeHeader;
	protected Map<String,String> params;
	
	/**
	 * Result codes produced by checkResponse and turned into text by getResponseMessage.
	 */
	public static final int SUCCESS_TO_CONNECT 		= 0;
	public static final int DEVICE_RESOURCE_FULL 	= 1;
	public static final int DEVICE_INTERNAL_ERR 	= 2;
	public static final int REQ_PARAMETER_ERR 		= 3;
	public static final int AUTHENTICATION_ERR 		= 4;
	public static final int FAIL_TO_CONNECT 		= 5;
	
	public NfApiStringRequest(int method,String hscheme, String host, int port, String uripath,final Map<String, String> param, 
			Response.Listener<String> listener,Response.ErrorListener errorListener) throws MalformedURLException  {
		super(method, makeURL(hscheme,host,port,uripath), errorListener);
		this.scheme = hscheme;
		this.mListener = listener;
		params = param;
		this.uripath = uripath;
		// The 10-second timeout with one retry leaves exactly one extra attempt, which is the
		// chance to answer a Digest challenge.
		this.setRetryPolicy(new AuthRetryPolicy(1, 1f));
		this.setShouldCache(false);
	}

	public NfApiStringRequest(int method,String host, int port, String uripath,final Map<String, String> param, 
			Response.Listener<String> listener,Response.ErrorListener errorListener) throws MalformedURLException  {
		this(method,"http",host,port,uripath,param,listener,errorListener);
	}
	
	class AuthRetryPolicy extends DefaultRetryPolicy
	{

		public AuthRetryPolicy() {
			super();
		}
		
		public AuthRetryPolicy(int maxNumRetries, float backoffMultiplier) {
			super(10000, maxNumRetries, backoffMultiplier);
		}
		
		// Keeps the server's auth challenge so the retried request can answer it
		@Override
		public void retry(VolleyError error) throws VolleyError {
			if( (error.networkResponse != null) && (error.networkResponse.statusCode == 401) )
			{
				NfApiStringRequest.this.setChallengeHeader(error.networkResponse.headers);
			}
			super.retry(error);
		}
		
		
	}
	

    /**
     * Joins the parts with java.net.URL, so the query string in urlpath goes into the URL
     * unchanged.
     */
    static String makeURL(String httpScheme, String host,int port,String urlpath) throws MalformedURLException {
        URL url = new URL(httpScheme,host,port,urlpath);
        return url.toExternalForm();
    }
    
    /**
     * Keeps the scheme, host and port of url and replaces its path with urlpath, which is taken as
     * already encoded.
     */
    static Uri makeURI(String url, String urlpath)
    {
    	Uri uri = Uri.parse(url);
    	Uri.Builder b = uri.buildUpon();
    	b.encodedPath(urlpath);
    	return b.build();
    }
    
    static String makeURL(URL url, String urlpath)
    {
    	Uri uri = Uri.parse(url.toString());
    	Uri.Builder b = uri.buildUpon();
    	b.encodedPath(urlpath);
    	return b.toString();
    }
	
	/**
	 * Decodes the body with the charset from the Content-Type header. If the JVM does not know
	 * that charset, it falls back to the platform default.
	 */
	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			if (Build.VERSION.SDK_INT <= 10) { 
				// On API level 10 and below, the Date header is removed before parseCacheHeaders
				// reads the headers.
				response.headers.remove( "Date" ); 
			} 
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			parsed = new String(response.data);
		}
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {

		mListener.onResponse(response);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {

		// Builds a fresh map each time, so retries rebuild authorization from the current
		// challenge state.
		Map<String, String> newHeader = new HashMap<String, String>(super.getHeaders());
		try {
			if(mCredential != null)
			{
				HttpRequest req;
				if(mChallengeHeader != null)
				{
					String www_auth = mChallengeHeader.get("WWW-Authenticate");
					// Any method other than GET is signed as "POST" in the Digest calculation.
					String method = (getMethod() == Method.GET)?"GET":"POST";
					req = new BasicHttpRequest(method,uripath);
					// Expects realm, nonce and qop as the first three comma-separated parts of
					// WWW-Authenticate. The nonce is split with a limit of 2, so '=' characters
					// inside it stay in the value. A header in another layout throws, and the
					// catch below then returns the headers without authorization.
					String[] parsing = mChallengeHeader.get("WWW-Authenticate").split(",");
					String realm = parsing[0].split("=")[1].replace("\"", "");
					String nonce = parsing[1].split("=", 2)[1].replace("\"", "");
					String qop = parsing[2].split("=")[1].replace("\"", "");
					
					if( (www_auth != null) && www_auth.contains("Digest"))
					{
						DigestScheme ds = new DigestScheme();
						ds.overrideParamter("realm",realm);
						ds.overrideParamter("nonce", nonce);
						ds.overrideParamter("qop", qop);
						Header header = ds.authenticate(mCredential,req);
						newHeader.put(header.getName(), header.getValue());
					}
					
				} else {
					// With no challenge yet, the Basic header is sent up front. The request line
					// given here does not affect the Basic header value.
					req = new BasicHttpRequest("Simple","/");
					BasicScheme bs = new BasicScheme();
					Header header = bs.authenticate(mCredential, req);
					newHeader.put(header.getName(), header.getValue());
				}
			}
			
			if(headers != null)
			{
				newHeader.putAll(headers);
			}
			
		} catch (AuthenticationException e) {
			e.printStackTrace();
		}catch (Throwable e) {
		}
		
		return newHeader;
	}
	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// Replaces a null map with an empty one so subclasses can copy it. Every pair is logged at
		// error level.
		if(params == null)
		{
			params = new HashMap<String, String>();
		}
		Set<String> keySet = params.keySet();
		Iterator<String> itr = keySet.iterator();
		for(int i = 0 ; i < keySet.size() ;i++)
		{
			String tmp = itr.next();
			logger.error(tmp + ":" + params.get(tmp));
		}
		return params;
	}
	
	/**
	 * Maps the model's return_code string to a result code. For example, "0x00000003" gives
	 * REQ_PARAMETER_ERR (3). A null or unlisted code gives FAIL_TO_CONNECT.
	 */
	public static int checkResponse(NfApiModel res)
	{
		int val = FAIL_TO_CONNECT;
		String ret_code = res.return_code;
		if(ret_code != null)
		{
			if(ret_code.equals("0x00000000"))
				val = SUCCESS_TO_CONNECT;
			else if(ret_code.equals("0x00000001"))
				val = DEVICE_RESOURCE_FULL;
			else if(ret_code.equals("0x00000002"))
				val = DEVICE_INTERNAL_ERR;
			else if(ret_code.equals("0x00000003"))
				val = REQ_PARAMETER_ERR;
			else if(ret_code.equals("0x00000004"))
				val = AUTHENTICATION_ERR;
		}
		
		return val;
	}
	
	/**
	 * Any value outside the six codes gives "HTTP Error".
	 */
	public static String getResponseMessage(int val) {
		return 	val==FAIL_TO_CONNECT?"HTTP Failed":
						val==SUCCESS_TO_CONNECT?"HTTP API Request success.":
						val==DEVICE_RESOURCE_FULL?"Device Resource full.":
						val==DEVICE_INTERNAL_ERR?"Device internal error.":
						val==REQ_PARAMETER_ERR?"HTTP API Request Parameter error":
						val==AUTHENTICATION_ERR?"HTTP API Request Authetincation error.":
						"HTTP Error";
	}
	
	
	/**
	 * Same mapping as above, read from the "return_code" key of a map made by parseString.
	 */
	public static int checkResponse(Map<String,String> res)
	{
		int val = FAIL_TO_CONNECT;
		
		String ret_code = res.get("return_code");
		
		if(ret_code != null)
		{
			if(ret_code.equals("0x00000000"))
				val = SUCCESS_TO_CONNECT;
			else if(ret_code.equals("0x00000001"))
				val = DEVICE_RESOURCE_FULL;
			else if(ret_code.equals("0x00000002"))
				val = DEVICE_INTERNAL_ERR;
			else if(ret_code.equals("0x00000003"))
				val = REQ_PARAMETER_ERR;
			else if(ret_code.equals("0x00000004"))
				val = AUTHENTICATION_ERR;
		}
		
		return val;
	}
	
	/**
	 * Splits each line at its first '='. For example, "a=b=c" gives key "a" and value "b=c". Lines
	 * without '=' are dropped, and a later duplicate key replaces the earlier one.
	 */
	public static Map<String,String> parseString(String s)
	{
		Map<String,String> map = new HashMap<String,String>();
		BufferedReader in = new BufferedReader(new StringReader(s));
    	String result;
		try {
			while( (result = in.readLine()) != null)
			{
				int pos = result.indexOf("=");
				if(pos > -1)
				{
					String key = result.substring(0,pos);
					String value = result.substring(pos+1);
					map.put(key, value);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return map;
	} 

	@Override
	protected VolleyError parseNetworkError(VolleyError volleyError) {
		logger.debug("parseNetworkError Error");
		return super.parseNetworkError(volleyError);
	}
	
	@Override
	public void deliverError(VolleyError error) {
		logger.debug("Deliver Error");
		super.deliverError(error);
	}
	
	public void setUserNamePassword(String userName, String password)
	{
		this.mCredential = new UsernamePasswordCredentials(userName,password);
	}
	
	public void setChallengeHeader(Map<String, String> header)
	{
		this.mChallengeHeader = header;
	}
}
