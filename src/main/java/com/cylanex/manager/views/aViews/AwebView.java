/*
 * WebView that claims every touch event itself and never passes it on to WebView's own handling.
 */
package com.cylanex.manager.views.aViews;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class AwebView extends WebView{
	
	public Paint p = new Paint();
	
	public AwebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AwebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AwebView(Context context) {
		super(context);
		init();
	}
	
	public void init(){
		
	}
	
	
	/**
	 * Returning true without calling super marks each touch as handled, so WebView's own touch
	 * handling, such as scrolling, never runs.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent arg0) {
		return true;
	}
}
