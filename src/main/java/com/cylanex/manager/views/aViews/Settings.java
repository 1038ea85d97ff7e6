/*
 * Typeface source for Abutton and AtextView; it always returns null.
 */
package com.cylanex.manager.views.aViews;

import android.content.Context;
import android.graphics.Typeface;

public class Settings {
	public static Typeface getSelectedFont(Context context) {
		return null;
	}
}
