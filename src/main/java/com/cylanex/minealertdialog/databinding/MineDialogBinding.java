/*
 * Holds typed references to every widget of the mine_dialog layout, each looked up by id once.
 * bind() checks each required id in a fixed order and returns an instance only when all are found.
 * Otherwise it throws NullPointerException naming the first missing id. The inflate overloads
 * inflate the layout, optionally attach it to a parent, and then call bind(). MineAlertDialog
 * reads the public fields to fill and show each part of its dialog.
 */
package com.cylanex.minealertdialog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.cylanex.minealertdialog.R;

public final class MineDialogBinding implements ViewBinding {
  /**
   * The layout root; bind() casts the given view to RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button bottomBtn1;

  @NonNull
  public final Button bottomBtn2;

  @NonNull
  public final LinearLayout bottomBtns;

  @NonNull
  public final ImageView image;

  @NonNull
  public final ConstraintLayout mainLayout;

  /**
   * Clickable container for the no button's two texts and its animation.
   */
  @NonNull
  public final LinearLayout noButton;

  @NonNull
  public final TextView noButton1stText;

  @NonNull
  public final TextView noButton2stText;

  @NonNull
  public final LottieAnimationView noButtonAnimation;

  @NonNull
  public final TextView subHeading;

  @NonNull
  public final TextView title;

  @NonNull
  public final LottieAnimationView titleAnimation;

  /**
   * Clickable container for the yes button's two texts and its animation.
   */
  @NonNull
  public final LinearLayout yesButton;

  @NonNull
  public final TextView yesButton1stText;

  @NonNull
  public final TextView yesButton2stText;

  @NonNull
  public final LottieAnimationView yesButtonAnimation;

  /**
   * Private, so instances come only from bind(), after every lookup has returned non-null.
   */
  private MineDialogBinding(@NonNull RelativeLayout rootView, @NonNull Button bottomBtn1,
      @NonNull Button bottomBtn2, @NonNull LinearLayout bottomBtns, @NonNull ImageView image,
      @NonNull ConstraintLayout mainLayout, @NonNull LinearLayout noButton,
      @NonNull TextView noButton1stText, @NonNull TextView noButton2stText,
      @NonNull LottieAnimationView noButtonAnimation, @NonNull TextView subHeading,
      @NonNull TextView title, @NonNull LottieAnimationView titleAnimation,
      @NonNull LinearLayout yesButton, @NonNull TextView yesButton1stText,
      @NonNull TextView yesButton2stText, @NonNull LottieAnimationView yesButtonAnimation) {
    this.rootView = rootView;
    this.bottomBtn1 = bottomBtn1;
    this.bottomBtn2 = bottomBtn2;
    this.bottomBtns = bottomBtns;
    this.image = image;
    this.mainLayout = mainLayout;
    this.noButton = noButton;
    this.noButton1stText = noButton1stText;
    this.noButton2stText = noButton2stText;
    this.noButtonAnimation = noButtonAnimation;
    this.subHeading = subHeading;
    this.title = title;
    this.titleAnimation = titleAnimation;
    this.yesButton = yesButton;
    this.yesButton1stText = yesButton1stText;
    this.yesButton2stText = yesButton2stText;
    this.yesButtonAnimation = yesButtonAnimation;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the same view that was passed to bind().
    return rootView;
  }

  @NonNull
  public static MineDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and attaches nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MineDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attach false: with true, inflate would return the parent instead of the
    // layout root that bind() needs. A non-null parent still supplies layout params.
    View root = inflater.inflate(R.layout.mine_dialog, parent, false);
    // Passing true with a null parent throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MineDialogBinding bind(@NonNull View rootView) {
    // Holds the last id tried, so after a break it names the missing view.
    int id;
    // Each failed lookup breaks out of this labeled block to the throw. Leaving it normally
    // happens only through the return.
    missingId: {
      id = R.id.bottomBtn1;
      // findViewById searches rootView and all its descendants.
      Button bottomBtn1 = rootView.findViewById(id);
      if (bottomBtn1 == null) {
        break missingId;
      }

      id = R.id.bottomBtn2;
      Button bottomBtn2 = rootView.findViewById(id);
      if (bottomBtn2 == null) {
        break missingId;
      }

      id = R.id.bottomBtns;
      LinearLayout bottomBtns = rootView.findViewById(id);
      if (bottomBtns == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.mainLayout;
      ConstraintLayout mainLayout = rootView.findViewById(id);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.noButton;
      LinearLayout noButton = rootView.findViewById(id);
      if (noButton == null) {
        break missingId;
      }

      id = R.id.noButton1stText;
      TextView noButton1stText = rootView.findViewById(id);
      if (noButton1stText == null) {
        break missingId;
      }

      id = R.id.noButton2stText;
      TextView noButton2stText = rootView.findViewById(id);
      if (noButton2stText == null) {
        break missingId;
      }

      id = R.id.noButtonAnimation;
      LottieAnimationView noButtonAnimation = rootView.findViewById(id);
      if (noButtonAnimation == null) {
        break missingId;
      }

      id = R.id.subHeading;
      TextView subHeading = rootView.findViewById(id);
      if (subHeading == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.titleAnimation;
      LottieAnimationView titleAnimation = rootView.findViewById(id);
      if (titleAnimation == null) {
        break missingId;
      }

      id = R.id.yesButton;
      LinearLayout yesButton = rootView.findViewById(id);
      if (yesButton == null) {
        break missingId;
      }

      id = R.id.yesButton1stText;
      TextView yesButton1stText = rootView.findViewById(id);
      if (yesButton1stText == null) {
        break missingId;
      }

      id = R.id.yesButton2stText;
      TextView yesButton2stText = rootView.findViewById(id);
      if (yesButton2stText == null) {
        break missingId;
      }

      id = R.id.yesButtonAnimation;
      LottieAnimationView yesButtonAnimation = rootView.findViewById(id);
      if (yesButtonAnimation == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a RelativeLayout.
      return new MineDialogBinding((RelativeLayout) rootView, bottomBtn1, bottomBtn2, bottomBtns,
          image, mainLayout, noButton, noButton1stText, noButton2stText, noButtonAnimation,
          subHeading, title, titleAnimation, yesButton, yesButton1stText, yesButton2stText,
          yesButtonAnimation);
    }
    // getResourceName gives the package:type/name form. For example, a missing title reports
    // "com.cylanex.minealertdialog:id/title".
    String missingId = rootView.getResources().getResourceName(id);
    // Fails at once instead of returning null. This means MineAlertDialog's constructor cannot
    // produce an instance with unset widgets.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
