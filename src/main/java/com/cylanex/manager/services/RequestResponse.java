package com.cylanex.manager.services;

/**
 * Callback pair; results are passed as untyped Object.
 */
public interface RequestResponse {

    public void onFailure(Object result);

    public void onSuccess(Object result);

}
