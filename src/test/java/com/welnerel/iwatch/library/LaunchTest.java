/*
 * Starts the app from its launcher intent, whichever activity that intent names, and follows it to
 * the main screen. The first test polls for the activity the splash starts, builds it with that
 * intent, and checks that the WebView loaded SERVER_URL unchanged. The second test marks Wi-Fi and
 * mobile as disconnected, then checks that the splash shows its dialog and starts nothing.
 */
package com.welnerel.iwatch.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Starts the app as a launcher does. The README's start command runs launcherOpensIWatchOnServerUrl.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Printed so the run's output shows which class the manifest makes the launcher.
        System.out.println("Launcher activity: " + launcher.getComponent().getClassName());
        // Building the activity from the class name keeps the test independent of which splash
        // class the manifest declares.
        return Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
    }

    @Test
    public void launcherOpensIWatchOnServerUrl() throws Exception {
        Activity splash = launch();
        Intent next = null;
        // Polls up to 50 times at 100 ms, about 5 s of real time, because the splash may start the
        // next screen only after a delay.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        Activity screen = Robolectric.buildActivity(iWatch.class, next).setup().get();
        // The WebView is the only child of the content view, because iWatch passes it to
        // setContentView.
        String url = shadowOf((WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
        System.out.println("Opened " + next.getComponent().getShortClassName() + " on " + url);

        assertEquals(iWatch.class.getName(), next.getComponent().getClassName());
        // The URL must be unchanged, because the intent the splash sends carries none of data, val
        // or message.
        assertEquals(splash.getString(R.string.SERVER_URL), url);
    }

    @Test
    public void withoutNetworkSplashOnlyAsksToEnableIt() throws Exception {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        // Both network types report as disconnected, with no other networks set up.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            connectivity.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        Activity splash = launch();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Internet connection is not enabled. Please enable it and try again.", shadowOf(dialog).getMessage());
        // Waits past any splash delay to show that no activity is started later either.
        Thread.sleep(1500);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
