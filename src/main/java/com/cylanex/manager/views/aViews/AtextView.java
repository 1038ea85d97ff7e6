/*
 * TextView that applies the selected typeface, passes its text through Reshaper.reshape when built
 * and on every change, and sets black text when the layout declares a textColor.
 */
package com.cylanex.manager.views.aViews;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.TextView;

public class AtextView extends TextView{
	
	/**
	 * Raw android:textColor value from the layout XML, or null when it is absent or the view is
	 * built without attributes.
	 */
	public String color ;
	public AtextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Read before init runs, because init checks it.
		color = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textColor");
		init();
	}

	public AtextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		color = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textColor");
		init();
	}

	public AtextView(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		try {
			setTypeface(Settings.getSelectedFont(getContext()));
		} catch (Exception e) {}
		setText(Reshaper.reshape(getText() + ""));
		
		// Any declared textColor, whatever its value, leads to Color.BLACK.
		if(color != null)
			setTextColor(Color.BLACK);
		
		addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Removing the watcher around setText stops the reshaped text from re-entering
				// this callback.
				removeTextChangedListener(this);
				setText(Reshaper.reshape(getText() + ""));
				addTextChangedListener(this);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
}
