/*
 * Wraps one HttpRequestModel in a Volley StringRequest. Headers and form parameters are pulled
 * from the model only when Volley asks for them, and each response or error is passed on to
 * RequestResponse. getRequest exposes the built request so it can be queued.
 */
package com.cylanex.manager.connect;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.cylanex.manager.services.RequestResponse;

import java.util.HashMap;
import java.util.Map;

public class PostGetRequest {
    public HttpRequestModel InfoClass;
    public StringRequest request;
    public RequestResponse rr;

    public PostGetRequest(String url, RequestResponse rr, HttpRequestModel InfoClass, int timeout) {
        this(url, rr, InfoClass, false, timeout);
    }

    /**
     * With isGet true, Volley still calls getParams, but it does not put the parameters into the
     * URL or the body of a GET.
     */
    public PostGetRequest(String url, RequestResponse rr, final HttpRequestModel InfoClass, boolean isGet, int timeout) {
        this.rr = rr;
        request = new StringRequest(isGet ? Request.Method.GET : Request.Method.POST, url, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> modelHeaders = null;
                if (InfoClass != null)
                    modelHeaders = InfoClass.getHeaders();
                // Volley's default header map is empty and cannot be modified, so an empty result
                // is replaced by a new HashMap before merging.
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.isEmpty()) {
                    headers = new HashMap<String, String>();
                }
                if (modelHeaders != null)
                    headers.putAll(modelHeaders);
                try {
                    // Written after the model headers, so it overrides a model header with exactly
                    // the same key.
                    headers.put("User-agent", "bestever");
                } catch (Throwable th) {
                }

                return headers;
            }

            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> p = null;
                if (InfoClass != null)
                    p = InfoClass.getParams();
                // A null map from the model falls back to Volley's default, which sends no
                // parameters.
                if (p == null)
                    return super.getParams();
                return p;
            }

            @Override
            public Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The body is always decoded as UTF-8, whatever charset the response headers
                    // name. Volley's own parsing is used only if this throws.
                    String utf8String = new String(response.data, "UTF-8");
                    return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Throwable e) {
                    return super.parseNetworkResponse(response);
                }
            }

        };
        // One retry with a backoff multiplier of 1 doubles the timeout. With timeout 5000, the
        // retry waits up to 10000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(
                timeout,
                1,
                1f));
    }

    /**
     * Field initializers run before the constructor body, so this listener and errorListener
     * already exist when they are passed to StringRequest. Both read rr when the callback fires.
     */
    public Response.Listener<String> listener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            if (rr != null)
                rr.onSuccess(response);
        }
    };

    public Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (rr != null)
                rr.onFailure(error);
        }
    };


    public StringRequest getRequest() {
        return request;
    }
}
