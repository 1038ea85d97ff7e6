/*
 * Wraps a PopupWindow around a lazily created RelativeLayout so that subclasses can build a
 * dialog-like overlay from a layout resource or from views. The constructor builds the window at
 * once and installs that root layout as its content, so later setContentView calls only add
 * children to the same root. show() places the window, then makes a tap on the root go to
 * dismiss(). Default in and out animations are created on first request. The out animation reports
 * back to this object, and when it ends the window closes.
 */
package com.cylanex.manager.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.cylanex.manager.views.baners.views.Animations;
import com.cylanex.tools.Log;

/**
 * Subclasses supply content through setContentView, and the animation listener methods act only on
 * the out animation.
 */
public abstract class customDialog implements Animation.AnimationListener {
    public Context context;


    private WindowManager.LayoutParams floatingWidgetParams;
    private int statusBarHeight;
    private int WIDTH, HEIGHT;
    private Animation InAnimation, OutAnimation;
    public RelativeLayout mainview;
    private PopupWindow popupWindow;

    /**
     * uniqueId is not stored, so this behaves exactly like the single-argument constructor.
     */
    public customDialog(Context context, String uniqueId) {
        this(context);

    }

    public customDialog(Context context) {
        this.context = context;
        init();
    }

    /**
     * getmainView() is called here, so mainview is set before any subclass code runs.
     */
    private void init() {
        // 创建PopupWindow ;
        popupWindow = new PopupWindow(getContext());

        // 设置popWindow弹出窗体可点击
        popupWindow.setFocusable(true) ;
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);

        // 实例化一个透明的ColorDrawable
        ColorDrawable dw = new ColorDrawable(0x00);
        // 设置popWindow的背景
        popupWindow.setBackgroundDrawable(dw);

        // The window spans the full width, and its height follows the content.
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置popWindow弹出窗体的高 
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(getmainView());
    }

    /**
     * Taps on the root layout that no child consumes go to dismiss(), so a subclass override of
     * dismiss() also sees backdrop taps. If this fails, the window is closed directly and the
     * error is logged.
     */
    private void initparentClick() {
        try {
            getmainView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } catch (Exception e) {
            newdismis();
            Log.e("animation dialog",
                    "your dialog root view id must be 'dialog_parent'");
        }
    }

    /**
     * Overridable close hook. The base version closes the window immediately, without playing the
     * out animation.
     */
    public void dismiss() {
        newdismis();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Built once with id -1 and cached. setInAnimation replaces the cached value.
     */
    public Animation getInanimation() {
        if (InAnimation == null)
            InAnimation = Animations.getAnimation(Animations.ANIMATION_TYPE_ALL, -1L, Animations.IN_ANIMATION);
        return InAnimation;
    }

    public Animation getOutAnimation() {
        // The listener is attached only when the default is created here. setOutAnimation attaches
        // it for animations supplied from outside.
        if (OutAnimation == null) {
            OutAnimation = Animations.getAnimation(Animations.ANIMATION_TYPE_ALL, -1L, Animations.OUT_ANIMATION);
            OutAnimation.setAnimationListener(this);
        }
        return OutAnimation;
    }

    public ViewGroup getmainView() {
        if (mainview == null)
            mainview = new RelativeLayout(getContext());
        return mainview;
    }

    /**
     * Closes the window directly, bypassing any subclass override of dismiss().
     */
    public void newdismis() {
        popupWindow.dismiss();
    }

    @Override
    public void onAnimationEnd(Animation animation) {

        // Compared by identity, so only the current out animation closes the window. If none
        // exists yet, this call creates the default.
        if (animation == getOutAnimation()) {
            newdismis();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    public void setContentView(int layoutResID) {
        // The inflated layout is attached as a child of the root layout.
        View.inflate(getContext(), layoutResID, getmainView());
    }

    public void setContentView(View view) {
        getmainView().addView(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getmainView().addView(view, params);

    }

    public void setInAnimation(Animation InAnimation) {
        this.InAnimation = InAnimation;
    }

    public void setOutAnimation(Animation OutAnimation) {
        this.OutAnimation = OutAnimation;
        OutAnimation.setAnimationListener(this);
    }

    /**
     * The root view is the parent for showAtLocation, with no gravity and offset 0,0. The click
     * handler is attached only after the window is shown.
     */
    public void show() {
        popupWindow.showAtLocation(getmainView(), Gravity.NO_GRAVITY,0,0);
        try {
            initparentClick();
        } catch (Exception e) {
            Log.e("animation dialog",
                    "your dialog root view id must be 'dialog_parent'");
        }
    }

}
