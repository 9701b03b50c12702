/*
 * Shows a splash layout, then opens the main iWatch screen once a network is found or the user
 * chooses to go on without one. In onCreate, a ConnectionManager check decides whether to proceed
 * at all. prepareForAppRun checks connectivity again. With a connection it starts the timer thread
 * at once. Without one it turns Wi-Fi on, polls for a network in the background and asks whether
 * to open the system settings. A touch clears _active, which ends the timer early, and any return
 * from an activity started for a result runs prepareForAppRun again.
 */
package com.welnerel.iwatch.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class SplashScreen extends Activity {

    /**
     * Cleared by onTouchEvent; the timer thread polls it so a tap ends the wait early.
     */
    protected boolean _active = true;
    protected int _splashTime = 1000; // time to display the splash screen in ms
    private Activity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        Log.i("Info", "Application Start:" + getString(R.string.SERVER_URL));
        LinearLayout l1 = new LinearLayout(this);
        mActivity = this;
        l1.setOrientation(LinearLayout.VERTICAL);

        ConnectionManager cm = new ConnectionManager(mActivity);
        // Without a connection only an OK dialog is shown and prepareForAppRun is not reached, so
        // nothing further happens from here.
        if (cm.isConnectingToInternet())
            prepareForAppRun();
        else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Internet connection is not enabled. Please enable it and try again.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void prepareForAppRun() {

        // Waits in 100 ms steps until _splashTime passes or a touch clears _active; with 1000 ms
        // that is ten sleeps. The finally block closes the splash and starts the main screen
        // however the loop ends, interruption included.
        final Thread splashTread = new Thread() {
            @Override
            public void run() {
                int waited = 0;
                try {
                    while (_active && (waited < _splashTime)) {
                        sleep(100);
                        // Time is counted only while still active, so after a touch the loop exits
                        // at its next check.
                        if (_active) waited += 100;
                    }
                } catch (InterruptedException e) {
                } finally {
                    finish();
                    Intent intent = new Intent().setClass(mActivity, iWatch.class);
                    mActivity.startActivityForResult(intent, 2);
                }
            }
        };

        // Its local _active and _splashTime hide the fields of the same names, so this loop
        // neither reads nor changes the splash timer.
        final Thread enableInternet = new Thread() {
            @Override
            public void run() {
                // Enable wifi and wait a given number of seconds for a network
                Boolean _active = false;
                int _splashTime = 30, waited = 0;
                if (!_active) {
                    WifiManager wifi = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
                    wifi.setWifiEnabled(true);
                    try {
                        // Polls once a second for up to 30 checks and stops as soon as
                        // isNetworkAvailable reports a connection; the result is not passed on, so
                        // the dialog below decides what happens next.
                        while (!_active && (waited < _splashTime)) {
                            sleep(1000);
                            _active = isNetworkAvailable();
                            waited += 1;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        if (hasActiveInternetConnection(this)) {
            Log.i("Info", "Internet access - active");
            splashTread.start();
        }
        else {
            enableInternet.start();
            Log.i("Info", "Internet access - deactivated");
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            // Setting Dialog Title
            alertDialog.setTitle("Internet connection is not enabled. Do you want to go to settings menu?");

            alertDialog.setIcon(R.drawable.icon);
            // On pressing Settings button
            alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    // Started for a result so that returning triggers onActivityResult, which
                    // reruns this method and checks the network again.
                    mActivity.startActivityForResult(intent, 2);
                }
            });

            alertDialog.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Continue goes on to the main screen after the normal splash wait even though
                    // no network was found.
                    splashTread.start();
                }
            });

            // Showing Alert Message
            alertDialog.show();
        }

    }

    /**
     * Returns what isNetworkAvailable reports and logs an error line when no network is found.
     */
    public boolean hasActiveInternetConnection(Context context)
    {
        boolean ret = false;
        if (isNetworkAvailable())
            ret =  true;
        else
            Log.d("Error", "No network available!");

        return ret;
    }

    /**
     * Request and result codes are ignored: any return, from the settings screen or from the main
     * screen started with code 2, runs the network check and splash flow again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("Info","come back");
        prepareForAppRun();
    }

    /**
     * Returns true as soon as Wi-Fi, then mobile, then the active network reports connected;
     * missing info for a type just moves on to the next check, and false comes only after all
     * three fail.
     */
    private boolean isNetworkAvailable() {
        boolean ret = true;
        ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo wifiNetwork = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected())
            return ret;

        final NetworkInfo mobileNetwork = mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null && mobileNetwork.isConnected())
            return ret;

        final NetworkInfo activeNetwork = mgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected())
            return ret;

        ret = false;
        return ret;
    }

    /**
     * Only ACTION_DOWN clears _active; returning true consumes every touch event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            _active = false;
        }
        return true;
    }
}
