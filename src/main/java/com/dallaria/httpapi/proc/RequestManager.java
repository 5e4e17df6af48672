/*
 * Holds one process-wide holder for the app's Volley request queue. init must run before
 * getInstance, or getInstance throws. Only the context from the first init call is kept. The queue
 * is created on the first getRequestQueue call with whatever HttpStack is set at that moment. A
 * later setHttpStack does not affect a queue that already exists.
 */
package com.dallaria.httpapi.proc;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpStack;
import com.dallaria.httpapi.MyVolley;

public class RequestManager {
	private static RequestManager me = null;
	private Context mContext = null;
	private RequestQueue mRequestQueue;
	private HttpStack mHttpStack = null;
	
	public RequestManager(Context context)
	{
		mContext = context;
	}
	
	public static void init(Context context)
	{
		if(me == null)
		{
			me = new RequestManager(context);
		}
	}
	
	public static RequestManager getInstance()
	{
		if(me == null)
		{
			throw new IllegalStateException("Request Manager is not init");
		}
		return me;
	}
	
	public RequestQueue getRequestQueue()
	{
		if(mRequestQueue == null)
		{
			// The queue is created once and then reused for every later call.
			mRequestQueue = MyVolley.newRequestQueue(mContext,mHttpStack);
		}
		return mRequestQueue;
	}
	
	public HttpStack getHttpStack() {
		return mHttpStack;
	}

	public void setHttpStack(HttpStack httpStack) {
		mHttpStack = httpStack;
	}

}
