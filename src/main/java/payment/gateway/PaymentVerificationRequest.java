/*
 * Holds the authority, amount and merchant id needed to confirm a payment and renders them as the
 * JSON body that verifyPayment and handleCallback post.
 */
package payment.gateway;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentVerificationRequest {
    public long amount;
    public String authority;
    public String merchantId;

    public long getAmount() {
        return amount;
    }

    public String getAuthority() {
        return authority;
    }

    public String getMerchantId() {
        return merchantId;
    }

    /**
     * Authority, Amount and MerchantID are the field names the gateway reads; amount 5000 becomes
     * "Amount":5000, and with org.json a null authority or merchant id leaves its key out rather
     * than sending null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Authority", getAuthority());
        jsonObject.put("Amount", getAmount());
        jsonObject.put("MerchantID", getMerchantId());
        return jsonObject;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }
}
