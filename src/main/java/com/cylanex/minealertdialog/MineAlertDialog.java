/*
 * Wraps one inflated dialog layout in a chained builder and shows it as a full-screen AlertDialog.
 * The constructor inflates and binds the layout once. Each setter fills a widget, makes it
 * visible, and for buttons routes clicks to this object. Widgets that are never set keep the
 * visibility the layout gives them. show() places the same view into a new AlertDialog. Clicks and
 * the dismissal are forwarded to the optional MineAlertListener.
 */
package com.cylanex.minealertdialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.cylanex.minealertdialog.R;
import com.cylanex.minealertdialog.databinding.MineDialogBinding;

public class MineAlertDialog implements
    DialogInterface.OnDismissListener,
    View.OnClickListener
{
    /**
     * While null, clicks and dismissal are ignored.
     */
    public MineAlertListener listener = null;
    public Context context;
    public View view;
    /**
     * Null until show() runs; replaced on every show() call.
     */
    public AlertDialog dialog;
    public MineDialogBinding mainView;

    public MineAlertDialog(Context context) {
        this.context = context;
        // Inflated without a parent so that show() can attach it to a dialog.
        this.view = View.inflate(context, R.layout.mine_dialog, null);
        mainView = MineDialogBinding.bind(this.view);
    }

    /**
     * Does nothing before show() has created a dialog.
     */
    public void dismiss() {
        if (this.dialog != null)
            this.dialog.dismiss();
    }

    /**
     * -1 means "leave that line untouched". For example, enableNoButton(R.string.x, -1, null) sets
     * only the first text.
     */
    public MineAlertDialog enableNoButton(int firstText, int secondText, @Nullable String anim) {
        return enableNoButton(
            (firstText == -1) ? null : this.context.getResources().getString(firstText),
            (secondText == -1) ? null : this.context.getResources().getString(secondText),
            anim
        );
    }

    /**
     * Null arguments leave their widgets as they are. The button itself is always made visible and
     * clickable, even when all three arguments are null.
     */
    public MineAlertDialog enableNoButton(@Nullable String firstText, @Nullable String secondText, @Nullable String anim) {
        if (firstText != null) {
            mainView.noButton1stText.setText(firstText);
            mainView.noButton1stText.setVisibility(View.VISIBLE);
        }

        if (secondText != null) {
            mainView.noButton2stText.setText(secondText);
            mainView.noButton2stText.setVisibility(View.VISIBLE);
        }

        if (anim != null) {
            mainView.noButtonAnimation.setAnimation(anim);
            mainView.noButtonAnimation.setVisibility(View.VISIBLE);
        }
        mainView.noButton.setOnClickListener(this);
        mainView.noButton.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Uses the same -1 convention as enableNoButton.
     */
    public MineAlertDialog enableYesButton(int firstText, int secondText, @Nullable String anim) {
        return enableYesButton(
            (firstText == -1) ? null : this.context.getResources().getString(firstText),
            (secondText == -1) ? null : this.context.getResources().getString(secondText),
            anim
        );
    }

    /**
     * Same as enableNoButton, but for the yes button's widgets.
     */
    public MineAlertDialog enableYesButton(@Nullable String firstText, @Nullable String secondText, @Nullable String anim) {
        if (firstText != null) {
            mainView.yesButton1stText.setText(firstText);
            mainView.yesButton1stText.setVisibility(View.VISIBLE);
        }

        if (secondText != null) {
            mainView.yesButton2stText.setText(secondText);
            mainView.yesButton2stText.setVisibility(View.VISIBLE);
        }

        if (anim != null) {
            mainView.yesButtonAnimation.setAnimation(anim);
            mainView.yesButtonAnimation.setVisibility(View.VISIBLE);
        }
        mainView.yesButton.setOnClickListener(this);
        mainView.yesButton.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * The yes, no and bottom buttons all share this handler. The listener tells them apart by
     * comparing v, for example v == instance.mainView.yesButton.
     */
    @Override
    public void onClick(View v) {
        // A click never dismisses the dialog on its own; the listener must call dismiss() itself.
        if (this.listener != null)
            this.listener.itemClicked(this, v);
    }

    /**
     * Called through the listener that show() registers on each new dialog.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (this.listener != null)
            this.listener.onDismiss(this);
    }

    /**
     * msg is a string resource id, which setText(int) resolves.
     */
    public MineAlertDialog setBottomBtn1(int msg) {
        mainView.bottomBtn1.setText(msg);
        mainView.bottomBtn1.setOnClickListener(this);
        mainView.bottomBtn1.setVisibility(View.VISIBLE);
        return this;
    }

    public MineAlertDialog setBottomBtn1(String msg) {
        mainView.bottomBtn1.setText(msg);
        mainView.bottomBtn1.setOnClickListener(this);
        mainView.bottomBtn1.setVisibility(View.VISIBLE);
        return this;
    }

    public MineAlertDialog setBottomBtn2(int msg) {
        mainView.bottomBtn2.setText(msg);
        mainView.bottomBtn2.setOnClickListener(this);
        mainView.bottomBtn2.setVisibility(View.VISIBLE);
        return this;
    }

    public MineAlertDialog setBottomBtn2(String msg) {
        mainView.bottomBtn2.setText(msg);
        mainView.bottomBtn2.setOnClickListener(this);
        mainView.bottomBtn2.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * The listener is read when an event fires, so it can also be set after show().
     */
    public MineAlertDialog setListener(MineAlertListener listener) {
        this.listener = listener;
        return this;
    }

    public MineAlertDialog setSubHeading(int msg) {
        mainView.subHeading.setText(msg);
        mainView.subHeading.setVisibility(View.VISIBLE);
        return this;
    }

    public MineAlertDialog setSubHeading(String msg) {
        mainView.subHeading.setText(msg);
        mainView.subHeading.setVisibility(View.VISIBLE);
        return this;
    }

    public MineAlertDialog setTitle(int msg) {
        mainView.title.setText(msg);
        mainView.title.setVisibility(View.VISIBLE);
        return this;
    }

    public MineAlertDialog setTitle(String msg) {
        mainView.title.setText(msg);
        mainView.title.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * anim is an asset file name handed to LottieAnimationView.setAnimation(String).
     */
    public MineAlertDialog setTitleAnimation(String anim) {
        mainView.titleAnimation.setAnimation(anim);
        mainView.titleAnimation.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Each call builds a new dialog around the same view, taken out of the former dialog, and
     * replaces this.dialog.
     */
    public AlertDialog show() {
        // Every call builds a fresh dialog using the full_screen_dialog style.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context, R.style.full_screen_dialog);
        // A View may have only one parent, and addView throws IllegalStateException otherwise. A
        // second show() would fail without this step.
        if (this.view.getParent() != null)
            ((ViewGroup) this.view.getParent()).removeView(this.view);
        builder.setView(this.view);
        this.dialog = builder.show();
        // Set after builder.show(), so any dismissal of this dialog reaches onDismiss.
        this.dialog.setOnDismissListener(this);
        return this.dialog;
    }

    /**
     * Abstract class rather than an interface, so subclasses must implement itemClicked and may
     * skip onDismiss.
     */
    public static abstract class MineAlertListener {

        public abstract void itemClicked(MineAlertDialog instance, View v);

        public void onDismiss(MineAlertDialog instance) {

        }
    }
}
