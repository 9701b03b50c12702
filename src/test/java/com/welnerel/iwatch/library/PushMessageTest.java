package com.welnerel.iwatch.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * A push message: GCMIntentService's notification and NotificationDialogActivity's reports to the
 * tracking server at MY_DOMAIN.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    /**
     * The action that GCM message intents carry.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * Button labels as JSON keyed by button. When it parses, the tests expect only ok and help to
     * show, with these labels; when it is unparsable, all four buttons show with their default
     * labels.
     */
    private static final String BUTTONS = "{\"ok\":\"Got it\",\"help\":\"Help me\"}";
    private Application app;
    private NotificationManager notificationManager;
    private LocalServer tracking;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Stored before each test because every report must carry this token as regId.
        Pref.setValue(app, Const.GCMTOKEN, "tok-123");
        // Tracking reports are expected on this port. stopServer frees it after each test.
        tracking = new LocalServer(18090);
    }

    @After
    public void stopServer() {
        tracking.stop();
    }

    private Uri sound(int raw) {
        // The expected notification sound: a raw resource of the app package, referenced by its
        // id.
        return Uri.parse("android.resource://com.welnerel.iWatchDallas/" + raw);
    }

    /**
     * Every dialog gets message "Road closed" and val "v1"; type, data, btn and cid vary, and a
     * null argument puts a null extra.
     */
    private NotificationDialogActivity openDialog(String type, String data, String btn, String cid) {
        Intent intent = new Intent(app, NotificationDialogActivity.class).putExtra("message", "Road closed")
                .putExtra("type", type).putExtra("data", data).putExtra("val", "v1").putExtra("btn", btn).putExtra("cid", cid);
        return Robolectric.buildActivity(NotificationDialogActivity.class, intent).setup().get();
    }

    private void assertReport(String action, int index) throws Exception {
        // Reports arrive asynchronously, so this waits until at least index+1 requests exist;
        // index counts from 0 in arrival order within one test.
        LocalServer.waitFor(() -> tracking.requests.size() > index);
        String request = tracking.requests.get(index);
        // Expected form: /itag/tracking/action:<action>/cid:7? followed by a form body that
        // carries type=0 and regId.
        assertTrue(request, request.startsWith("/itag/tracking/action:" + action + "/cid:7?"));
        assertTrue(request, request.contains("type=0") && request.contains("regId=tok-123"));
    }

    private void assertButton(View dialog, int id, int visibility, String text) {
        Button button = (Button) dialog.findViewById(id);
        assertEquals(visibility, button.getVisibility());
        assertEquals(text, button.getText().toString());
    }

    @Test
    public void alertPushNotifiesWithItsSoundAndOpensTheDialog() throws Exception {
        // Extras are given as key-value pairs. The val "italk_fire_1-2" is expected to pick the
        // raw resource italk_fire_1_2.
        Gcm.deliver(app, RECEIVE, "msg", "Road closed", "type", "alert", "val", "italk_fire_1-2", "data", "42", "btn", BUTTONS, "cid", "7");
        // displayMessage posts its toast to the main looper, so the toast appears only once
        // waitFor idles it.
        LocalServer.waitFor(() -> "Road closed".equals(ShadowToast.getTextOfLatestToast()));

        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("New notification from iWatch", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Road closed", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(sound(R.raw.italk_fire_1_2), notification.sound);

        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("Road closed", dialog.getStringExtra("message"));
        assertEquals("alert", dialog.getStringExtra("type"));
        assertEquals("42", dialog.getStringExtra("data"));
        assertEquals(BUTTONS, dialog.getStringExtra("btn"));
        assertEquals("7", dialog.getStringExtra("cid"));
    }

    @Test
    public void pushRulesPickSoundStartTrackingAndDropEmptyMessages() throws Exception {
        // Expected mapping: police and school vals pick their own sounds, while an unrecognised
        // val such as siren gets the weather sound.
        String[] vals = {"italk_police_1-2", "italk_school_1-2", "siren"};
        int[] sounds = {R.raw.italk_police_1_2, R.raw.italk_school_1_2, R.raw.italk_weather_1_2};
        for (int i = 0; i < vals.length; i++) {
            Gcm.deliver(app, RECEIVE, "msg", "m" + i, "type", "alert", "val", vals[i]);
            int index = i;
            LocalServer.waitFor(() -> ("m" + index).equals(ShadowToast.getTextOfLatestToast()));
            // Each notification is read by id 0, so each push is expected to replace the last one.
            assertEquals(vals[i], sound(sounds[i]), shadowOf(notificationManager).getNotification(0).sound);
        }
        // Cleared so the later checks see only what the next pushes produce.
        notificationManager.cancelAll();
        shadowOf(app).clearNextStartedActivities();

        // A startTracking push must start LocationService.
        Gcm.deliver(app, RECEIVE, "msg", "track", "type", "startTracking");
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A push with no extras must post no notification and open no dialog.
        Gcm.deliver(app, RECEIVE);
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void dialogReportsDeliverySpeaksAndOkRoutesTheAlert() throws Exception {
        NotificationDialogActivity dialog = openDialog("alert", "42", BUTTONS, "7");
        // Opening the dialog must send the deliver report first, as request 0.
        assertReport("deliver", 0);
        assertEquals("Road closed", ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
        assertButton(dialog.getWindow().getDecorView(), R.id.btn_ok, View.VISIBLE, "Got it");
        assertButton(dialog.getWindow().getDecorView(), R.id.btn_help, View.VISIBLE, "Help me");
        // Buttons that are missing from the JSON are expected to be hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_iamok).getVisibility());

        // The spoken message is expected only after this 17.5 s real-time wait, and waitFor then
        // idles the main looper for up to 10 s more.
        Thread.sleep(17500);
        LocalServer.waitFor(() -> "Road closed".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));

        // Posts a notification so the test can check that OK clears it.
        notificationManager.notify(1, new Notification());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertReport("ok", 1);
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        Intent next = shadowOf(dialog).getNextStartedActivity();
        assertEquals(iWatch.class.getName(), next.getComponent().getClassName());
        assertEquals("alert", next.getStringExtra("data"));
        assertEquals("42", next.getStringExtra("val"));
        assertTrue(dialog.isFinishing());
        iWatch screen = Robolectric.buildActivity(iWatch.class, next).setup().get();
        WebView webView = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://localhost:18080/?data=alert&val=42", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void okRoutesByTypeAndUnparsableOrMissingButtonsStay() throws Exception {
        NotificationDialogActivity dialog = openDialog("feed", "42", null, null);
        dialog.findViewById(R.id.btn_ok).performClick();
        Intent next = shadowOf(dialog).getNextStartedActivity();
        assertEquals(iWatch.class.getName(), next.getComponent().getClassName());
        // For a feed, OK keeps the message and val "v1" and passes the type as data, unlike an
        // alert, which passes data "42" as val.
        assertEquals("Road closed", next.getStringExtra("message"));
        assertEquals("feed", next.getStringExtra("data"));
        assertEquals("v1", next.getStringExtra("val"));

        for (String url : new String[] {"example.org/x", "https://example.org/x"}) {
            dialog = openDialog("url", url, null, null);
            dialog.findViewById(R.id.btn_ok).performClick();
            next = shadowOf(dialog).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, next.getAction());
            assertEquals(url.startsWith("https") ? url : "http://" + url, next.getDataString());
        }

        dialog = openDialog("tip", "42", null, null);
        dialog.findViewById(R.id.btn_iamok).performClick();
        next = shadowOf(dialog).getNextStartedActivity();
        assertEquals(iWatch.class.getName(), next.getComponent().getClassName());
        assertEquals("tip", next.getStringExtra("data"));
        assertEquals("v1", next.getStringExtra("val"));

        // With an unparsable btn, all four buttons show with their defaults. OK on an unknown type
        // must report, yet start nothing and stay open.
        dialog = openDialog("unknown", "42", "not json", "7");
        assertReport("deliver", 0);
        View view = dialog.getWindow().getDecorView();
        assertButton(view, R.id.btn_ok, View.VISIBLE, "OK");
        assertButton(view, R.id.btn_cancel, View.VISIBLE, "Cancel");
        assertButton(view, R.id.btn_iamok, View.VISIBLE, "I am OK");
        assertButton(view, R.id.btn_help, View.VISIBLE, "Help");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertReport("ok", 1);
        assertNull(shadowOf(dialog).getNextStartedActivity());
        assertFalse(dialog.isFinishing());

        // With btn null, Help still shows with its default label. The request list starts empty in
        // each test, so this deliver is index 2.
        dialog = openDialog("unknown", "42", null, "7");
        assertReport("deliver", 2);
        assertButton(dialog.getWindow().getDecorView(), R.id.btn_help, View.VISIBLE, "Help");
    }

    @Test
    public void helpReportsTheTrackedLocationAndCancelCloses() throws Exception {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS disabled, the first Help click is expected to show the settings alert and send
        // no report.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        NotificationDialogActivity dialog = openDialog("unknown", "42", "{}", "7");
        assertReport("deliver", 0);
        dialog.findViewById(R.id.btn_help).performClick();
        assertEquals("GPS is not enabled. Do you want to go to settings menu?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        Gcm.deliver(app, RECEIVE, "msg", "track", "type", "startTracking");
        // Created by hand because Robolectric records startService calls without running the
        // service.
        Robolectric.buildService(LocationService.class, shadowOf(app).getNextStartedService()).create();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.78);
        fix.setLongitude(-96.80);
        // Once the looper idles, the fix reaches LocationService's listener and sets lat 32.78 and
        // lng -96.80. The report shows -96.8 because Double's toString drops the trailing zero.
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        dialog.findViewById(R.id.btn_help).performClick();
        assertReport("help", 1);
        assertTrue(tracking.requests.get(1), tracking.requests.get(1).contains("lat=32.78") && tracking.requests.get(1).contains("lng=-96.8"));

        dialog.findViewById(R.id.btn_cancel).performClick();
        assertReport("cancel", 2);
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        assertTrue(dialog.isFinishing());
        // Exactly three requests are expected: deliver, help and cancel, since the first Help
        // click sent nothing.
        assertEquals(3, tracking.requests.size());
    }
}
