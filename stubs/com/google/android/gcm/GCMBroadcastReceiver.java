/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry here serves.
 * Written from this project's callers: only the members that they use.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each GCM intent that it receives to the app's GCM service.
 */
public abstract class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, getGCMIntentServiceClassName(context));
        // Unlike the real receiver, this takes no wake lock.
        context.startService(intent);
    }

    protected abstract String getGCMIntentServiceClassName(Context context);
}
