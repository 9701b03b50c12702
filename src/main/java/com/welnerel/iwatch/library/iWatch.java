/*
 * Shows the server's web app in a full-screen WebView, adds the push extras it was started with to
 * the URL, and then starts GCM registration. When the registration-finished broadcast arrives, the
 * receiver posts the saved token to the API and, on success, marks the device as registered on the
 * server. The receiver is registered before register is called so that an early broadcast still
 * reaches it. It is unregistered in onDestroy.
 */
package com.welnerel.iwatch.library;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

/**
 * The main screen: the web app at SERVER_URL. Registers the device for push when created.
 */
public class iWatch extends Activity {

    /**
     * Sends the GCM token, when there is one, to Const.URL_API.
     */
    private BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // The default of "" means no token was saved; in that case no request is made and the
            // registered-on-server flag is left untouched.
            String regId = Pref.getValue(context, Const.GCMTOKEN, "");
            Log.i("Info", "Registration finished:" + regId);
            if (!regId.equals("")) {
                RequestParams requestParams = new RequestParams();
                requestParams.put("type", "0");
                requestParams.put("regId", regId);
                LoopjHttpClient.post(Const.URL_API, requestParams, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        GCMRegistrar.setRegisteredOnServer(context, true);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        Log.e("Error", "Token not sent:" + statusCode);
                    }
                });
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        // Each of the extras that NotificationDialogActivity sends goes on as a query parameter.
        Uri.Builder url = Uri.parse(getString(R.string.SERVER_URL)).buildUpon();
        // Example: with data "alert" and val "42" and no message, the URL becomes
        // SERVER_URL?data=alert&val=42. Extras that are missing are skipped, so a plain launch
        // loads SERVER_URL unchanged.
        for (String key : new String[] {"data", "val", "message"}) {
            if (getIntent().getStringExtra(key) != null)
                url.appendQueryParameter(key, getIntent().getStringExtra(key));
        }
        Log.i("Info", "Load:" + url);
        webView.loadUrl(url.toString());

        registerReceiver(registrationReceiver, new IntentFilter(CommonUtilities.REGISTRATION_FINISH_ACTION));
        GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(registrationReceiver);
        super.onDestroy();
    }
}
