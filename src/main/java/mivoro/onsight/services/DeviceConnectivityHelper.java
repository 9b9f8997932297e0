/*
 * A lazily made singleton that holds the context from OnSightApp.getAppContext. Each call asks
 * ConnectivityManager or LocationManager afresh, so results follow the device's current state and
 * nothing is cached.
 */
package mivoro.onsight.services;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import mivoro.onsight.OnSightApp;

/**
 * Answers from the system services whether the device has a network connection and a location
 * provider. Called on the UI thread, so it only asks the system and sends nothing.
 */
public class DeviceConnectivityHelper {

    private static DeviceConnectivityHelper instance;

    private final Context context;

    private DeviceConnectivityHelper(Context context) {
        this.context = context;
    }

    /**
     * synchronized, so two threads asking at the same moment still share one instance.
     */
    public static synchronized DeviceConnectivityHelper getInstance() {
        if (instance == null) {
            instance = new DeviceConnectivityHelper(OnSightApp.getAppContext());
        }
        return instance;
    }

    public boolean isInternetOn() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives false; a connected network counts even if no server can be
        // reached through it.
        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean isOnline() {
        return isInternetOn();
    }

    public boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        // Either provider being on is enough, so a device with only network location enabled still
        // answers true.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
