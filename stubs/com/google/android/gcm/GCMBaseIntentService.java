/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry here serves.
 * Written from this project's callers: only the members that they use.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each intent that GCM delivers to the callback that matches it.
 */
public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + senderIds[0]);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            String error = intent.getStringExtra("error");
            if (intent.getStringExtra("registration_id") != null)
                onRegistered(context, intent.getStringExtra("registration_id"));
            else if (intent.getStringExtra("unregistered") != null)
                onUnregistered(context, intent.getStringExtra("unregistered"));
            else if ("SERVICE_NOT_AVAILABLE".equals(error))
                onRecoverableError(context, error);
            else if (error != null)
                onError(context, error);
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type")))
                onDeletedMessages(context, Integer.parseInt(intent.getStringExtra("total_deleted")));
            else
                onMessage(context, intent);
        }
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onDeletedMessages(Context context, int total);

    protected abstract void onError(Context context, String errorId);

    /**
     * Returns true: a retry is due.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }
}
