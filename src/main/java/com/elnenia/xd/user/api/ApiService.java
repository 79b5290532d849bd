package com.elnenia.xd.user.api;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's Volley requests, on one request queue.
 */
public class ApiService {

	public UserImpl userImpl;

	public ApiService(Context context) {
		RequestQueue queue = Volley.newRequestQueue(context.getApplicationContext());
		userImpl = new UserImpl(queue);
	}
}
