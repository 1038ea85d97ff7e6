/*
 * Drives a payment through the gateway in two steps that share the pendingRequest field.
 * startPayment stores the request, posts its JSON to the start URL and, from the returned
 * Authority, builds a VIEW intent for the redirect page, also writing that authority back into the
 * stored request. When the app later receives the gateway's return URI, handleCallback checks its
 * Status and Authority against pendingRequest and posts a verification using the stored amount and
 * merchant id. verifyPayment performs the same verification for an authority, amount and merchant
 * id given directly, without touching pendingRequest.
 */
package payment.gateway;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton client that starts Zarinpal payments and verifies their results.
 */
@SuppressLint("StaticFieldLeak")
public class ZarinpalGateway {

    /**
     * Created by the first getInstance call; the context of that first call is kept for every
     * later request.
     */
    public static ZarinpalGateway instance;
    public Context context;
    /**
     * Set by startPayment and read by getPendingAmount and handleCallback; it is the same object
     * whose authority startPayment's response fills in.
     */
    public PaymentRequest pendingRequest;

    public ZarinpalGateway(Context context) {
        this.context = context;
    }

    public static ZarinpalGateway getInstance(Context context) {
        if (instance == null)
            instance = new ZarinpalGateway(context);
        return instance;
    }

    // amount of the last pending payment request, or 0 if there is none
    public long getPendingAmount() {
        return pendingRequest != null ? pendingRequest.getAmount() : 0L;
    }

    public static PaymentRequest newRequest() {
        return new PaymentRequest();
    }

    public void startPayment(final PaymentRequest request, final PaymentIntentCallback callback) {
        pendingRequest = request;
        // Any exception thrown inside this try lands in the outer catch, which only prints it, so
        // callback is not invoked in that case.
        try {
            GatewayRequest gatewayRequest = new GatewayRequest(context, PaymentRequest.getStartUrl());
            // set request mode
            gatewayRequest.setMode((byte) 0);
            // set http method
            gatewayRequest.setMethod(Request.Method.POST);
            JSONObject jsonObject = request.toJson();

            // set request body
            gatewayRequest.setBody(jsonObject);
            gatewayRequest.setCallback(new PaymentCallback() {
                @Override
                public void onSuccess(JSONObject response, String authority) {
                    try {
                        // The authority argument is ignored; Status and Authority are taken from
                        // the response body.
                        int status = response.getInt("Status");
                        String auth = response.getString("Authority");
                        // Storing the authority on request, which is also pendingRequest, is what
                        // lets handleCallback match the return URI to this payment.
                        request.setAuthority(auth);
                        Uri gateway = Uri.parse(PaymentRequest.getRedirectUrl(auth));
                        Intent intent = new Intent(Intent.ACTION_VIEW, gateway);
                        callback.onResult(status, auth, gateway, intent);
                    } catch (JSONException e) {
                        // Without Status or Authority the start is reported as failed.
                        e.printStackTrace();
                        // optInt yields 0 when Status is missing or not a number.
                        callback.onResult(response.optInt("Status"), null, null, null);
                    }
                }

                @Override
                public void onFailure(int statusCode, String body) {
                    try {
                        System.out.println(body);
                        // The Status field of a JSON body is reported; any other body reports the
                        // HTTP status code (-1 without a response).
                        int status = new JSONObject(body).getInt("Status");
                        callback.onResult(status, null, null, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onResult(statusCode, null, null, null);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void verifyPayment(final String authority, final long amount, final String merchantId, final VerifyCallback callback) {
        PaymentVerificationRequest verificationRequest = new PaymentVerificationRequest();
        verificationRequest.setAmount(amount);
        verificationRequest.setMerchantId(merchantId);
        verificationRequest.setAuthority(authority);
        try {
            String url = String.format("https://www.%szarinpal.com/pg/rest/WebGate/PaymentVerification.json", "");
            GatewayRequest gatewayRequest = new GatewayRequest(context, url);
            gatewayRequest.setBody(verificationRequest.toJson());
            gatewayRequest.setMethod(Request.Method.POST);
            gatewayRequest.setMode((byte) 0);
            gatewayRequest.setCallback(new PaymentCallback() {
                @Override
                public void onSuccess(JSONObject response, String auth) {
                    try {
                        // If RefID or Status is missing, the exception is only printed and
                        // callback receives nothing.
                        String ref = response.getString("RefID");
                        int status = response.getInt("Status");
                        // Only gateway status 100 counts as success; the authority reported is the
                        // method argument, not one from the response.
                        callback.onVerified(status == 100, authority, ref);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, String body) {
                    // Failures report an empty reference here, whereas handleCallback reports
                    // null.
                    callback.onVerified(false, authority, "");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean handleCallback(Uri data, final ResultCallback callback) {
        // Android's getQueryParameter throws on non-hierarchical URIs, so those are rejected
        // first, as are a null URI and a missing pending request, all returning false without
        // calling back.
        if (data != null && pendingRequest != null && data.isHierarchical()) {
            // Status must equal OK exactly: Status=OK&Authority=A12 with pending authority A12
            // proceeds to verification, while Status=NOK or a different authority goes to the else
            // branch.
            final boolean isOk = data.getQueryParameter("Status").equals("OK");
            String authority = data.getQueryParameter("Authority");
            if (authority.equals(pendingRequest.getAuthority()) && isOk) {
                PaymentVerificationRequest verificationRequest = new PaymentVerificationRequest();
                // Amount and merchant id come from the pending request, not from the URI.
                verificationRequest.setAmount(pendingRequest.getAmount());
                verificationRequest.setMerchantId(pendingRequest.getMerchantId());
                verificationRequest.setAuthority(authority);
                try {
                    GatewayRequest gatewayRequest = new GatewayRequest(context, PaymentRequest.getVerifyUrl());
                    gatewayRequest.setBody(verificationRequest.toJson());
                    gatewayRequest.setMethod(Request.Method.POST);
                    gatewayRequest.setMode((byte) 0);
                    gatewayRequest.setCallback(new PaymentCallback() {
                        @Override
                        public void onSuccess(JSONObject response, String authority) {
                            try {
                                String reference = response.getString("RefID");
                                int status = response.getInt("Status");
                                // pendingRequest is read when the response arrives, so a
                                // startPayment call made in between would make this report the
                                // newer request.
                                callback.onResult(status == 100, reference, pendingRequest);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String body) {
                            callback.onResult(false, null, pendingRequest);
                        }
                    });
                    // true means a verification request was set up and its result comes later
                    // through callback; the rejection branch calls back at once yet still returns
                    // false.
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A status other than OK or a mismatched authority reports failure immediately
                // without contacting the gateway.
                callback.onResult(false, null, pendingRequest);
            }
        }
        return false;
    }
}
