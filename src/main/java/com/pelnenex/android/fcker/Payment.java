/*
 * Sells one product through the Zarinpal gateway and records the sale in Settings. N packs the
 * purchase into extras and starts either PayPromo or this activity. handle runs on create and on
 * each new intent. Without data it asks to confirm, and pay sends the request and opens the
 * StartPay page. The page comes back as an intent carrying a data URI, which handle passes to the
 * gateway for checking. Only a verified result writes the PAYMENT_ keys that record, o, p and E
 * read. The static pendingSku and the gateway's pendingRequest carry the purchase from pay to that
 * return.
 */
package com.pelnenex.android.fcker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.resources.StringIds;
import app.share.lib.core.locale.LocaleHelper;
import app.catalog.ShareHelper;

import com.cylanex.sharedPreferences.Settings;
import com.google.gson.Gson;

import payment.gateway.PaymentIntentCallback;
import payment.gateway.PaymentRecord;
import payment.gateway.PaymentRequest;
import payment.gateway.ResultCallback;
import payment.gateway.ZarinpalGateway;

/**
 * Buys a product through the Zarinpal gateway: the request, the StartPay page in the browser, the
 * return link (this activity's intent filter) and the verification. Only a verified payment is
 * stored, and the statics read that store.
 */
public class Payment extends Activity {
    /**
     * Extra keys written by N. This class reads SKU, DESCRIPTION, WARNING and CANCEL_MSG in
     * handle, and APP_ID, AMOUNT, DESCRIPTION and CALLBACK_URL in pay.
     */
    public static final String KEY_APP_ID = "KEY_APP_ID";
    public static final String KEY_WARNING = "KEY_WARNING";
    public static final String KEY_SKU = "KEY_SKU";
    public static final String KEY_DESCRIPTION = "KEY_DESCRIPTION";
    public static final String KEY_CALLBACK_URL = "KEY_CALLBACK_URL";
    public static final String KEY_AMOUNT = "KEY_AMOUNT";
    public static final String KEY_CANCEL_MSG = "KEY_CANCEL_MSG";
    public static final String KEY_REG_REQUEST = "KEY_REG_REQUEST";
    public static final String KEY_BONUS = "KEY_BONUS";
    public static final String KEY_IMAGE_ID = "KEY_IMAGE_ID";
    public static final String KEY_APP_NAME = "KEY_APP_NAME";
    public static final String KEY_MAX_COUNT_PROMOTION = "KEY_MAX_COUNT_PROMOTION";
    // people to invite on the Promotion screen (the invite5people text)
    public static final int MAX_COUNT_PROMOTION = 5;

    // the product of the payment the gateway is waiting for; kept as long as the gateway's own
    // pending request
    static String pendingSku;

    @Override
    public void attachBaseContext(Context newBase) {
        // The language comes from the hashed key LANG, defaulting to "en". It is applied before
        // onCreate, so every getString here uses it.
        super.attachBaseContext(LocaleHelper.wrap(newBase, Settings.getSetting(
                Settings.getMd5Hash("LANG"), "en", newBase)));
    }

