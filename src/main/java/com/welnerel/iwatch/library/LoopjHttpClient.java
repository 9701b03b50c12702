/*
 * Sends POST requests through one static AsyncHttpClient created when the class loads, so every
 * caller shares its settings. Each response reaches the handler that was passed in.
 */
package com.welnerel.iwatch.library;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * One AsyncHttpClient shared by every request of the app.
 */
public class LoopjHttpClient {
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void post(String url, RequestParams requestParams, AsyncHttpResponseHandler responseHandler) {
        client.post(url, requestParams, responseHandler);
    }
}
