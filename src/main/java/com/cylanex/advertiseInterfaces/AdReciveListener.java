/*
 * Callback interface that delivers a received ad's id, its native-or-banner flag and its follow-up
 * action data.
 */
package com.cylanex.advertiseInterfaces;

public interface AdReciveListener {
    void adRecived(long ar_bannad, boolean nativeOrBanner, String afterActionData);
}
