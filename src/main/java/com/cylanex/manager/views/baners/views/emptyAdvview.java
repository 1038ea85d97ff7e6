/*
 * Ad view that adds no content to AdvView and does nothing on removal. isfrombanner is ignored.
 */
package com.cylanex.manager.views.baners.views;

import android.content.Context;

import com.cylanex.manager.services.annotation.JAdvertise;

public class emptyAdvview extends AdvView {

    public emptyAdvview(Context context, JAdvertise advertise,boolean isfrombanner) {
        super(context, advertise);
    }

    @Override
    public void doJobsAfterRemoveFromParent() {

    }

}
