package com.cylanex.manager.services.listener;

/**
 * Receives the result code of a promotion request.
 */
public interface PromotionListener {
    void onresult(int result);
}
