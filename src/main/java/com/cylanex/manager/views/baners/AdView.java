/*
 * Hosts a rotating advertisement slot: a container that forwards ad views into a flipper and
 * overlays a close button, an HTML background and an action menu on top of it. The constructors
 * all run init, which adds the background WebView, the flipper, the close button and the menu as
 * direct children while addisEnough is false, then sets it to true. From then on every addView
 * overload hands the view to the flipper instead. The flipper calls advChanged on each switch, and
 * onClick turns close and menu taps into listener callbacks or VirtualServer requests for the ad
 * currently shown.
 */
package com.cylanex.manager.views.baners;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylanex.manager.services.VirtualServer;
import com.cylanex.manager.services.annotation.JAdvertise;
import com.cylanex.manager.views.aViews.Reshaper;
import com.cylanex.manager.views.baners.views.AdvView;
import com.cylanex.manager.views.baners.views.baseAdView;
import com.cylanex.tools.Statics;

/**
 * Receives click events from the close button, the menu and each menu button, and ad-change events
 * from the flipper it creates.
 */
public class AdView extends RelativeLayout implements View.OnClickListener, baseAdView.AdvchangedListener {

    /**
     * Publicly shared across instances; nothing in this class reads it.
     */
    public static int maxheight = 50;
    /**
     * Fallback id source for the flipper before API 17, shared by all instances so that each
     * flipper gets a distinct id in the process.
     */
    public static int idcounter;
    public baseAdView advFlipper = null;
    /**
     * False while init builds the fixed children, so they attach to this layout itself; true
     * afterwards, so later children go to the flipper. In edit mode it stays false.
     */
    public boolean addisEnough = false;
    public ImageView btnClose;
    private LinearLayout aboutmenu;
    private AbuoutBtn btndeletead;
    private AdvAdEventListener listener;
    private WebView bgWebView;

    public AdView(Context context) {
        super(context);
        init();
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Runs before addisEnough is set, so addView attaches the WebView directly and RelativeLayout
     * supplies the LayoutParams cast below. The view starts hidden and only advChanged shows it.
     */
    private void addWebView() {
        bgWebView = new WebView(getContext());
        bgWebView.getSettings().setJavaScriptEnabled(true);
        addView(bgWebView);
        bgWebView.setVisibility(GONE);
        bgWebView.setClickable(false);
        bgWebView.setFocusable(false);
        bgWebView.setWebViewClient(new WebViewClient());
        bgWebView.setPadding(0, 0, 0, 0);
        bgWebView.getSettings().setJavaScriptEnabled(true);
        // Returning false leaves touches unconsumed, so the WebView's normal touch handling still
        // runs.
        bgWebView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        bgWebView.setVerticalScrollBarEnabled(false);
        bgWebView.setHorizontalScrollBarEnabled(false);
        int w, h;

        // Banner size is 360x50 dip converted to pixels for the current density, e.g. 1080x150 px
        // at density 3.0.
        w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 360, getContext().getResources().getDisplayMetrics());
        h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getContext().getResources().getDisplayMetrics());

