package com.cylanex.manager.views.badger;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cylanex.manager.services.VirtualServer;
import com.cylanex.manager.services.annotation.JAdvertise;
import com.cylanex.manager.views.aViews.AtextView;
import com.cylanex.tools.Statics;

import java.util.ArrayList;

/**
 * The list that the badger ribbon opens: one row per badger ad not seen yet (its title and text),
 * reported as shown when the list shows; a tap on a row is the ad's click and closes the list, and
 * closing it recounts the ribbon.
 */
public class BadgerList extends Dialog {
    private final UpdatebarBar bar;
    private final ArrayList<JAdvertise> ads;

    public BadgerList(Context context, UpdatebarBar bar) {
        super(context);
        this.bar = bar;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        ads = VirtualServer.GetServer(context).getAllAdv(JAdvertise.MAIN_TYPE_BADGER, true);
        for (final JAdvertise ad : ads) {
            TextView row = new AtextView(context);
            row.setText(ad.getTitle() + "\n" + ad.getExplain());
            row.setTypeface(Statics.getDroidNaskh(context));
            row.setPadding(pad, pad, pad, pad);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VirtualServer.GetServer(getContext()).AdvClicked(ad, true, null);
                    dismiss();
                }
            });
            list.addView(row);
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
    public void dismiss() {
        super.dismiss();
        bar.check(BadgerManager.count(getContext()));
    }
}
