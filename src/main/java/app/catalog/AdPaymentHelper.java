/*
 * Static wrappers that route promotion, purchase and ad calls to outside payment and promotion
 * classes and to the Google Mobile Ads SDK. Most methods pass their arguments straight through.
 * getPaymentState turns the result into null or "true". initAds either shows a banner ad or, when
 * the "illdrug" product is purchased, asks the activity to remove its banner views.
 */
package app.catalog;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.pelnenex.android.fcker.Payment;
import com.pelnenex.android.fcker.Promotion;

import dalrolor.ara.com.illdruglittle.R;
import dalrolor.ara.com.illdruglittle.mine.MainActivity;

public class AdPaymentHelper {
    public static boolean isPromotionEnabled(Context context){
        return Promotion.isCodeSaved(context);
    }

    public static boolean isPurchased(Context context, String sku){
        return Payment.o(context, sku);
    }

    public static boolean hasPayment(Context context){
        return Payment.p(context);
    }

    public static String getPaymentState(Context ctx, String sku){
        Object tmp = Payment.C(ctx, sku);
        // Any non-null result maps to the literal "true", so callers get a string and never the
        // object itself.
        return (tmp == null) ? null : "true";
    }
    public static void initAds(MainActivity activity){
        // Ads are set up only while the "illdrug" product is not purchased.
        if(!isPurchased(activity, "illdrug")){
            MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    System.out.println("admob initied");
                }
            });
            AdView banner = new AdView(activity);
            banner.setAdSize(AdSize.BANNER);
            // getIdentifier returns 0 when no such string resource exists, so the fixed unit id
            // below is the fallback.
            int id = activity.getResources().getIdentifier("ad_banner_id", "string", activity.getPackageName());
            String bannerId =(id > 0) ? activity.getResources().getString(id) : "ca-app-pub-3940256099942544/6300978111";
            // The size and unit id are both set before loadAd, which the AdView requires.
            banner.setAdUnitId(bannerId);
            ((com.cylanex.manager.views.baners.AdView)activity.findViewById(R.id.banner)).addView(banner);
            AdRequest adRequest = new AdRequest.Builder().build();
            banner.loadAd(adRequest);
        }else{
            activity.removeBannerViews();
        }
    }

    public static boolean isProductOwned(Context ctx, String sku){
        return Payment.E(ctx, sku);
    }

    public static boolean isSupported(){
        // Constant result; no check is made.
        return true;
    }

    public static void setPromotionState(Context context, boolean state){
        Promotion.showSignUpDialog(context,state);
    }

    public static void requestPayment(String promoCode, String promoWarning, String prodName, String descr, String callbackUrl, long amount, String cancelMsg, String regRequest, Context context, int iconResid, boolean enabled, boolean isBonus) {
        // All twelve arguments are passed through in the same order.
        Payment.N(promoCode, promoWarning, prodName, descr, callbackUrl,
                amount, cancelMsg, regRequest, context, iconResid, enabled, isBonus);
    }
}
