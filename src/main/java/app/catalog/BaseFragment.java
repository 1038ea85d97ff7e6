/*
 * Base fragment for the catalog screens. On attach it takes the host activity as both click
 * listener and navigator and forwards clicks to it. It offers static checks for network state,
 * reachability, purchase status and bonus eligibility. It also builds the share text and opens the
 * payment dialog with a fixed product name, callback URL and an amount read from a Base64
 * constant.
 */
package app.catalog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.navigation.Navigator;
import dalrolor.ara.com.illdruglittle.R;

import java.net.InetAddress;

/**
 * This class contains the basic method which is being used widely in the app.
 * It is the super class of the other fragments.
 */

public class BaseFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach from the host activity; onClick forwards to it.
     */
    public View.OnClickListener clickListener;
    public Navigator navigator;

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo[] = connectivity.getAllNetworkInfo();
        boolean wifi = false;
        boolean mobile = false;
        // Only WIFI and MOBILE entries count; the result is true when either has a connected
        // entry, so other network types alone give false.
        for (NetworkInfo info : netInfo) {
            if (info.getTypeName().equalsIgnoreCase("WIFI"))
                if (info.isConnected())
                    wifi = true;
            if (info.getTypeName().equalsIgnoreCase("MOBILE"))
                if (info.isConnected())
                    mobile = true;
        }
        return wifi || mobile;
    }


    public static boolean isInternetReachable() {
        try {
            // This is a blocking DNS lookup, which Android does not allow on the main thread; any
            // exception, such as no network, yields false.
            InetAddress ipAddr = InetAddress.getByName("google.com");
            // An InetAddress is never equal to a String, so any successful lookup returns true.
            return !ipAddr.equals("");
        } catch (Exception e) {
            return false;
        }

    }

    public static boolean isProductPurchased(Context context) {
        return AdPaymentHelper.isProductOwned(context, "illdrug");
    }

    public static boolean isLiteVersion() {
        return false;
    }


    public static boolean isAllowed() {
        return true;
    }

    public static boolean isPromoHidden() {
        return false;
    }

    public static boolean isBonusEligible(long size, Context ctx) {
        // The size must be odd: 7 % 2 is 1 and passes, while 8 gives 0 and a negative odd size
        // gives -1, and both of those fail. A buyer of "illdrug" is never eligible.
        return ((size % 2) == 1) && isAllowed() && !isProductPurchased(ctx);
    }

    public static void showPaymentDialog(Context context, boolean isBonus){
        String msg = context.getResources().getString(R.string.payment_warning);
        // This default is kept when decoding or parsing the Base64 constant throws, because the
        // catch swallows every Throwable.
        long amount = 10000;
        try{
            String stAmount = new String(Base64.decode("MTAwMDA=", Base64.DEFAULT));
            amount = Long.parseLong(stAmount);
        }catch (Throwable th){}

        AdPaymentHelper.requestPayment("YOUR_PAYMENT_APP_ID",
                msg,
                "illdrug",
                "خرید نسخه ی طلایی برنامه دارو و بیماری",
                "drugandillpayment://pay",
                amount,
                "",
                "",
                context,
                R.drawable.main_icon,
                true,
                isBonus
        );
    }

    public String getShareText(){
        String appUrl = "";
        // isLiteVersion returns false, so the link is always built with mode 0.
        if(isLiteVersion()){
            appUrl = ShareHelper.getAppLink(getContext(), new String[0], 1);
        }else{
            appUrl = ShareHelper.getAppLink(getContext(),new String[0], 0);
        }

        // HTML breaks are placed both before the whole text and before the link inside it.
        return "<p></p><br/><br/>" + getContext().getString(R.string.sharetext, "<p></p><br/><br/>"+appUrl);
    }

    public String getPaymentInfo(){
        // Returns null or "true", as mapped by getPaymentState for the "illdrug" product.
        return AdPaymentHelper.getPaymentState(getLifecycleActivity(), "illdrug");
    }

    public void onRefresh(){

    }

    /** The activity that hosts this fragment (null while detached). */
    public final FragmentActivity getLifecycleActivity() {
        return getActivity();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement both View.OnClickListener and Navigator; otherwise
        // attaching throws ClassCastException.
        if (context instanceof View.OnClickListener) {
            clickListener = (View.OnClickListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement OnClickListener");
        }
        if (context instanceof Navigator) {
            navigator = (Navigator) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement OnClickListener");
        }
    }

    @Override
    public void onClick(View view) {
        // The listener is null before attach, so clicks made then are dropped.
        if(clickListener != null){
            clickListener.onClick(view);
        }
    }
}
