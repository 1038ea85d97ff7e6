/*
 * Holds one payment order's fields and builds the JSON body for the gateway's start call. Static
 * helpers return the three gateway addresses: the REST start call, the browser page for a given
 * authority, and the REST verification call.
 */
package payment.gateway;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One payment order in Zarinpal's WebGate form, and the WebGate addresses.
 */
public class PaymentRequest {
    /**
     * All three addresses share this prefix, so changing it moves the start, redirect and verify
     * addresses together.
     */
    private static final String BASE = "https://www.zarinpal.com/pg/";

    private String merchantId;
    private long amount;
    private String description;
    private String callbackUrl;
    private String authority;

    public static String getStartUrl() {
        return BASE + "rest/WebGate/PaymentRequest.json";
    }

    /**
     * The authority is appended after StartPay/ exactly as given, with no encoding.
     */
    public static String getRedirectUrl(String authority) {
        return BASE + "StartPay/" + authority;
    }

    public static String getVerifyUrl() {
        return BASE + "rest/WebGate/PaymentVerification.json";
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    /**
     * Fields that were never set are null, and JSONObject.put with a null value removes the key,
     * so an unset description or callback URL is left out rather than sent empty. Amount is
     * written as a JSON number.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("MerchantID", merchantId);
        json.put("Amount", amount);
        json.put("Description", description);
        json.put("CallbackURL", callbackUrl);
        return json;
    }
}
