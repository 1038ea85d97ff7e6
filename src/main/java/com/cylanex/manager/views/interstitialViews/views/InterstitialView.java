/*
 * Base class for the interstitial content views, plus a factory that picks the concrete view from
 * the ad's type code.
 */
package com.cylanex.manager.views.interstitialViews.views;

import android.content.Context;

import com.cylanex.manager.services.annotation.JAdvertise;
import com.cylanex.manager.views.baners.views.AdvView;
import com.cylanex.manager.views.baners.views.emptyAdvview;

public class InterstitialView extends AdvView {

    public InterstitialView(Context context, JAdvertise advertise) {
        super(context, advertise);

    }

    /**
     * Types 1 and 6 get HtmlView, 2 gets PictureView and 3 gets PictureTextView. Any other code,
     * for example 4, falls back to emptyAdvview.
     */
    public static AdvView getRightAdvView(JAdvertise advertise, Context context) {
        if (advertise.getAdv_info().getAdvtype() == 6 ||
                advertise.getAdv_info().getAdvtype() == 1) {
            return (new HtmlView(context, advertise));
        } else if (advertise.getAdv_info().getAdvtype() == 2) {
            return (new PictureView(context, advertise));
        } else if (advertise.getAdv_info().getAdvtype() == 3) {
            return new PictureTextView(context, advertise);
        }
        return new emptyAdvview(context, advertise, true);
    }


    @Override
    public void doJobsAfterRemoveFromParent() {

    }


}
