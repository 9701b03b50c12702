/*
 * Checks the share-location checkbox in UserSettingsActivity with both location providers off.
 * Checking asks a question first: No leaves the box clear, while Yes checks it and then opens a
 * second dialog whose Yes starts the system location settings screen. Clicking the checked box
 * again clears it without any dialog.
 */
package com.welnerel.iwatch.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {

    @Test
    public void checkingAsksToShareAndYesWithLocationOffOffersSettings() {
        UserSettingsActivity activity = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are off, so after Yes the test reaches the dialog that offers location
        // settings.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        CheckBoxPreference share = (CheckBoxPreference) activity.getPreferenceScreen().findPreference("prefShareLocation");

        // Row 0 of the preference list is taken to be prefShareLocation. The click opens the
        // question before the box changes.
        shadowOf(activity.getListView()).performItemClick(0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to share your location?", shadowOf(ask).getTitle());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the tasks posted to the main looper, so the button's handler has finished before
        // the box is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(share.isChecked());

        shadowOf(activity.getListView()).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(share.isChecked());
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS is not enabled. Do you want to go to settings menu?", shadowOf(settings).getTitle());
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Counting the shown dialogs before and after the click proves that unchecking opens no
        // new dialog, which getLatestAlertDialog alone could not show.
        int shown = ShadowDialog.getShownDialogs().size();
        shadowOf(activity.getListView()).performItemClick(0);
        assertFalse(share.isChecked());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
