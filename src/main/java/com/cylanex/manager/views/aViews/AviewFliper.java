/*
 * ViewFlipper that picks a horizontal slide direction from the index being moved to: the same or a
 * higher index slides the new child in from the right, and a lower one slides it in from the left.
 * The left and right animations are built lazily once and cached in fields, which the setters can
 * replace. The up and down animations are built fresh on each call and are only handed back to
 * callers. When animationlock is true, setDisplayedChild leaves in place whatever in and out
 * animations the caller set.
 */
package com.cylanex.manager.views.aViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

public class AviewFliper extends ViewFlipper{
	/**
	 * When true, setDisplayedChild keeps the current in and out animations instead of choosing the
	 * slide pair.
	 */
	private boolean animationlock = false;
	/**
	 * Cached on first request by the matching getter and replaceable through its setter; setting
	 * null makes the getter build a new one.
	 */
	private Animation inFromLeft;
	private Animation inFromRight;
	private Animation outtoLeft;
	private Animation outtoRight;
	
	public AviewFliper(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AviewFliper(Context context) {
		super(context);
		init();
	}
	
	public void init(){
	}

	public Animation inFromDownAnimation() {
		// Arguments are fromX, toX, fromY and toY as fractions of the parent: the view starts one
		// parent height below and ends in place over 300 ms. A new instance is made on each call.
		Animation inFromDown = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromDown.setDuration(300);
		inFromDown.setInterpolator(new AccelerateInterpolator());
		return inFromDown;
	}
	
	public Animation inFromLeftAnimation() {
		if (inFromLeft == null){
			// Starts one parent width to the left (-1.0) and moves to 0 over 300 ms.
			inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			inFromLeft.setDuration(300);
			inFromLeft.setInterpolator(new AccelerateInterpolator());
		}
		return inFromLeft;
	}

	public Animation inFromRightAnimation() {
		if (inFromRight == null){
			inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			inFromRight.setDuration(300);
			inFromRight.setInterpolator(new AccelerateInterpolator());
		}
		return inFromRight;
	}

	public Animation inFromUpAnimation() {
		Animation inFromUp = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		// Runs 500 ms, while the other animations run 300 ms.
		inFromUp.setDuration(500);
		inFromUp.setInterpolator(new AccelerateInterpolator());
		return inFromUp;
	}

	public boolean isAnimationlock() {
		return animationlock;
	}

	public Animation outToDownAnimation() {
		Animation outtoDown = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
		outtoDown.setDuration(300);
		outtoDown.setInterpolator(new AccelerateInterpolator());
		return outtoDown;
	}

	public Animation outToLeftAnimation() {
		if (outtoLeft == null){
			// Moves the outgoing view from 0 to one parent width to the left.
			outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			outtoLeft.setDuration(300);
			outtoLeft.setInterpolator(new AccelerateInterpolator());
		}
		return outtoLeft;
	}

	public Animation outToRightAnimation() {
		if (outtoRight == null){
			outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			outtoRight.setDuration(300);
			outtoRight.setInterpolator(new AccelerateInterpolator());
		}
		return outtoRight;
	}
	
	public Animation outToUpAnimation() {
		Animation outtoUp = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f);
		outtoUp.setDuration(300);
		outtoUp.setInterpolator(new AccelerateInterpolator());
		return outtoUp;
	}

	public void setAnimationlock(boolean animationlock) {
		this.animationlock = animationlock;
	}
	
	@Override
	public void setDisplayedChild(int whichChild) {
		if (!animationlock){
			// Example: when showing child 1, moving to 3 (or staying at 1) picks inFromRight and
			// outToLeft, while moving to 0 picks inFromLeft and outToRight, so the content appears
			// to travel with the index.
			if (getDisplayedChild() <= whichChild){
				this.setInAnimation(inFromRightAnimation());
				this.setOutAnimation(outToLeftAnimation());
			}else{
				this.setInAnimation(inFromLeftAnimation());
				this.setOutAnimation(outToRightAnimation());
			}	
		}
			// A negative index switches nothing, though the animations above may already have been
			// replaced.
			if (whichChild >= 0)
				super.setDisplayedChild(whichChild);
	}

	@Override
	public void setInAnimation(Context context, int resourceID) {
		super.setInAnimation(context, resourceID);
	}
	
	@Override
	public void setInAnimation(Animation inAnimation) {
		super.setInAnimation(inAnimation);
	}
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
}
