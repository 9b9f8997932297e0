/*
 * Shows a map centred on the location in the gpsCoordinates intent extra, or on the device's
 * location from GPSTracker when that extra is absent or not a 'latitude,longitude' pair. onCreate
 * reads the extras and asks the layout's MapFragment for the map asynchronously. onMapReady then
 * places one draggable marker, enables the my-location layer and records wherever the marker is
 * dragged in the current field.
 */
package mivoro.onsight;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import mivoro.onsight.services.GPSTracker;

public class MapActivity extends FragmentActivity implements OnMapReadyCallback {

    private SupportMapFragment mapFragment;
    private String billingAddress, shippingAddress, gpsCoordinates;
    /**
     * Last position of a dragged marker, updated during and at the end of each drag; it stays null
     * until the marker is moved.
     */
    private LatLng current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        billingAddress = getIntent().getStringExtra("billingAddress");
        shippingAddress = getIntent().getStringExtra("shippingAddress");
        gpsCoordinates = getIntent().getStringExtra("gpsCoordinates");

        // getMapAsync calls onMapReady later on the main thread, once the map is ready, so all
        // marker work waits for that callback.
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {

            // Expects 'latitude,longitude': '48.85,2.35' splits into two parts and puts the marker
            // at 48.85, 2.35. One part or three parts fall back to the current location, and a
            // part that is not a number makes parseDouble throw.
            if (gpsCoordinates != null && !gpsCoordinates.equals("")) {
                String[] gpsCoordArray = gpsCoordinates.split(",");
                if (gpsCoordArray.length != 2)
                    showCurrent(googleMap);
                else {
                    double latitude = Double.parseDouble(gpsCoordArray[0]);
                    double longitude = Double.parseDouble(gpsCoordArray[1]);
                    LatLng destination = new LatLng(latitude, longitude);
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(destination);
                    markerOptions.title("Specified coordinates");
                    markerOptions.draggable(true);
                    googleMap.addMarker(markerOptions);
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(destination));
                }
            } else
                showCurrent(googleMap);

            googleMap.setMyLocationEnabled(true);
            googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDrag(Marker marker) {
                    current = marker.getPosition();
                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    current = marker.getPosition();
                }

                @Override
                public void onMarkerDragStart(Marker marker) {

                }
            });
        }
    }

    /**
     * Marks and pans to the GPSTracker position only when canGetLocation() is true; otherwise the
     * map keeps its default view with no marker. The current field is not changed here.
     */
    private void showCurrent(GoogleMap googleMap) {
        if (GPSTracker.getInstance().canGetLocation()) {
            double latitude = GPSTracker.getInstance().getLatitude();
            double longitude = GPSTracker.getInstance().getLongitude();
            LatLng current = new LatLng(latitude, longitude);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(current);
            markerOptions.title("Your current location");
            markerOptions.draggable(true);
            googleMap.addMarker(markerOptions);
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(current));
        }
    }



}
