/*
 * WebView whose onTouchEvent returns true without calling super, so it consumes touches but does
 * no touch handling of its own. Every constructor calls the empty init().
 */
package com.cylanex.manager.views.baners.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class AwebView extends WebView {
	public Paint p=new Paint();
	public AwebView(Context context) {
		super(context);
		init();
	
	}
    public void init(){

    	
    }
	public AwebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		return true;
	}
	public AwebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
}
