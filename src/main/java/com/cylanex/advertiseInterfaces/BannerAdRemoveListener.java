/*
 * Callback interface that asks the host to remove a banner identified by a tag object.
 */
package com.cylanex.advertiseInterfaces;

import com.cylanex.manager.services.annotation.KeepMe;

public interface BannerAdRemoveListener extends KeepMe{
	public void RemoveAdRequest(Object refToTag);
}