        if (getType() == JAdvertise.MAIN_TYPE_INTERSTITIAL) {
            w = LayoutParams.MATCH_PARENT;
            h = LayoutParams.MATCH_PARENT;
        }
        // The params are edited in place after the view is attached and are not reapplied with
        // setLayoutParams.
        LayoutParams params = ((LayoutParams) bgWebView.getLayoutParams());
        params.width = w;
        params.height = h;
        params.setMargins(0, 0, 0, 0);
    }

    /**
     * Every overload checks addisEnough the same way. A rerouted child ignores the index, size or
     * params it was given, because sendViewToFliper passes only the view and a display time.
     */
    @Override
    public void addView(View child) {
        if (addisEnough && !isInEditMode()) {
            sendViewToFliper(child);
        } else
            super.addView(child);
    }

    @Override
    public void addView(View child, int index) {
        if (addisEnough)
            sendViewToFliper(child);
        else
            super.addView(child, index);

    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (addisEnough)
            sendViewToFliper(child);
        else
            super.addView(child, index, params);

    }

    @Override
    public void addView(View child, int width, int height) {
        if (addisEnough)
            sendViewToFliper(child);
        else
            super.addView(child, width, height);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (addisEnough)
            sendViewToFliper(child);
        else
            super.addView(child, params);

    }

    /**
     * Both overlays are hidden on every switch. The WebView is shown again only when the new ad's
     * info reports an HTML background.
     */
    @Override
    public void advChanged(JAdvertise previousAd, JAdvertise currentAd) {
        aboutmenu.setVisibility(GONE);
        bgWebView.setVisibility(GONE);

        if (currentAd != null) {
            if (currentAd.getAdv_info().isBgHtml()) {
                bgWebView.setVisibility(VISIBLE);

                try {
                    bgWebView.getSettings().setDefaultTextEncodingName("utf-8");
                    // The HTML is sent as base64 of its UTF-8 bytes, so the markup reaches
                    // loadData as plain ASCII. If any step throws, the catch falls back to loading
                    // the raw string.
                    String encodedBg = Base64.encodeToString(currentAd.getAdv_info().bg.getBytes("UTF-8"), Base64.NO_WRAP);
                    bgWebView.loadData(encodedBg, "text/html; charset=utf-8", "base64");
                } catch (Throwable e) {
                    bgWebView.loadData(currentAd.getAdv_info().bg, "text/html; charset=utf-8", "UTF-8");
                }
            }
        }
    }

    /**
     * Looks among this layout's own descendants first, then asks the flipper to search its other
     * banners when nothing matches.
     */
    public View findviewById(int id) {
        View v = findViewById(id);
        if (v == null)
            v = advFlipper.getViewfromOtherBaners(id);
        return v;
    }

    /**
     * Only the flipper's child at index 0 is checked. It returns null when there is no flipper or
     * that child is not an AdvView.
     */
    private JAdvertise getCurentAd() {

        if (advFlipper != null) {
            View view = advFlipper.getChildAt(0);
            if (view instanceof AdvView) {
                return ((AdvView) view).advertise;
            }
        }

        return null;
    }

    /**
     * Creates the flipper lazily on first call and registers this view for its change events.
     * Later calls return the same instance, which is why init can call it repeatedly.
     */
    public ViewGroup getParentGrp() {

        if (advFlipper == null) {
            advFlipper = new baseAdView(getContext());
            advFlipper.setAdvchangedListener(this);
        }
        return advFlipper;
    }

    public int getType() {
        return JAdvertise.MAIN_TYPE_BANER;
    }

    /**
     * In the layout editor it only draws a fixed 300x50 dip placeholder and returns early, so no
     * flipper, button or menu is created.
     */
    private void init() {
        if (isInEditMode()) {
            setMinimumWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getContext().getResources().getDisplayMetrics()));
            setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getContext().getResources().getDisplayMetrics()));
            setBackgroundColor(0xFF22ABA6);
            TextView textView = new TextView(getContext());
            textView.setTextSize(20);
            textView.setTextColor(Color.WHITE);
            textView.setText("CylanexSys Advertise");
            textView.setGravity(Gravity.CENTER);
            addView(textView);
            LayoutParams layoutParams = (LayoutParams) textView.getLayoutParams();

            layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getContext().getResources().getDisplayMetrics());
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getContext().getResources().getDisplayMetrics());
            textView.setMinimumWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getContext().getResources().getDisplayMetrics()));
            textView.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getContext().getResources().getDisplayMetrics()));
            setVisibility(VISIBLE);
            return;
        }

        addWebView();

        getParentGrp();

        // The flipper needs an id before the close button and menu can add rules relative to it.
        // Before API 17 ids come from the counter plus 5009, e.g. 5009 for the first instance and
        // 5010 for the next.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            getParentGrp().setId(View.generateViewId());
        else getParentGrp().setId(idcounter++ + 5009);
        addView(getParentGrp());
        ((LayoutParams) getParentGrp().getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);

        if (getType() == JAdvertise.MAIN_TYPE_INTERSTITIAL) {
            getParentGrp().getLayoutParams().width = LayoutParams.MATCH_PARENT;
            getParentGrp().getLayoutParams().height = LayoutParams.WRAP_CONTENT;

        }

        btnClose = new ImageView(getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            btnClose.setBackground(Statics.getbtnClose(getType(), getContext()));
        else
            btnClose.setBackgroundDrawable(Statics.getbtnClose(getType(), getContext()));

        // Padding is 50 dip on the left and top and 20 dip on the right and bottom, inside a box
        // of only 28 or 38 dip.
        btnClose.setPadding((int) AdvView.dipToPixels(getContext(), 50), (int) AdvView.dipToPixels(getContext(), 50),
                (int) AdvView.dipToPixels(getContext(), 20), (int) AdvView.dipToPixels(getContext(), 20));
        addView(btnClose);

        ((LayoutParams) btnClose.getLayoutParams()).addRule(RelativeLayout.ALIGN_LEFT, getParentGrp().getId());
        ((LayoutParams) btnClose.getLayoutParams()).addRule(ALIGN_TOP, getParentGrp().getId());
        if (getType() == JAdvertise.MAIN_TYPE_INTERSTITIAL) {
            btnClose.getLayoutParams().width = (int) AdvView.dipToPixels(getContext(), 38);
            btnClose.getLayoutParams().height = (int) AdvView.dipToPixels(getContext(), 38);

        } else {
            btnClose.getLayoutParams().width = (int) AdvView.dipToPixels(getContext(), 28);
            btnClose.getLayoutParams().height = (int) AdvView.dipToPixels(getContext(), 28);

        }
        btnClose.setOnClickListener(this);
        // Copies the flipper's visibility onto the whole ad view.
        setVisibility(getParentGrp().getVisibility());


        aboutmenu = new LinearLayout(getContext());
        aboutmenu.setOrientation(LinearLayout.HORIZONTAL);

        // Menu button ids 100 to 103 are the values onClick compares against. Only the button with
        // id 101 keeps a field reference, so setListener can toggle it.
        aboutmenu.addView(new AbuoutBtn(getContext(), "\u2190").setMyId(103));
        aboutmenu.addView(new AbuoutBtn(getContext(), Reshaper.reshape("درباره ما")).setMyId(100));
        btndeletead = new AbuoutBtn(getContext(), Reshaper.reshape("حذف تبلیغ")).setMyId(101);
        aboutmenu.addView(btndeletead);
        aboutmenu.addView(new AbuoutBtn(getContext(), Reshaper.reshape("گزارش تخلف")).setMyId(102));
        // Weight 1 on every button shares the menu's width equally among the four.
        for (int i = 0; i < aboutmenu.getChildCount(); i++) {
            ((LinearLayout.LayoutParams) aboutmenu.getChildAt(i).getLayoutParams()).weight = 1;
        }
        addView(aboutmenu);
        ((LayoutParams) aboutmenu.getLayoutParams()).addRule(ALIGN_TOP, getParentGrp().getId());
        ((LayoutParams) aboutmenu.getLayoutParams()).addRule(ALIGN_BOTTOM, getParentGrp().getId());
        ((LayoutParams) aboutmenu.getLayoutParams()).addRule(ALIGN_LEFT, getParentGrp().getId());
        ((LayoutParams) aboutmenu.getLayoutParams()).addRule(ALIGN_RIGHT, getParentGrp().getId());
        aboutmenu.setGravity(Gravity.CENTER);
        aboutmenu.setBackgroundColor(0xff229a96);
        aboutmenu.setVisibility(GONE);
        // Taps on the menu background, outside any button, dismiss it through onClick.
        aboutmenu.setOnClickListener(this);

        // Set last, so every child added above attached directly.
        addisEnough = true;
    }

    public int mgetMaxHeight() {
        return -1;
    }

    @Override
    public void onClick(View v) {

        // The close button only shows the menu when no listener is set; with a listener, closing
        // is left to the listener.
        if (v == btnClose) {
            if (listener != null)
                listener.onCloseClicked();
            else
                showAboutMenu();
        } else if (v == aboutmenu) {
            aboutmenu.setVisibility(GONE);
        } else if (v.getId() == 100) {
            aboutmenu.setVisibility(GONE);
            JAdvertise curentAd = getCurentAd();
            if (curentAd != null)
                VirtualServer.GetServer(getContext()).OpenBaseSite(curentAd);
            if (listener != null)
                listener.onBaseSiteClicked();
        } else if (v.getId() == 101) {

            aboutmenu.setVisibility(GONE);
            // Sends the removal request, clears every ad from the flipper, calls getAdv with 2000
            // and hides this whole view before notifying the listener.
            VirtualServer.GetServer(getContext()).RemoveAdvRequest(this);
            advFlipper.removeAllViews();
            advFlipper.getAdv(2000);
            setVisibility(GONE);
            if (listener != null)
                listener.onRemoveAdClicked();

        } else if (v.getId() == 102) {

            aboutmenu.setVisibility(GONE);
            JAdvertise curentAd = getCurentAd();
            if (curentAd != null)
                VirtualServer.GetServer(getContext()).OpenReportPage(curentAd);

        } else if (v.getId() == 103) {

            aboutmenu.setVisibility(GONE);
        }


    }

    /**
     * Any Throwable from the flipper is swallowed, so a failed removal leaves no trace.
     */
    public void removeAdView(View myClickableViews) {

        try {
            advFlipper.removeAdView(myClickableViews);
        } catch (Throwable ex) {
        }
    }

    private void sendViewToFliper(View child) {

        // display time comes from the view tag in seconds
        int time = 15000;

        try {
            // A missing tag becomes the string "null", parsing fails and the 15000 ms default
            // stands; a tag of "10" gives 10000 ms.
            time = Integer.parseInt(child.getTag() + "") * 1000;
        } catch (Throwable e) {
        }


        try {
            // A failure while adding is swallowed, so the child is then simply not shown.
            advFlipper.addAdView(child, time);
        } catch (Throwable e) {

        }

    }

    /**
     * The delete button is shown only when a listener exists. INVISIBLE rather than GONE keeps its
     * weighted slot, so the other buttons do not widen.
     */
    public void setListener(AdvAdEventListener listener) {
        this.listener = listener;
        if (btndeletead != null)
            btndeletead.setVisibility(listener == null ? View.INVISIBLE : View.VISIBLE);
    }

    public void showAboutMenu() {
        aboutmenu.setVisibility(VISIBLE);
    }

    /**
     * Returns the listener's answer when one is set; otherwise it opens the menu and reports true.
     */
    public boolean BaseSiteClicked() {
        if (listener != null)
            return listener.onBaseSiteClicked();
        else {
            showAboutMenu();
            return true;

        }
    }

    /**
     * Lets the host replace the default menu behaviour for close, ad removal and site visits.
     */
    public interface AdvAdEventListener {
        void onCloseClicked();

        void onRemoveAdClicked();

        Boolean onBaseSiteClicked();
    }

    /**
     * Flat menu button: one line ending in an ellipsis, transparent background, white text at
     * alpha 0x99 (about 60%), in the font returned by Statics.getDroidNaskh when that call
     * succeeds.
     */
    public class AbuoutBtn extends Button {


        public AbuoutBtn(Context context, String text) {
            super(context);
            setSingleLine();
            setEllipsize(TextUtils.TruncateAt.END);
            setText(text);
            setOnClickListener(AdView.this);
            try {
                setTypeface(Statics.getDroidNaskh(getContext()));
            } catch (Throwable e) {

            }
            setBackgroundColor(0x00ffffff);
            setTextColor(0x99ffffff);


        }

        /**
         * Only the centre alignment is applied, and only on API 17 and later; any other value is
         * ignored.
         */
        public AbuoutBtn setTextAlignments(int alignment) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (alignment == TEXT_ALIGNMENT_CENTER)
                    setTextAlignment(TEXT_ALIGNMENT_CENTER);
            }
            return this;
        }

        public AbuoutBtn setMyId(int id) {
            super.setId(id);
            return this;
        }

        public AbuoutBtn setMyTextSize(int size) {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            return this;
        }

        public AbuoutBtn setMyOnClickListener(OnClickListener onClickListener) {
            super.setOnClickListener(onClickListener);
            return this;
        }


        // shrinks the text by one pixel per pass while it is ellipsized
        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // The layout can be null before the first text layout exists, in which case nothing is
            // adjusted.
            Layout l = getLayout();

            if (l != null) {
                int lines = l.getLineCount();
                if (lines > 0)
                    if (l.getEllipsisCount(lines - 1) > 0) {
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() - 1);

                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }


            }

        }


        @Override
        public void setPressed(boolean pressed) {

            // Full white while pressed, back to the 0x99 alpha white when released.
            setTextColor(pressed ? 0xffffffff : 0x99ffffff);
            super.setPressed(pressed);
        }
    }


}
