/*
 * Tells the GCM broadcast receiver, by full class name string, which intent service handles
 * incoming push messages.
 */
package com.welnerel.iwatch.library;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMBroadcastReceiver;

public class PushLibraryBroadcastReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        Log.i("Info", "Here GCM getiwatch");
        return "com.welnerel.iwatch.library.GCMIntentService";
    }
}
