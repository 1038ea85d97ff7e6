/*
 * ViewFlipper that picks slide animations from the direction of each child change. Moving to the
 * same or a later index slides the new child in from the right and the old one out to the left;
 * moving back slides the other way. The four horizontal animations are built lazily once and can
 * be replaced through the setters. The vertical ones are built fresh on every call and are not
 * used by setDisplayedChild. While animationlock is set, setDisplayedChild keeps whatever
 * animations are already installed.
 */
package com.cylanex.manager.views.baners.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

public class fflipper extends ViewFlipper {

    /**
     * Empty hook called by both constructors.
     */
    public void init() {

    }

    private Animation inFromRight;
    private Animation outtoLeft;

    public fflipper(Context context) {
        super(context);
        init();
    }

    public fflipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Animation inFromRightAnimation() {
        if (inFromRight == null) {
            // The arguments are from-X, to-X, from-Y and to-Y, each as a fraction of the parent.
            // The child starts one parent width to the right and ends in place over 300 ms,
            // speeding up as it goes.
            inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                    +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f);
            inFromRight.setDuration(300);
            inFromRight.setInterpolator(new AccelerateInterpolator());
        }
        return inFromRight;
    }

    public Animation outToLeftAnimation() {
        if (outtoLeft == null) {
            // Moves from in place to one parent width to the left, over 300 ms.
            outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                    0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f);
            outtoLeft.setDuration(300);
            outtoLeft.setInterpolator(new AccelerateInterpolator());
        }
        return outtoLeft;
    }

    private Animation inFromLeft;
    private Animation outtoRight;

    /**
     * Replacing an animation changes what the matching getter returns. Passing null makes the
     * getter rebuild its default on the next call.
     */
    public void setInFromLeft(Animation inFromLeft) {
        this.inFromLeft = inFromLeft;
    }

    public void setInFromRight(Animation inFromRight) {
        this.inFromRight = inFromRight;
    }

    public void setOuttoLeft(Animation outtoLeft) {
        this.outtoLeft = outtoLeft;
    }

    public void setOuttoRight(Animation outtoRight) {
        this.outtoRight = outtoRight;
    }

    public Animation inFromLeftAnimation() {
        if (inFromLeft == null) {
            // Starts one parent width to the left and ends in place.
            inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                    -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f);
            inFromLeft.setDuration(300);
            inFromLeft.setInterpolator(new AccelerateInterpolator());
        }
        return inFromLeft;
    }

    public Animation outToRightAnimation() {
        if (outtoRight == null) {
            // Moves from in place to one parent width to the right.
            outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                    0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f);
            outtoRight.setDuration(300);
            outtoRight.setInterpolator(new AccelerateInterpolator());
        }
        return outtoRight;
    }

    public Animation inFromUpAnimation() {
        // Starts one parent height above and takes 500 ms, while the other vertical slides take
        // 300 ms.
        Animation inFromUp = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromUp.setDuration(500);
        inFromUp.setInterpolator(new AccelerateInterpolator());
        return inFromUp;
    }

    public Animation outToDownAnimation() {
        // Moves from in place to one parent height below. A new instance is returned on each call.
        Animation outtoDown = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, +1.0f);
        outtoDown.setDuration(300);
        outtoDown.setInterpolator(new AccelerateInterpolator());
        return outtoDown;
    }

    public Animation inFromDownAnimation() {
        // Starts one parent height below and ends in place.
        Animation inFromDown = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromDown.setDuration(300);
        inFromDown.setInterpolator(new AccelerateInterpolator());
        return inFromDown;
    }

    public Animation outToUpAnimation() {
        // Moves from in place to one parent height above.
        Animation outtoUp = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, -1.0f);
        outtoUp.setDuration(300);
        outtoUp.setInterpolator(new AccelerateInterpolator());
        return outtoUp;
    }

    /**
     * When true, setDisplayedChild switches children without replacing the in and out animations.
     */
    private boolean animationlock = false;

    public boolean isAnimationlock() {
        return animationlock;
    }

    public void setAnimationlock(boolean animationlock) {
        this.animationlock = animationlock;
    }

    @Override
    public void setDisplayedChild(int whichChild) {
        if (!animationlock) {
            Animation inAnimation, outAnimation;
            // An equal index counts as forward. Going from 2 to 3 slides left, and going from 3 to
            // 1 slides right.
            if (getDisplayedChild() <= whichChild) {
                inAnimation = inFromRightAnimation();
                outAnimation = outToLeftAnimation();
            } else {
                inAnimation = inFromLeftAnimation();
                outAnimation = outToRightAnimation();
            }
            setInAnimation(inAnimation);
            setOutAnimation(outAnimation);
        }
        // A negative index skips the switch, but the animations chosen above stay installed.
        if (whichChild >= 0) {
            super.setDisplayedChild(whichChild);
        }
    }

    @Override
    public void setInAnimation(Context context, int resourceID) {
        // Passes through unchanged; the resource animation replaces any animation chosen by
        // setDisplayedChild.
        super.setInAnimation(context, resourceID);
    }

    @Override
    public void setInAnimation(Animation inAnimation) {
        // Passes through unchanged, and is also reached from setDisplayedChild.
        super.setInAnimation(inAnimation);
    }
}
