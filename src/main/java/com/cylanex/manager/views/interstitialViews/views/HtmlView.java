/*
 * Shows an HTML advertisement in a WebView that fills this view. For advtype 1 the ad's explain
 * text is loaded as a URL, and for advtype 6 it is loaded as inline HTML. Any other type leaves
 * the page blank. Touches on both the container and the WebView go to this view's touch listener.
 */
package com.cylanex.manager.views.interstitialViews.views;

import android.content.Context;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cylanex.manager.services.annotation.JAdvertise;

public class HtmlView extends InterstitialView {

    public WebView webView;


    public HtmlView(Context context, JAdvertise advertise) {
        super(context, advertise);
        init();
    }

    private void init() {
        setOnTouchListener(this);
        addView(webView = new WebView(getContext()));
        webView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        webView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        advertise.prepare(webView);
        if (advertise.getAdv_info().getAdvtype() == 1)
            webView.loadUrl(advertise.getExplain());
        else if (advertise.getAdv_info().getAdvtype() == 6) {
            try {
                webView.getSettings().setDefaultTextEncodingName("utf-8");
                // Base64 keeps characters such as '#' and '%' in the HTML from being read as URL
                // syntax by loadData. If encoding throws, the raw text is passed instead.
                String encodeWebPage = Base64.encodeToString(advertise.getExplain().getBytes("UTF-8"), Base64.NO_WRAP);
                webView.loadData(encodeWebPage, "text/html; charset=utf-8", "base64");
            } catch (Throwable t) {
                webView.loadData(advertise.getExplain(), "text/html; charset=utf-8", "UTF-8");
            }
        }
        // The WebView consumes its own touches, so it needs the listener too for taps on the page
        // to reach this view.
        webView.setOnTouchListener(this);
    }


    @Override
    public void doJobsAfterRemoveFromParent() {
        super.doJobsAfterRemoveFromParent();

    }

}
