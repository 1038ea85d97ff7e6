package com.cylanex.manager.views.badger;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import com.cylanex.manager.services.VirtualServer;
import com.cylanex.manager.services.annotation.JAdvertise;
import com.cylanex.manager.views.baners.views.AdvView;

/**
 * The list that the badger ribbon opens: every badger ad, each drawn by the SDK's own ad view (so
 * a tap is reported as a click), shown ones reported as shown. A tap on an ad closes the list, and
 * closing it recounts the ribbon.
 */
public class BadgerList extends Dialog implements AdvView.AdClickListener {
    private final UpdatebarBar bar;
    private final ArrayList<JAdvertise> ads;

    public BadgerList(Context context, UpdatebarBar bar) {
        super(context);
        this.bar = bar;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        ads = VirtualServer.GetServer(context).getAllAdv(JAdvertise.MAIN_TYPE_BADGER, true);
        for (JAdvertise ad : ads) {
            AdvView v = AdvView.getRightAdvView(ad, context, false);
            v.setAdClickListener(this);
            list.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        setContentView(scroll);
    }

    @Override
    public void show() {
        super.show();
        for (JAdvertise ad : ads)
            VirtualServer.GetServer(getContext()).AdvShowed(ad);
    }

    @Override
    public void advertiseClicked(JAdvertise advertise) {
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        bar.check(BadgerManager.count(getContext()));
    }
}
