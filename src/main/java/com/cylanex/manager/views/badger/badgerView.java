/*
 * A Button that shows the badge number as white text centred in a fixed 28dp circle. init sets
 * size, colours, background and typeface once per constructor and swallows errors, so a failed
 * step keeps the defaults. getRoundcircle builds the round background from two stacked oval
 * layers.
 */
package com.cylanex.manager.views.badger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

import com.cylanex.tools.Statics;

public class badgerView extends Button {
	public badgerView(Context context) {
		super(context);
		init();
	}
	
	public badgerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public badgerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		
	}
	
	private void init() {
		try {
			// These are 10dp minimums.
			setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics() ) );
			setMinWidth  ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics() ) );
			
			
			setTextColor(Color.WHITE);
			try {
				// setBackground needs API 16, so older versions use setBackgroundDrawable.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
				    setBackground(getRoundcircle());
				else
				setBackgroundDrawable(getRoundcircle());
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			// With no unit given, setTextSize uses scaled pixels, so this is 15sp.
			this.setTextSize(15);
			
			try {
				// A missing or failing typeface leaves the default font.
				setTypeface(Statics.getDroidNaskh(this.getContext()));
			} catch (Throwable e1) {
			}
			
			
			// 28dp matches the layout size UpdatebarBar gives the badge.
			setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (28), this.getContext().getResources().getDisplayMetrics()));
			setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (28), this.getContext().getResources().getDisplayMetrics()));
			setGravity(Gravity.CENTER);
			setPadding(0, 0	,0, 0);
			
		} catch (Exception e) {
		
		}
	}

	public void setBadgNO(int i) {
	}
	
	
	
	
	/**
	 * The bottom layer is a translucent black oval. Over it sits an oval with a diagonal
	 * white-to-red gradient, running top-left to bottom-right, and a 2dp white stroke.
	 */
	public Drawable getRoundcircle(){
		GradientDrawable shape = new GradientDrawable();
	    shape.setShape(GradientDrawable.OVAL);
	    shape.setColor(0x88000000);
	    shape.setBounds(1, 1, 1, 0);
	    
	    GradientDrawable g1 = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {0xffffffff, 0xffff0000});
	    g1.setShape(GradientDrawable.OVAL);
	    
	    
	    g1.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (2), this.getContext().getResources().getDisplayMetrics()), 0xffffffff);
	    
	    
	    shape.setBounds(0, 0, 0, 1);
	    
	    
	    Drawable[] layers = {shape,g1};
		return new LayerDrawable(layers);
	}
	
	
	
}
