/*
 * Receives a gateway request's JSON response on success, or its status code and raw body on
 * failure.
 */
package payment.gateway;

import org.json.JSONObject;

public interface PaymentCallback {
    void onSuccess(JSONObject response, String authority);
    void onFailure(int statusCode, String body);
}
