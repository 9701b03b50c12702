/*
 * Reports whether the device has any connected network by asking the system connectivity service
 * on each call. It returns true at the first connected entry. The context given to the constructor
 * is kept only for that lookup.
 */
package com.welnerel.iwatch.library;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionManager {
    private Context context;

    public ConnectionManager(Context context) {
        this.context = context;
    }

    /**
     * True when any network is connected.
     */
    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            if (info.isConnected())
                return true;
        }
        return false;
    }
}
