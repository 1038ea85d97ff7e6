/*
 * Shows the about screen. Taps on the two link texts open each tapped text as a link, and taps on
 * the logo count up until the promotion code is shown. When promo hiding is off, the code is shown
 * as soon as the view is built, and tapping it opens the payment dialog without the bonus flag.
 */
package app.catalog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylanex.CylanexSys;

import dalrolor.ara.com.illdruglittle.R;

/**
 * This class controls the controles located in fragment about
 */

public class AboutFragment extends BaseFragment {

    public View aboutView;
    /**
     * Counts logo taps on this instance; onCreateView does not reset it, so it starts at 0 only
     * for a new fragment object.
     */
    public int clickCount = 0;

    public final void showPromotionCode() {
        final Context context = getContext();
        String code = CylanexSys.getPromotionId(context);
        // When the lookup returns null, nothing is written and the text view keeps its inflated
        // content.
        if(code != null){
            ((TextView)aboutView.findViewById(R.id.txtcode)).setText(getString(R.string.appcodee, code));
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txt_website:
            case R.id.txt_insta:
                // The URL passed on is the tapped view's own displayed text.
                ShareHelper.openUrl(getLifecycleActivity(), ((TextView)view).getText().toString());
                break;
            case R.id.img_btn_about:
                // the promotion code is revealed after repeated taps on the logo
                if(clickCount > 5){
                    // Taps 1 to 6 only raise the count from 0 to 6; the seventh tap and every
                    // later one show the code.
                    showPromotionCode();
                }else{
                    ++clickCount;
                }
                break;
        }
    }


    //creates the required components for the fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        navigator.trimSavedPath(-1);
        aboutView = inflater.inflate(R.layout.about, container, false);
        aboutView.findViewById(R.id.txt_website).setOnClickListener(this);
        aboutView.findViewById(R.id.txt_insta).setOnClickListener(this);
        aboutView.findViewById(R.id.img_btn_about).setOnClickListener(this);
        // isPromoHidden in BaseFragment returns false, so this branch runs: the code shows at once
        // and becomes tappable.
        if(!isPromoHidden()) {
            showPromotionCode();
            aboutView.findViewById(R.id.txtcode).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The payment dialog is opened with isBonus false.
                    showPaymentDialog(getContext(), false);
                }
            });
        }
        return aboutView;
    }
}
