/*
 * Reports whether verifyPayment succeeded, with the authority checked and the returned reference.
 */
package payment.gateway;

public interface VerifyCallback {
    void onVerified(boolean success, String authority, String reference);
}
