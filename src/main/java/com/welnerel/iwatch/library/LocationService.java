/*
 * Keeps the latest location fix in two static fields that other classes read without binding to
 * the service. It registers for both GPS and network updates when created and unregisters when
 * destroyed.
 */
package com.welnerel.iwatch.library;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

/**
 * While it runs, keeps the latest location fix in lat and lng.
 */
public class LocationService extends Service implements LocationListener {
    /**
     * Both fields stay 0.0 until the first fix arrives and keep their last values after the
     * service stops, since onDestroy does not reset them.
     */
    public static double lat;
    public static double lng;
    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A minimum time and distance of 0 delivers every fix that either provider reports, so
        // whichever provider reported last sets lat and lng.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        lat = location.getLatitude();
        lng = location.getLongitude();
        Log.i("Info", "Location:" + lat + "," + lng);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
    }
}
