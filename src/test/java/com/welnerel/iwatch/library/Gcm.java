package com.welnerel.iwatch.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

/**
 * Plays GCM's part: delivers its intent to the app's receiver, then runs the service that the
 * receiver starts until it has handled the intent.
 */
class Gcm {
    static void deliver(Application app, String action, String... extras) throws InterruptedException {
        // The category must match the one the app's GCM receiver filters on, or the broadcast
        // reaches nothing.
        Intent intent = new Intent(action).addCategory("com.welnerel.iWatchDallas");
        // Extras come as key, value pairs. An odd count throws.
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(intent);
        // Idling the main looper runs the receiver, which starts GCMIntentService.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1).get();
        // Waits, for up to 10 s, until the service stops itself after handling the intent.
        LocalServer.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }
}
