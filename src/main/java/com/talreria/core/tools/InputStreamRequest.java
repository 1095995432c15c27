/*
 * Hands callers the raw HTTP response body through Volley. parseNetworkResponse wraps the
 * downloaded bytes and sets the cache entry from the headers, and deliverResponse passes the
 * stream on to the listener.
 */
package com.talreria.core.tools;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A Volley request whose result is the response body as a stream.
 */
public class InputStreamRequest extends Request<InputStream> {
    private final Response.Listener<InputStream> listener;

    public InputStreamRequest(int method, String url, Response.Listener<InputStream> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<InputStream> parseNetworkResponse(NetworkResponse response) {
        // The whole body is already in memory, so the stream reads from that byte array. Cache
        // headers feed Volley's usual caching rules.
        return Response.<InputStream>success(new ByteArrayInputStream(response.data), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(InputStream response) {
        // The listener may be null, and then the stream is simply dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
