/*
 * Volley request that hands the raw response body to the listener and keeps the response headers
 * in a public field for the caller to read.
 */
package com.cylanex.manager.connect.annotation;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * Downloads a file's bytes; the answer's headers stay readable in responseHeaders.
 */
public class FileRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> listener;
    private final Map<String, String> params;
    public Map<String, String> responseHeaders;

    public FileRequest(int method, String url, Response.Listener<byte[]> listener,
                       Response.ErrorListener errorListener, Map<String, String> params) {
        super(method, url, errorListener);
        // Caching is off, so each call goes to the network rather than to a cached copy.
        setShouldCache(false);
        this.listener = listener;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // This is set on Volley's network thread before success is returned, so it is filled by
        // the time deliverResponse runs.
        responseHeaders = response.headers;
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
}
