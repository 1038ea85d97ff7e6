/*
 * EditText subclass whose three constructors all call init, which is empty, so it adds no
 * behaviour beyond EditText itself.
 */
package com.cylanex.manager.views.aViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class AeditText extends EditText{
	public AeditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AeditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AeditText(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		
	}
}
