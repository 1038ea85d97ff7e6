/*
 * Hosts a single UpdatebarBar ribbon, configured from XML attributes matched by lower-cased name
 * and pinned to the top or bottom edge. init reads the attributes, builds and adds the ribbon,
 * then passes it the starting count. Each addView and addViewInLayout variant calls viewAdded,
 * which removes any other child right after it is added, so children declared in XML or added
 * later do not stay. In the layout editor init takes the catch path and only paints a translucent
 * red background.
 */
package com.cylanex.manager.views.badger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class updateBar extends RelativeLayout {
	
	public Handler handler;

	/**
	 * Valid positions are 0 to 3, and UpdatebarBar keys its rotation and shift on them.
	 */
	public static final int POSITION_RIGHT_TOP = 0;
	public static final int POSITION_LEFT_TOP = 1;
	public static final int POSITION_LEFT_BOTTOM = 2;
	public static final int POSITION_RIGHT_BOTTOM = 3;

	public UpdatebarBar ribbon;

	public int Position=POSITION_RIGHT_TOP;
	/**
	 * -1 means unset: the ribbon then keeps WRAP_CONTENT height and UpdatebarBar's 50dp default
	 * margins.
	 */
	public int AdvHeight = -1;
	public int advDistance = -1;
	
	/**
	 * Default ribbon text, also read by UpdatebarBar. It is static and not final, so changing it
	 * affects instances created afterwards.
	 */
	public static String RIBBON_TEXT="پیشنهاد ویژه";
	public String RibbonText=RIBBON_TEXT;
	
	private String adv_position="adv_position";
	private String adv_height="adv_height";
	private String adv_distance="adv_distance";
	private String adv_text="adv_text";

	public updateBar(Context context) {
		super(context);
		init(null);
	}

	public updateBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public updateBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		try {
			// In the layout editor this skips the real setup and jumps to the catch.
			if(this.isInEditMode()){throw new Exception();}
			
			handler=new Handler(Looper.getMainLooper()); 
			if (attrs != null) {
				for (int i = 0; i < attrs.getAttributeCount(); i++) {

					if (attrs.getAttributeName(i).toLowerCase().equals(adv_position)) {
						Position = attrs.getAttributeIntValue(i, POSITION_RIGHT_TOP);
						// Java's % keeps the sign, so 5 becomes 1 (LEFT_TOP) while -1 stays -1.
						Position=Position%4;
					}					
					else if (attrs.getAttributeName(i).toLowerCase().equals(adv_height)) {
						// A value that cannot be parsed falls back to 50, then dp are converted to
						// pixels.
						AdvHeight = attrs.getAttributeIntValue(i, 50);
						AdvHeight = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, AdvHeight, getContext().getResources().getDisplayMetrics());
					} else if (attrs.getAttributeName(i).toLowerCase().equals(adv_distance)) {
						advDistance = attrs.getAttributeIntValue(i, 50);
						advDistance = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, advDistance, getContext().getResources().getDisplayMetrics());
					} 
					else if (attrs.getAttributeName(i).toLowerCase().equals(adv_text)) {
						// Raw attribute string. It becomes the ribbon's first title until
						// setbadger replaces it.
						RibbonText = attrs.getAttributeValue(i);
					}
					
				}
			}

			ribbon = new UpdatebarBar(getContext(), Position, AdvHeight,advDistance, RibbonText);
			
			LayoutParams par = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			if (AdvHeight != -1) {
				par.height = AdvHeight;
			}

			// Bottom positions pin the ribbon to the bottom edge and all others pin it to the top.
			if (Position == POSITION_LEFT_BOTTOM||Position == POSITION_RIGHT_BOTTOM) {
				par.addRule(ALIGN_PARENT_BOTTOM);
			} else {
				par.addRule(ALIGN_PARENT_TOP);
			}
			
			// Goes through the overridden addView; the child==ribbon check in viewAdded keeps it.
			addView(ribbon, par);
			// Must run after the ribbon is built. setbadger hides the ribbon when the count is 0
			// or less.
			ribbon.check(BadgerManager.count(getContext()));

		} catch (Exception e) {
			setBackgroundColor(0x55FF0000);
		}

	}

	
	private static final int MAX_CLICK_DURATION = 200;
	private long startClickTime;

	
	@Override
    public void addView(View child) {
        super.addView(child);
        viewAdded(child);
    }
    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        viewAdded(child);
    }
    @Override
    public void addView(View child, int width, int height) {
        super.addView(child, width, height);
        viewAdded(child);
    }
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        viewAdded(child);
    }
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        viewAdded(child);
    }
    @Override
    public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params) {
        boolean viewAdded = super.addViewInLayout(child, index, params);
        viewAdded(child);
        return viewAdded;
    }
    @Override
    public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        boolean viewAdded = super.addViewInLayout(child, index, params, preventRequestLayout);
        viewAdded(child);
        return viewAdded;
    }

    // only the ribbon itself may stay inside this container
    public void viewAdded(View child) {
    	// Any other child is removed through its parent, which is this view, so it is added and
    	// dropped at once. Any exception from the removal is ignored.
    	if(child==ribbon){return;}
        try {
			((ViewGroup) child.getParent()).removeView(child);
		} catch (Exception e) {}
    }
	
	
	
}
