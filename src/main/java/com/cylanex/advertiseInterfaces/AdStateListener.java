/*
 * Callback interface for an ad being dismissed, showing or unavailable, with each call tagged by
 * one of the two source constants.
 */
package com.cylanex.advertiseInterfaces;

import com.cylanex.manager.services.annotation.KeepMe;

public interface AdStateListener extends KeepMe{
	public final int SOURCE_ARA_AD = 1;
	public final int SOURCE_ADAD_AD = 2;
	public void wasDismissed(int sourceType);
	public void isShowing(int sourceType);
	public void notAvailable(int sourceType);
}
