package com.cylanex.manager.views.badger;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cylanex.CylanexSys;
import com.cylanex.manager.services.VirtualServer;
import com.cylanex.manager.services.annotation.JAdvertise;
import com.cylanex.manager.views.baners.AdView;

/**
 * Puts the SDK's views into an activity that has none in its layout: the badger ribbon in one of
 * the four corners (updateBar.POSITION_*, the same numbers as CylanexSys.BADGER_POSITION_*), and a
 * banner AdView over the activity's views or under them (CylanexSys.BANNER_MODE_*).
 */
public class BadgerManager {
    private final Activity activity;

    public BadgerManager(Activity activity) {
        this.activity = activity;
    }

    private ViewGroup content(Activity act) {
        return (ViewGroup) act.findViewById(android.R.id.content);
    }

    /** The ribbon sits in a full-screen RelativeLayout, as updateBar holds it, and shows the count of badger ads. */
    public void attachToActivity(Activity act, int position) {
        RelativeLayout holder = new RelativeLayout(activity);
        UpdatebarBar bar = new UpdatebarBar(activity, position % 4, -1, -1, updateBar.RIBBON_TEXT);
        RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        par.addRule(position == updateBar.POSITION_LEFT_BOTTOM || position == updateBar.POSITION_RIGHT_BOTTOM
                ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
        holder.addView(bar, par);
        content(act).addView(holder, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        bar.check(count(activity));
    }

    /** The badger ads not seen yet; the launcher badge shows the same count. */
    static int count(Context c) {
        int n = VirtualServer.GetServer(c).getAllAdv(JAdvertise.MAIN_TYPE_BADGER, true).size();
        badgMannager.changeBadg(n, c, "badger", badgMannager.Operation.set);
        return n;
    }

    /**
     * Over: the banner floats at the bottom of the content. Under: the activity's views move into
     * a column that takes the remaining height, with the banner below them.
     */
    public AdView attachBannerToActivity(Activity act, int mode) {
        AdView adView = new AdView(activity);
        ViewGroup content = content(act);
        if (mode == CylanexSys.BANNER_MODE_UNDER_VIEWS) {
            LinearLayout column = new LinearLayout(activity);
            column.setOrientation(LinearLayout.VERTICAL);
            while (content.getChildCount() > 0) {
                View v = content.getChildAt(0);
                content.removeViewAt(0);
                column.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            }
            column.addView(adView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            content.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            content.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        return adView;
    }
}
