/*
 * Builds the 200 ms AnimationSet used to switch ad content from an integer type code. Codes 0 to 6
 * are in-animations and 7 to 13 are out-animations. ANIMATION_TYPE_ALL cycles through the seven
 * codes separately for each ad id and direction, using the shared static idIndex map.
 * ANIMATION_TYPE_ALLRANDOM picks one of the seven at random. ANIMATION_TYPE_NONE and any unmatched
 * code give an empty set.
 */
package com.cylanex.manager.views.baners.views;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.util.HashMap;
import java.util.Random;

public class Animations {
	public static final int ANIMATION_TYPE_ALL = -2;
	public static final int ANIMATION_TYPE_NONE = -1;
	public static final int ANIMATION_TYPE_ALLRANDOM = -3;
	public static final int ANIMATION_MIN_IN = 0;
	public static final int ANIMATION_COUNT = 7;
	/**
	 * Equals 7, so out codes run from 7 to 13.
	 */
	public static final int ANIMATION_MIN_OUT = ANIMATION_MIN_IN
			+ ANIMATION_COUNT;

	public static final int ANIMATION_TYPE_DEFUALT_IN = ANIMATION_MIN_IN;

	public static final int ANIMATION_TYPE_DOWN_IN = ANIMATION_MIN_IN + 1;
	public static final int ANIMATION_TYPE_LEFT_IN = ANIMATION_MIN_IN + 2;
	public static final int ANIMATION_TYPE_RITGH_IN = ANIMATION_MIN_IN + 3;
	public static final int ANIMATION_TYPE_UP_IN = ANIMATION_MIN_IN + 4;
	public static final int ANIMATION_TYPE_SCALE_IN = ANIMATION_MIN_IN + 5;
	public static final int ANIMATION_TYPE_DISSOLVE_IN = ANIMATION_MIN_IN + 6;
	/**
	 * Out codes are ordered differently from in codes: offset 0 is the default in-animation but
	 * the down out-animation. A cycle index k therefore pairs, for example, DOWN_IN (1) with
	 * LEFT_OUT (8).
	 */
	public static final int ANIMATION_TYPE_DEFUALT_OUT = ANIMATION_MIN_OUT + 6;
	public static final int ANIMATION_TYPE_DWON_OUT = ANIMATION_MIN_OUT + 0;
	public static final int ANIMATION_TYPE_LEFT_OUT = ANIMATION_MIN_OUT + 1;
	public static final int ANIMATION_TYPE_RITGH_OUT = ANIMATION_MIN_OUT + 2;
	public static final int ANIMATION_TYPE_UP_OUT = ANIMATION_MIN_OUT + 3;
	public static final int ANIMATION_TYPE_SCALE_OUT = ANIMATION_MIN_OUT + 4;
	public static final int ANIMATION_TYPE_DISSOLVE_OUT = ANIMATION_MIN_OUT + 5;
	public static final int IN_ANIMATION = 1;
	public static final int OUT_ANIMATION = 2;
	/**
	 * Keyed by "id_direction", for example "42_1"; each value holds the last index chosen for that
	 * key.
	 */
	public static HashMap<String, Integer> idIndex = new HashMap<String, Integer>();
	public static Random r = new Random(System.currentTimeMillis());
	public Animations() {
	}

	public static Animation getAnimation(int animationType, Long id,
			int inanimation) {
		int pointer = animationType;
		// A null id gives the key "null_1" or "null_2".
		String idindexkey = id + "_" + inanimation;
		if (pointer == ANIMATION_TYPE_ALL) {

			if (!idIndex.containsKey(idindexkey)) {
				idIndex.put(idindexkey, 0);
			}

			// A new key is stored as 0 and then advanced, so the first pick is index 1. For id 42
			// coming in, the picks are 1, 2, …, 6, 0, 1, which is DOWN_IN first and the default
			// fade only on the seventh call.
			idIndex.put(idindexkey, (idIndex.get(idindexkey) + 1)
					% ANIMATION_COUNT);
			pointer = idIndex.get(idindexkey);
			// Any direction other than IN_ANIMATION is treated as out.
			if (inanimation == IN_ANIMATION)
				pointer += ANIMATION_MIN_IN;
			else
				pointer += ANIMATION_MIN_OUT;

		} 
		else if (pointer == ANIMATION_TYPE_ALLRANDOM) {
			// nextInt(7) gives 0 to 6 before the direction offset is added.
			pointer = r.nextInt(ANIMATION_COUNT);
			if (inanimation == IN_ANIMATION)
				pointer += ANIMATION_MIN_IN;
			else
				pointer += ANIMATION_MIN_OUT;

		}
		// If no branch below matches, the set stays empty and the view switches without visible
		// motion.
		AnimationSet set = new AnimationSet(true);
		Animation animation = null;
		if (pointer == ANIMATION_TYPE_SCALE_IN) {

			animation = new ScaleAnimation(0f, 1f, 0f, 1f,
					Animation.RELATIVE_TO_SELF, .5f,
					Animation.RELATIVE_TO_SELF, .5f);
			set.addAnimation(animation);
		} else if (pointer == ANIMATION_TYPE_SCALE_OUT) {

			animation = new ScaleAnimation(1f, 0f, 1f, 0f,
					Animation.RELATIVE_TO_SELF, .5f,
					Animation.RELATIVE_TO_SELF, .5f);
			set.addAnimation(animation);
		} else if (pointer == ANIMATION_TYPE_DOWN_IN) {

			// Starts two parent-heights below and ends at the view's own position.
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 2.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			set.addAnimation(animation);
		} else if (pointer == ANIMATION_TYPE_DWON_OUT) {

			// Moves from the view's own position to two parent-heights below.
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_PARENT, 2.0f);
			set.addAnimation(animation);
		} else if (pointer == ANIMATION_TYPE_UP_OUT) {

			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_PARENT, -2.0f);
			set.addAnimation(animation);
		} else if (pointer == ANIMATION_TYPE_UP_IN) {

			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, -2.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			set.addAnimation(animation);
		} else if (pointer == ANIMATION_TYPE_LEFT_IN) {

			// Starts two of its own widths to the left and slides into place.
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -2.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			set.addAnimation(animation);
		} else if (pointer == ANIMATION_TYPE_LEFT_OUT) {

			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -2.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			set.addAnimation(animation);
		}

		// A separate if-chain; each code still matches at most one branch across both chains.
		if (pointer == ANIMATION_TYPE_RITGH_IN) {

			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 2.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			set.addAnimation(animation);
		} else if (pointer == ANIMATION_TYPE_RITGH_OUT) {

			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 2.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			set.addAnimation(animation);
		} else if (pointer == ANIMATION_TYPE_DISSOLVE_IN) {

			animation = new AlphaAnimation(0, 1);
			set.addAnimation(animation);	

		} else if (pointer == ANIMATION_TYPE_DISSOLVE_OUT) {

			animation = new AlphaAnimation(1, 0);
			set.addAnimation(animation);
		}else if (pointer == ANIMATION_TYPE_DEFUALT_IN) {
			animation=new AlphaAnimation(0, 1);
			set.addAnimation(animation);
	
		} else if (pointer == ANIMATION_TYPE_DEFUALT_OUT) {
			animation=new AlphaAnimation(1, 0);
			set.addAnimation(animation);
		}
		// Fill-after keeps the final state, such as fully hidden for an out-animation, once the
		// animation ends.
		set.setFillAfter(true);
		set.setDuration(200);
		return set;
		
	}
}
