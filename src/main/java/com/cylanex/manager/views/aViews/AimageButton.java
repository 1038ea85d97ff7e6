/*
 * ImageButton subclass whose three constructors all end in the empty init, so it adds no behaviour
 * beyond ImageButton itself.
 */
package com.cylanex.manager.views.aViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class AimageButton extends ImageButton{
	public AimageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AimageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AimageButton(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		
	}
}