    /** Starts a purchase: the buy-or-share choice (PayPromo), or straight the payment when not enabled. */
    public static void N(String appId, String warning, String sku, String description, String callbackUrl,
                         long amount, String cancelMsg, String regRequest, Context context, int iconRes,
                         boolean enabled, boolean isBonus) {
        // With enabled, the extras go to PayPromo instead of straight to the payment.
        Intent intent = new Intent(context, enabled ? PayPromo.class : Payment.class);
        intent.putExtra(KEY_APP_ID, appId);
        intent.putExtra(KEY_WARNING, warning);
        intent.putExtra(KEY_SKU, sku);
        intent.putExtra(KEY_DESCRIPTION, description);
        intent.putExtra(KEY_CALLBACK_URL, callbackUrl);
        // Stored as a long because pay reads it with getLongExtra. A value put as an int would
        // read back as the default 0.
        intent.putExtra(KEY_AMOUNT, amount);
        intent.putExtra(KEY_CANCEL_MSG, cancelMsg);
        intent.putExtra(KEY_REG_REQUEST, regRequest);
        intent.putExtra(KEY_BONUS, isBonus);
        intent.putExtra(KEY_IMAGE_ID, iconRes);
        intent.putExtra(KEY_APP_NAME, ShareHelper.getAppName(context));
        intent.putExtra(KEY_MAX_COUNT_PROMOTION, MAX_COUNT_PROMOTION);
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-activity Context needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The verified payment of this product, or null. */
    public static PaymentRecord record(Context context, String sku) {
        // The key is the MD5 of "PAYMENT_" plus the sku, the same key the verified callback
        // writes.
        String json = Settings.getSetting(Settings.getMd5Hash("PAYMENT_" + sku), (String) null, context);
        return json == null ? null : new Gson().fromJson(json, PaymentRecord.class);
    }

    /** Purchased: a verified payment of this product is stored. */
    public static boolean o(Context context, String sku) {
        return record(context, sku) != null;
    }

    /** Any verified payment stored. */
    public static boolean p(Context context) {
        // The key PAYMENT holds the sku of the latest verified payment, so this is true once any
        // payment has been verified.
        return Settings.getSetting(Settings.getMd5Hash("PAYMENT"), (String) null, context) != null;
    }

    /** The discount record kept for this product, or null. */
    public static String C(Context context, String sku) {
        // Nothing in this class writes the DISCOUNT_ key; it is only read here.
        return Settings.getSetting(Settings.getMd5Hash("DISCOUNT_" + sku), (String) null, context);
    }

    /** Owned: a product is owned only by buying it. */
    public static boolean E(Context context, String sku) {
        // Same answer as o.
        return o(context, sku);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaced so that later getIntent calls, such as the cancel button's, read this intent's
        // extras.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            // back from the StartPay page through the callback link
            final ZarinpalGateway gateway = ZarinpalGateway.getInstance(getApplicationContext());
            // A return with nothing pending, such as one already recorded (success clears it
            // below), closes without a message.
            if (gateway.pendingRequest == null) {
                finish();
                return;
            }
            gateway.handleCallback(data, new ResultCallback() {
                @Override
                public void onResult(boolean succeed, String reference, PaymentRequest order) {
                    // Stored only when the gateway reports success and a sku is pending; any other
                    // case shows bad_payment.
                    if (succeed && pendingSku != null) {
                        PaymentRecord paid = new PaymentRecord(order.getAuthority(), reference, order.getMerchantId(),
                                order.getAmount(), 100, 0, null, null);
                        // This per-product record is what record, o and E read.
                        Settings.setSetting(Settings.getMd5Hash("PAYMENT_" + pendingSku), new Gson().toJson(paid), Payment.this);
                        // Holds only the latest sku; p reads it.
                        Settings.setSetting(Settings.getMd5Hash("PAYMENT"), pendingSku, Payment.this);
                        // Cleared so that the same return link arriving again ends at the
                        // pendingRequest check.
                        gateway.pendingRequest = null;
                        showResult(getString(StringIds.thanks_for_buying));
                    } else {
                        showResult(getString(StringIds.bad_payment));
                    }
                }
            });
            return;
        }
        final String sku = intent.getStringExtra(KEY_SKU);
        // A product that already has a verified record skips the dialog and shows before_paid.
        if (o(this, sku)) {
            showResult(getString(StringIds.before_paid));
            return;
        }
        // Not cancelable, so back does not close it; only buy or cancel proceed.
        new AlertDialog.Builder(this)
                .setTitle(intent.getStringExtra(KEY_DESCRIPTION))
                .setMessage(intent.getStringExtra(KEY_WARNING))
                .setCancelable(false)
                .setPositiveButton(StringIds.buy_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pay(sku);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String cancelMsg = getIntent().getStringExtra(KEY_CANCEL_MSG);
                        // The cancel message is shown only when one was given and is non-empty.
                        if (cancelMsg != null && cancelMsg.length() > 0) {
                            Toast.makeText(Payment.this, cancelMsg, Toast.LENGTH_LONG).show();
                        }
                        finish();
                    }
                }).show();
    }

    private void pay(String sku) {
        Intent intent = getIntent();
        PaymentRequest request = ZarinpalGateway.newRequest();
        request.setMerchantId(intent.getStringExtra(KEY_APP_ID));
        // A missing amount extra becomes 0.
        request.setAmount(intent.getLongExtra(KEY_AMOUNT, 0));
        request.setDescription(intent.getStringExtra(KEY_DESCRIPTION));
        request.setCallbackUrl(intent.getStringExtra(KEY_CALLBACK_URL));
        // Set before the request so the return path knows which sku to record. Each pay overwrites
        // it.
        pendingSku = sku;
        ZarinpalGateway.getInstance(getApplicationContext()).startPayment(request, new PaymentIntentCallback() {
            @Override
            public void onResult(int status, String authority, Uri gateway, Intent page) {
                // Only status 100 with a page opens the browser. Any other status, a null page, or
                // a failing startActivity falls through to bad_payment.
                if (status == 100 && page != null) {
                    try {
                        // the StartPay page; it returns to this activity through the callback link
                        startActivity(page);
                        // The outcome arrives later as an intent with data, handled by handle.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showResult(getString(StringIds.bad_payment));
            }
        });
    }

    private void showResult(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(StringIds.ok_option, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Every result dialog ends the activity when it closes, however it is
                        // dismissed.
                        finish();
                    }
                }).show();
    }
}
