/*
 * Gets a request's URL and JSON reply, plus two animation hooks.
 */
package com.velrero.vendingmachine.utils;

/**
 * HttpUtils.postUrl 的回调，都在主线程
 */
public interface OnRequestSuccessCallback {
    void onSuccess(String url, String json);

    void onBeforeAnimate();

    void onErrorAnimate();
}
