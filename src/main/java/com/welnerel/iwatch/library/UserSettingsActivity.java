/*
 * Shows the settings screen built from the settings XML resource and watches its prefShareLocation
 * checkbox. When a click leaves the box checked, a Yes/No dialog asks again. No unchecks the box.
 * Yes checks whether a location can be obtained and shows the location settings prompt if not.
 */
package com.welnerel.iwatch.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

public class UserSettingsActivity extends PreferenceActivity
{
    private Context context;
    private CheckBoxPreference prefShareLocationChk;

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
            super.onCreate(savedInstanceState);
            context = this;
            addPreferencesFromResource(R.xml.settings);
          
            prefShareLocationChk =  (CheckBoxPreference) getPreferenceScreen().findPreference("prefShareLocation");
            prefShareLocationChk.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    Log.i("Info", "Click:" + preference.getKey());
                    if(preference.getKey().equals("prefShareLocation"))
                    {
                        SharedPreferences prefMng = PreferenceManager.getDefaultSharedPreferences(context);
                        // For a checkbox preference the new value is stored before the click
                        // listener runs, so this reads the state after the click and only checking
                        // the box opens the dialog.
                        if(prefMng.getBoolean(preference.getKey(), false))
                        {
                            Log.i("Info", "check");
                            AskLocationSharing(prefShareLocationChk);
                        }
                        else
                            Log.i("Info", "uncheck");
                    }

                // Returning false lets the preference's normal click handling go on after this
                // listener.
                return false;
                }
            });
            
            
    }
    
    /**
     * Returns false at once, before any answer; the user's choice acts only through the two button
     * handlers, which change the checkbox directly.
     */
    public Boolean AskLocationSharing(final CheckBoxPreference prefShareLocationChk){
    	
    	AlertDialog alertDialog = new AlertDialog.Builder(UserSettingsActivity.this).create();
    	// Setting Dialog Title
    	alertDialog.setTitle("Do you want to share your location?");

    	alertDialog.setIcon(R.drawable.icon);

    	alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int which) {
    		prefShareLocationChk.setChecked(false);
    	}
    	});

    	// "YES" button
    	alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"Yes", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int which) {
    		// Yes leaves the box checked even when no location can be obtained; the user only gets
    		// the settings prompt.
    		GPSTracker gps = new GPSTracker(UserSettingsActivity.this.context);
    		if (!gps.canGetLocation())
    			gps.showSettingsAlert();

    	}
    	});
    	
    	alertDialog.show();

    	return false;
    	
    }
    
    


}
