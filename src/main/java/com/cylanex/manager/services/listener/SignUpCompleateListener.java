package com.cylanex.manager.services.listener;

/**
 * Called once the device has signed up with the ad server and holds its promotion id.
 */
public interface SignUpCompleateListener {
    void signupCompleate();
}
