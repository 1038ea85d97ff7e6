/*
 * Receives activity results and reports an integer ID through getResultID.
 */
package com.cylanex.manager.views.aViews;

import android.content.Intent;

public interface ResultListener {
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	public int getResultID();
}
