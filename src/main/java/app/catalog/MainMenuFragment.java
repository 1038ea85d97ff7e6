/*
 * Builds the main menu. onCreateView wires every menu button and the discount image to onClick,
 * which maps each view id to a Navigator screen, the payment dialog or the side menu. When
 * AdPaymentHelper reports no payment, it shows the promotion code from CylanexSys after a
 * one-second delay. Unless the promo is hidden, it also registers a sign-up listener that repeats
 * that display and asks the navigator to refresh the purchase state on the main thread. onResume
 * shows the discount image only while getPaymentInfo returns non-null.
 */
package app.catalog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.navigation.Navigator;
import com.cylanex.CylanexSys;
import com.cylanex.Utils;
import com.cylanex.manager.services.listener.SignUpCompleateListener;

import dalrolor.ara.com.illdruglittle.R;

public class MainMenuFragment extends BaseFragment {
    public ViewGroup menuView;
    public ImageView discountImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.checkCode(getContext(), getLifecycleActivity(), "RTVFOUI4RTYwMUUzNkUwRjdBRDgzMUVBQ0M5MkM2M0NGMDNGOEEyRQ==", "OTI3QjExQzhBQzk2MTJBNUEwNjZFNjhGODIzNkE5NDVGRDJDREJBOA==");
        // Passing -1 clears the whole saved back path, so navigation starts afresh from this
        // screen.
        navigator.trimSavedPath(-1);
        menuView = (ViewGroup) inflater.inflate(R.layout.main_menu, container, false);
        menuView.findViewById(R.id.btn_about).setOnClickListener(this);
        menuView.findViewById(R.id.btn_find_ill).setOnClickListener(this);
        menuView.findViewById(R.id.btn_ill).setOnClickListener(this);
        menuView.findViewById(R.id.btn_drug).setOnClickListener(this);
        menuView.findViewById(R.id.btn_labtest).setOnClickListener(this);
        menuView.findViewById(R.id.btn_drug_groups).setOnClickListener(this);
        menuView.findViewById(R.id.btn_menu).setOnClickListener(this);
        discountImage = menuView.findViewById(R.id.imgdiscount);
        discountImage.setOnClickListener(this);
        // The promotion code and the sign-up listener are set up only for users without a payment.
        if (!AdPaymentHelper.hasPayment(getContext())) {
            showPromotionCode();
            if (!isPromoHidden()) {
                CylanexSys.setSignUpCompleateListener(new SignUpCompleateListener() {
                    @Override
                    public void signupCompleate() {
                        Handler handler = new Handler(Looper.getMainLooper());
                        boolean posted;
                        // Posting runs both refreshes on the main thread, whatever thread
                        // calls signupCompleate.
                        do {
                            // Handler.post returns false when the main looper is quitting, and the
                            // loop repeats the post until it is accepted.
                            posted = handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showPromotionCode();
                                    navigator.refreshPurchaseState();
                                }
                            });
                        } while(!posted);
                    }
                }, getContext());
            }
        }
        return menuView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluated on every resume, so a change in getPaymentInfo made while another screen
        // was shown takes effect on return.
        discountImage.setVisibility(getPaymentInfo() != null ? View.VISIBLE : View.GONE);
    }

    public final void showPromotionCode() {
        // Starts the first attempt with the retry count at 0.
        tryShowPromotionCode(0);
    }

    /**
     * Posts one attempt to the main thread with a 1000 ms delay. If the attempt throws any
     * Throwable, it schedules the next one while retry is below 5. At most six attempts run, each
     * a second after the previous: retries 0 to 4 each schedule another, and retry 5 stops.
     */
    public final void tryShowPromotionCode(final int retry) {
        Handler handler = new Handler(Looper.getMainLooper());
        boolean posted;
        do {
            posted = handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!isPromoHidden()) {
                            String promoCode = CylanexSys.getPromotionId(getContext());
                            // The label text is set only when an id is returned, but the click
                            // handler that opens the payment dialog is attached either way.
                            if (promoCode != null) ((TextView) menuView.findViewById(R.id.txtcode)).setText(getString(R.string.appcodee, promoCode));
                            menuView.findViewById(R.id.txtcode).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showPaymentDialog(getContext(), false);
                                }
                            });
                        } else {
                            // When the promo is hidden, the code label is removed from the layout.
                            menuView.findViewById(R.id.txtcode).setVisibility(View.GONE);
                        }
                    }
                    catch (Throwable e) {
                        if (retry < 5) tryShowPromotionCode(retry + 1);
                    }
                }
            }, 1000);
        } while (!posted);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_about:
                // About is opened without adding to the back stack, unlike every other screen in
                // this switch.
                navigator.navigateTo(Navigator.Screen.about, Navigator.NavDirection.forward, false);
                break;
            case R.id.btn_find_ill:
                navigator.navigateTo(Navigator.Screen.ill_determine, Navigator.NavDirection.forward, true);
                break;
            case R.id.btn_ill:
                navigator.navigateTo(Navigator.Screen.ill_search, Navigator.NavDirection.forward, true);
                break;
            case R.id.btn_drug:
                navigator.navigateTo(Navigator.Screen.drug_search, Navigator.NavDirection.forward, true);
                break;
            case R.id.imgdiscount:
                // The discount image opens the dialog with the activity and true, while the code
                // label passes the context and false.
                showPaymentDialog(getLifecycleActivity(), true);
                break;
            case R.id.btn_labtest:
                navigator.navigateTo(Navigator.Screen.lab_search, Navigator.NavDirection.forward, true);
                break;
            case R.id.btn_drug_groups:
                navigator.navigateTo(Navigator.Screen.drug_groups, Navigator.NavDirection.forward, true);
                break;
            case R.id.btn_menu:
                navigator.openMenu();
                break;
        }
    }
}
