/*
 * Receives the result of starting a payment; startPayment passes null authority, gateway URI and
 * intent when the start fails.
 */
package payment.gateway;

import android.content.Intent;
import android.net.Uri;

public interface PaymentIntentCallback {
    void onResult(int status, String authority, Uri gateway, Intent intent);
}
