/*
 * Sends a timeline search query and turns the device's plain-text reply into JSON for the model
 * type given to the parent class. Callers set the four query fields through setParams or the
 * individual setters before the request is queued. getParams sends those fields as form values,
 * and makeJSON later reads the reply line by line. Both methods depend on the same count value.
 */
package com.dallaria.httpapi.proc;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.dallaria.httpapi.NfApiSearchTimelineModel;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class NfApiSearchTimelineRequest extends NfApiJsonRequest<NfApiSearchTimelineModel>{

	private long start_time = 0;
	private int resolution = 0;
	private int count = 0;
	private boolean split_channel = false;
	private static final String uripath = "/cgi-bin/webra_fcgi.fcgi?api=search.timeline";
	
	public NfApiSearchTimelineRequest(int method, String hscheme, String host,
			int port, Response.Listener<NfApiSearchTimelineModel> mListener,
			Response.ErrorListener errorListener) throws MalformedURLException {
		super(method, hscheme, host, port, uripath, NfApiSearchTimelineModel.class, null, null, mListener,
				errorListener);
	}

	/**
	 * Splits the body on CRLF and keeps only lines that contain '='. Integer values become numbers
	 * and other values stay strings. RTRes is cut into a JSON array of fixed-width pieces.
	 */
	@Override
	protected JsonObject makeJSON(String s) throws Exception
	{
		JsonObject js = new JsonObject();
		String[] sp = s.split("\r\n");
		for(String b:sp)
		{
			String[] sp2 = b.split("=");
			if(sp2.length > 1)
			{
				if(sp2[0].equals("RTRes"))
				{
					// The RTRes length must be a multiple of count, and count must be non-zero, or
					// the modulo throws. For example, "AABBCC" with count 2 gives
					// ["AA","BB","CC"].
					if(sp2[1].length()%count != 0) throw new Exception("Invalid RTRes");
					int idx = 0;
					JsonArray ja = new JsonArray();
					while(idx < sp2[1].length())
					{
						ja.add(new JsonPrimitive(sp2[1].substring(idx, idx+count)));
						idx += count;
					}
					js.add("RTRes", ja);
				}
				else{
					Integer number;
					try {
						number = Integer.valueOf(sp2[1]);
					} catch (NumberFormatException e) {
						number = null;
					}
					if(number != null)
					{
						js.addProperty(sp2[0], number);
					}
					else
					{
						
						js.addProperty(sp2[0], sp2[1]);
					}
				}
			}
		}
		return js;
	} 
	
	@Override
	protected Map<String, String> getParams()
			throws AuthFailureError {

		// The parent's parameters are added last, so they replace any of these four keys that
		// share a name.
		Map<String, String> params = new HashMap<String, String>();
		params.put("start_time",Long.toString(start_time));
		params.put("resolution", Integer.toString(resolution));
		params.put("count", Integer.toString(count));
		params.put("split_channel", split_channel?"1":"0");
		params.putAll(super.getParams());
		return params;
	}
	

	public void setParams(long start_time,int resolution,int count,boolean split_channel)
	{
		this.setStart_time(start_time);
		this.setResolution(resolution);
		this.setCount(count);
		this.setSplit_channel(split_channel);
	}
	
	public long getStart_time() {
		return start_time;
	}

	public void setStart_time(long start_time) {
		this.start_time = start_time;
	}

	public int getResolution() {
		return resolution;
	}

	public void setResolution(int resolution) {
		this.resolution = resolution;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isSplit_channel() {
		return split_channel;
	}

	public void setSplit_channel(boolean split_channel) {
		this.split_channel = split_channel;
	}
	
	public static String getUripath()
	{
		return uripath;
	}

}
