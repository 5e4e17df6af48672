package com.dallaria.httpapi;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.Volley;

/**
 * Builds the app's Volley request queues on the given HttpStack (Volley's own when null).
 */
public class MyVolley {

	public static RequestQueue newRequestQueue(Context context, HttpStack stack) {
		return Volley.newRequestQueue(context, stack);
	}
}
