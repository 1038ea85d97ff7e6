/*
 * Abstract base that implements the services PromotionListener interface, adding nothing.
 */
package com.cylanex.listener;

public abstract class PromotionListener implements com.cylanex.manager.services.listener.PromotionListener {

}
