/*
 * Shows one advertisement as a popup interstitial. It picks the content view that matches the ad's
 * type and wraps it in an anonymous AdView whose parent group is that view. It then stretches both
 * to fill the popup and applies the ad's own in and out animations. The static show() builds the
 * popup, reports the display to VirtualServer and notifies the listener. Close and ad-click
 * callbacks from the views end in dismiss(), and remove-ad clicks end in a removal request.
 */
package com.cylanex.manager.views.interstitialViews;

import android.content.Context;
import android.view.ViewGroup;

import com.cylanex.advertiseInterfaces.AdStateListener;
import com.cylanex.manager.services.VirtualServer;
import com.cylanex.manager.services.annotation.JAdvertise;
import com.cylanex.manager.views.baners.AdView;
import com.cylanex.manager.views.baners.views.AdvView;
import com.cylanex.manager.views.baners.views.Animations;
import com.cylanex.manager.views.customDialog;
import com.cylanex.manager.views.interstitialViews.views.InterstitialView;

public class InterstitialAd extends customDialog implements AdView.AdvAdEventListener, AdvView.AdClickListener {

    public AdView adView;
    public JAdvertise advertise;

    public InterstitialAd(Context context,final JAdvertise advertise) {

        super(context);
        this.advertise = advertise;
        // Chooses HtmlView, PictureView, PictureTextView or an empty view from the ad's type code.
        final AdvView advView = InterstitialView.getRightAdvView(advertise, context);
        advView.setAdClickListener(this);
        // This AdView reports the chosen view as its parent group, the interstitial type, and a
        // wrap-content maximum height.
        adView = new AdView(context) {

            @Override
            public ViewGroup getParentGrp() {
                return advView;
            }

            @Override
            public int getType() {
                return JAdvertise.MAIN_TYPE_INTERSTITIAL;
            }

            @Override
            public int mgetMaxHeight() {
                return ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        };
        adView.advChanged(null, advertise);
        setContentView(adView);
        adView.setListener(this);
        // adView's layout params exist only after setContentView adds it to the root, so these
        // lines must follow that call.
        advView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        advView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        adView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        adView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The in and out animations use the same IN/OUT pairing as the defaults in customDialog.
        setInAnimation(Animations.getAnimation(advertise.getAdv_info().in_animation, advertise.getId(), Animations.IN_ANIMATION));
        setOutAnimation(Animations.getAnimation(advertise.getAdv_info().out_animation, advertise.getId(), Animations.OUT_ANIMATION));
    }


    /**
     * The steps sit in separate try blocks. A failure while building, showing or reporting the
     * popup is swallowed, and isShowing(1) is still attempted.
     */
    public static void show(final JAdvertise advertise, final Context context, final AdStateListener listener) {
        try {
            new InterstitialAd(context, advertise) {
                @Override
                public void dismiss() {
                    super.dismiss();
                    listener.wasDismissed(1);
                }
            }.show();
            // Reached only if construction and show() did not throw.
            VirtualServer.GetServer(context).AdvShowed(advertise);
        } catch (Throwable x) {
        }
        try {
            listener.isShowing(1);
        } catch (Throwable x) {
        }
    }

    @Override
    public Boolean onBaseSiteClicked() {
        adView.showAboutMenu();
        return true;
    }

    @Override
    public void onCloseClicked() {
        this.dismiss();
    }

    @Override
    public void onRemoveAdClicked() {
        // The dialog itself is passed with the removal request.
        VirtualServer.GetServer(getContext()).RemoveAdvRequest(this);
    }

    @Override
    public void advertiseClicked(JAdvertise advertise) {
        dismiss();
    }
}
