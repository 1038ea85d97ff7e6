/*
 * Ad view that shows an ad in a WebView, either by loading a URL or by rendering HTML taken from
 * the ad's explain text. The constructor builds and sizes the WebView inside the runnable passed
 * to runingui and then calls load. The wclient callbacks track errors, finishes and redirects, and
 * schedule showRunnable, which calls show at most once. doJobsAfterRemoveFromParent cancels a
 * pending show and destroys the WebView.
 */
package com.cylanex.manager.views.baners.views;

import android.content.Context;
import android.util.Base64;
import android.util.TypedValue;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.cylanex.manager.services.annotation.JAdvertise;
import com.cylanex.tools.NewRunnable;

public class WebAdvView extends AdvView {
    private AwebView webView;
    public wclient client = new wclient();

    public WebAdvView(final Context context, JAdvertise advertise, boolean isfrombanner) {
        super(context, advertise);

        runingui(new NewRunnable() {

            @Override
            public void runn() {
                // webView stays null until this runnable has run, which is why
                // doJobsAfterRemoveFromParent checks it before destroying.
                webView = new AwebView(getContext());
                addView(webView);
                webView.setClickable(false);
                webView.setFocusable(false);
                webView.setWebViewClient(client);
                webView.setPadding(0, 0, 0, 0);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setOnTouchListener(WebAdvView.this);
                webView.setVerticalScrollBarEnabled(false);
                webView.setHorizontalScrollBarEnabled(false);
                // The params exist only after addView above. Width is fixed at 360 dp (1080 px at
                // density 3). Height is set to 50 dp only for banner use; otherwise it keeps the
                // value addView gave.
                LinearLayout.LayoutParams wp = (LinearLayout.LayoutParams) webView.getLayoutParams();
                wp.width = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 360, getContext()
                                .getResources().getDisplayMetrics());
                if (isfrombanner)
                    wp.height = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 50, getContext()
                                    .getResources().getDisplayMetrics());
                wp.setMargins(0, 0, 0, 0);

                load();
            }
        });
    }

    public void load() {
        try {
            // Ad type 2 treats explain as a URL and type 5 treats it as inline HTML. Any other
            // type loads nothing. Exceptions are swallowed, leaving the WebView blank.
            if (advertise.getAdv_info().getAdvtype() == 2) {
                webView.loadUrl(this.advertise.getExplain());
            } else if (advertise.getAdv_info().getAdvtype() == 5) {
                try {
                    webView.getSettings().setDefaultTextEncodingName("utf-8");

                    // The HTML is Base64-encoded from its UTF-8 bytes so that loadData decodes it
                    // as "base64". If that fails, the raw string is passed instead.
                    final String encodedhtml = Base64.encodeToString(advertise.getExplain().getBytes("UTF-8"), Base64.NO_WRAP);
                    webView.loadData(encodedhtml, "text/html; charset=utf-8", "base64");

                } catch (Throwable ex) {
                    webView.loadData(advertise.getExplain(), "text/html; charset=utf-8", "UTF-8");
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void doJobsAfterRemoveFromParent() {
        // Cancelling the pending showRunnable keeps show from running after the view has left its
        // parent.
        handler.removeCallbacks(client.showRunnable);
        if (webView != null)
            webView.destroy();
    }

    /**
     * Tracks page state. The ad is shown through showRunnable one second after a page finishes at full
     * progress with no error and no redirect.
     */
    public class wclient extends WebViewClient {

        /**
         * haveError and isredirect veto showRunnable. isfineshed marks that a page has finished,
         * after which any new URL load counts as a redirect. wasshow limits show to a single call.
         */
        public boolean haveError = false;
        public boolean isfineshed = false;
        public boolean isredirect = false;
        public boolean wasshow = false;

        @Override
        public void onPageFinished(WebView view, String url) {
            isfineshed = true;
            super.onPageFinished(view, url);
            // Only the latest finish keeps a scheduled show; an earlier one is cancelled.
            handler.removeCallbacks(showRunnable);
            // Clearing the flag here lets the page reached by a redirect be shown once it
            // finishes.
            if (isredirect) {
                isredirect = false;// 리다이렉트 되지못하였을때
            }
            // Progress 100 means the page is fully loaded. The post is retried until the handler
            // accepts it.
            if (view.getProgress() == 100 && !haveError) {
                while (!handler.postDelayed(showRunnable, 1000)) ;
            }
        }

        public Runnable showRunnable = new NewRunnable() {

            @Override
            public void runn() {
                // The flags are checked again when the runnable runs, so an error or redirect that
                // arrives during the delay cancels the show.
                if (isredirect || haveError)
                    return;
                synchronized (wclient.this) {
                    try {
                        if (!wasshow) {
                            wasshow = true;
                            show();
                        }
                    } catch (Throwable ex) {
                    }
                    // notifyAll wakes any thread waiting on this client's monitor, whether show
                    // succeeded or threw.
                    wclient.this.notifyAll();
                }
            }
        };

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            haveError = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads before the first finish are normal navigation. Later ones mark a redirect,
            // which blocks showing until the next finish.
            if (isfineshed) {
                isredirect = true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

    }
}
