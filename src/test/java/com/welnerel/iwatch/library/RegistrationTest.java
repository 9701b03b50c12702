package com.welnerel.iwatch.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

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
    private Application app;
    private LocalServer pushServer;

    @Before
    public void openIWatch() throws Exception {
        pushServer = new LocalServer(0);
        Const.URL_API = pushServer.url() + "/itag/gcm_server_register";
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(iWatch.class).setup();
        assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
    }

    @After
    public void stopServer() {
        pushServer.stop();
    }

    /**
     * Delivers a REGISTRATION intent as GCM does and runs the service that the receiver starts.
     */
    private void answerRegistration(String extra, String value) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .addCategory("com.welnerel.iWatchDallas").putExtra(extra, value));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void tokenIsStoredAndPostedToThePushServer() throws Exception {
        answerRegistration("registration_id", "tok-123");
        LocalServer.waitFor(() -> GCMRegistrar.isRegisteredOnServer(app));

        assertEquals("tok-123", Pref.getValue(app, Const.GCMTOKEN, ""));
        assertEquals("From GCM: device successfully registered!", ShadowToast.getTextOfLatestToast());
        String request = pushServer.requests.get(0);
        assertTrue(request, request.startsWith("/itag/gcm_server_register?"));
        assertTrue(request, request.contains("type=0") && request.contains("regId=tok-123"));

        answerRegistration("unregistered", "com.welnerel.iWatchDallas");
        LocalServer.waitFor(() -> ShadowLog.getLogsForTag(GCMIntentService.TAG).stream()
                .anyMatch(log -> log.msg.equals("device successfully unregistered!")));
    }

    @Test
    public void errorPostsNothing() throws Exception {
        answerRegistration("error", "ACCOUNT_MISSING");
        LocalServer.waitFor(() -> "From GCM: error (ACCOUNT_MISSING)".equals(ShadowToast.getTextOfLatestToast()));
        Thread.sleep(500);
        assertTrue(pushServer.requests.isEmpty());
    }
}
