/*
 * Receives broadcasts carrying a Location in a fixed extra, stores it in the GPSTracker singleton
 * and logs it as "lat,lon".
 */
package mivoro.onsight.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

public class LocationReceiver extends BroadcastReceiver {

    private static final String TAG = "BackgroundLocationReceiver";


    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        String result = "";

        // When the extra is missing, get returns null, so nothing is stored and an empty string is
        // logged.
        Location location = (Location) extras.get("com.google.android.location.LOCATION");


        if (location != null) {
            result = (Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude()));

            GPSTracker.getInstance().setLocation(location);
        }

        Log.d(TAG, result);
    }
}
