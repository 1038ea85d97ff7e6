/*
 * Button that applies the selected typeface and passes its text through Reshaper.reshape, both
 * when it is built and on every later text change.
 */
package com.cylanex.manager.views.aViews;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.Button;

public class Abutton extends Button{
	public Abutton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public Abutton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Abutton(Context context) {
		super(context);
		init();
	}
	
	/**
	 * A failing font lookup is swallowed so construction still succeeds; the starting text is
	 * reshaped here because the watcher only sees later changes.
	 */
	private void init(){
		try {
			setTypeface(Settings.getSelectedFont(getContext()));
		} catch (Exception e) {}
		setText(Reshaper.reshape(getText() + ""));
		addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Detaching the watcher around setText keeps the reshaped text from firing
				// onTextChanged again without end.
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
