/*
 * Plain data holder for one payment: authority, reference id, merchant id, amount, status, code,
 * callback URL and description, each mapped by Gson to a one-letter JSON key.
 */
package payment.gateway;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson-serializable record of a payment.
 */
public class PaymentRecord {

    @Expose
    @SerializedName(value = "a")
    public String authority;
    @Expose
    @SerializedName(value = "b")
    public String refId;
    @Expose
    @SerializedName(value = "c")
    public String merchantId;

    @Expose
    @SerializedName(value = "d")
    public long amount;

    @Expose
    @SerializedName(value = "e")
    public int status;

    @Expose
    @SerializedName(value = "f")
    public int code;

    @Expose
    @SerializedName(value = "g")
    public String callbackUrl;

    @Expose
    @SerializedName(value = "h")
    public String description;

    /**
     * constructor without parameters
     */
    public PaymentRecord() {
    }

    public PaymentRecord(String authority, String refId, String merchantId, long amount, int status, int code, String callbackUrl, String description) {
        this.authority = authority;
        this.refId = refId;
        this.merchantId = merchantId;
        this.amount = amount;
        this.status = status;
        this.code = code;
        this.callbackUrl = callbackUrl;
        this.description = description;
    }

    /**
     * Joins only the first four fields with newlines: authority A1, refId R9, merchant M and
     * amount 500 give the four lines A1, R9, M and 500; a null field prints as null.
     */
    @Override
    public String toString() {
        return authority + "\n" + refId + "\n" + merchantId + "\n" + amount;
    }
}
