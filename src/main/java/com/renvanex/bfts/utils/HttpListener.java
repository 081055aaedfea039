package com.renvanex.bfts.utils;

/**
 * Callbacks through which HttpHelper.post reports each request's outcome.
 */
public interface HttpListener {

    void onSuccess(int resultCode, String data);

    void onFail(int resultCode, String message);
}
