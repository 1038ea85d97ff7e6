package payment.gateway;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * One call to the gateway. The setters fill it in; setCallback, the last call, sends it through
 * VolleyManager.
 */
public class GatewayRequest {
    private final Context context;
    private final String url;
    private byte mode;
    private int method;
    private JSONObject body;

    public GatewayRequest(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    // how many times a timed-out call is sent again
    public void setMode(byte mode) {
        this.mode = mode;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    public void setCallback(final PaymentCallback callback) {
        JsonObjectRequest request = new JsonObjectRequest(method, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onSuccess(response, response.optString("Authority", null));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse r = error.networkResponse;
                        callback.onFailure(r != null ? r.statusCode : -1,
                                r != null && r.data != null ? new String(r.data, StandardCharsets.UTF_8) : "");
                    }
                });
        // mode is the number of retries: 0 sends a payment call exactly once
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 5, mode, 1f));
        VolleyManager.getInstance(context).add(request);
    }
}
