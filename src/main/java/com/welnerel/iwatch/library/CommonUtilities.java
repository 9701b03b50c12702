package com.welnerel.iwatch.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class CommonUtilities {
    /**
     * The GCM sender id (the project number that the push server sends with).
     */
    public static final String SENDER_ID = "000000000000";

    /**
     * Broadcast by GCMIntentService when a registration attempt has ended, with or without a token.
     */
    public static final String REGISTRATION_FINISH_ACTION = "com.welnerel.iwatch.library.REGISTRATION_FINISH";

    /**
     * Shows the text as a Toast; callers may be on a worker thread, so it is posted to the main one.
     */
    public static void displayMessage(final Context context, final String message) {
        // Posted to a main-looper Handler so the Toast is shown on the UI thread whatever the
        // caller's thread. The context is used only when the Runnable runs, so it must still be
        // usable then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
