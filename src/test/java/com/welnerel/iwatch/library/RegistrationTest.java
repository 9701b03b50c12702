/*
 * Checks push registration under Robolectric. A started iWatch must ask for a GCM token, and the
 * reply delivered afterwards decides what is stored, what is toasted and what is posted to a local
 * server that Const.URL_API is pointed at.
 */
package com.welnerel.iwatch.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Registration for push: iWatch asks GCM, the test answers as GCM does, through the app's receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private Application app;
    private LocalServer pushServer;

    @Before
    public void openIWatch() throws Exception {
        pushServer = new LocalServer(0);
        Const.URL_API = Const.URL_API.replaceFirst("^https://[^/]+", pushServer.url());
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(iWatch.class).setup();
        // The first service that the activity's setup starts must carry the REGISTER action.
        assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
    }

    @After
    public void stopServer() {
        pushServer.stop();
    }

    @Test
    public void tokenIsStoredAndPostedToThePushServer() throws Exception {
        Gcm.deliver(app, REGISTRATION, "registration_id", "tok-123");
        // Waits on the onServer flag in GCMRegistrar's preferences, so the checks below run only
        // once that flag is set.
        LocalServer.waitFor(() -> GCMRegistrar.isRegisteredOnServer(app));

        assertEquals("tok-123", Pref.getValue(app, Const.GCMTOKEN, ""));
        assertEquals("From GCM: device successfully registered!", ShadowToast.getTextOfLatestToast());
        String request = pushServer.requests.get(0);
        assertTrue(request, request.startsWith("/itag/gcm_server_register?"));
        assertTrue(request, request.contains("type=0") && request.contains("regId=tok-123"));

        // GCMBaseIntentService checks registration_id before unregistered, so this intent, which
        // carries only unregistered, reaches onUnregistered.
        Gcm.deliver(app, REGISTRATION, "unregistered", "com.welnerel.iWatchDallas");
        LocalServer.waitFor(() -> ShadowLog.getLogsForTag(GCMIntentService.TAG).stream()
                .anyMatch(log -> log.msg.equals("device successfully unregistered!")));
    }

    @Test
    public void errorPostsNothing() throws Exception {
        // ACCOUNT_MISSING is not SERVICE_NOT_AVAILABLE, so the dispatch goes to onError rather
        // than onRecoverableError.
        Gcm.deliver(app, REGISTRATION, "error", "ACCOUNT_MISSING");
        LocalServer.waitFor(() -> "From GCM: error (ACCOUNT_MISSING)".equals(ShadowToast.getTextOfLatestToast()));
        // An absent request cannot be waited for, so a fixed half second gives any late post time
        // to arrive before the list is checked.
        Thread.sleep(500);
        assertTrue(pushServer.requests.isEmpty());
    }
}
