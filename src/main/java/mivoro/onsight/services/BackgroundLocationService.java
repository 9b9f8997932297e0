/*
 * Started as a service. onStartCommand registers one high-accuracy request whose fixes arrive as
 * broadcasts to LocationReceiver through a PendingIntent, and onDestroy removes that same
 * registration. The client and the PendingIntent are created together on the first start that has
 * the fine-location permission, and later starts reuse them.
 */
package mivoro.onsight.services;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Asks the fused location provider for updates at GpsPollingConstants' intervals. The fixes are
 * delivered to LocationReceiver, which hands them to GPSTracker.
 */
public class BackgroundLocationService extends Service {

    private static final String TAG = "BackgroundLocationService";

    private FusedLocationProviderClient locationClient;
    private PendingIntent locationIntent;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "No location permission: no updates requested");
            stopSelf();
            // Without the permission the service stops itself and asks not to be recreated, so
            // nothing runs until it is started again.
            return START_NOT_STICKY;
        }

        if (locationClient == null) {
            LocationRequest request = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(GpsPollingConstants.UPDATE_INTERVAL)
                    .setFastestInterval(GpsPollingConstants.FASTEST_INTERVAL);

            // FLAG_MUTABLE lets the provider add each fix to the intent's extras when it fires.
            locationIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, LocationReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            locationClient = LocationServices.getFusedLocationProviderClient(this);
            locationClient.requestLocationUpdates(request, locationIntent);
            Log.d(TAG, "Location updates requested");
        }
        // START_STICKY asks the system to recreate the service if it is killed; the null check
        // above keeps repeated start commands to one instance from registering twice.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationIntent);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
