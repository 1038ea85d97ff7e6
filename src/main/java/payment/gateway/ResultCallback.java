/*
 * Reports the outcome of handleCallback's verification together with the pending payment request.
 */
package payment.gateway;

public interface ResultCallback {
    void onResult(boolean succeed, String reference, PaymentRequest orderData);
}
