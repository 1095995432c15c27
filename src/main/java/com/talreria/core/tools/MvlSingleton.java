/*
 * Lazily builds one Volley request queue per process; later getInstance calls return it and ignore
 * their context.
 */
package com.talreria.core.tools;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's Volley request queue.
 */
public class MvlSingleton {
    private static MvlSingleton instance;

    private final RequestQueue requestQueue;

    private MvlSingleton(Context context) {
        // Only the application context is kept, so the queue never holds the first caller's
        // activity.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized MvlSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new MvlSingleton(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
