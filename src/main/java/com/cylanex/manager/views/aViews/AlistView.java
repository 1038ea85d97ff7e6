/*
 * ListView subclass whose constructors all call a public, empty init, so it adds no behaviour
 * beyond ListView.
 */
package com.cylanex.manager.views.aViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class AlistView extends ListView {
	public AlistView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AlistView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AlistView(Context context) {
		super(context);
		init();
	}
	
	public void init(){
		
	}
}
