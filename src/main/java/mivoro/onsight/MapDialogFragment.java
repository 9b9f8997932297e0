/*
 * Lets the user pick a location with one draggable marker on a map. onCreateView reads the
 * arguments and requests the map from a child SupportMapFragment. onMapReady then places the
 * marker and listens for drags, each of which updates position through setPosition. OK reports
 * position as "lat,lng" once it has been set, and otherwise returns the gpsCoordinates argument
 * unchanged. Every dismissal re-enables the showMap control of the account fragment in the
 * activity's container.
 */
package mivoro.onsight;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import mivoro.onsight.services.GPSTracker;

/**
 * Lets the user place a customer on a map. The marker starts at the "gpsCoordinates" argument, or
 * at the device's location, and can be dragged; OK hands "latitude,longitude" to the result
 * listener.
 */
public class MapDialogFragment extends DialogFragment implements OnMapReadyCallback {

    /**
     * Called once, when OK is pressed, and never on cancel.
     */
    public interface OnMapDialogResult {
        void finish(String gpsCoordinates);
    }

    /**
     * Optional; while it is null, OK only dismisses. It is a plain field and is not restored when
     * the fragment is recreated.
     */
    private OnMapDialogResult mapDialogResult;
    private String gpsCoordinates;
    /**
     * Null until the marker is dragged or the start point comes from the device location.
     */
    private LatLng position;

    public void setMapDialogResult(OnMapDialogResult mapDialogResult) {
        this.mapDialogResult = mapDialogResult;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_dialog, container, false);
        // getArguments() is null unless a Bundle was set, so the fragment must be given arguments
        // before it is shown.
        gpsCoordinates = getArguments().getString("gpsCoordinates", "");
        // getDialog() is null when the fragment is embedded rather than shown as a dialog.
        if (getDialog() != null) {
            getDialog().setTitle(getArguments().getString("billingAddress", ""));
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapDialogMap);
        // A map fragment already held by the child fragment manager is reused; a new one is added
        // only when none is found.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction().replace(R.id.mapDialogMap, mapFragment).commit();
        }
        mapFragment.getMapAsync(this);

        Button saveButton = (Button) view.findViewById(R.id.mapDialogSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapDialogResult != null) {
                    // Example: a marker dropped at 52.1, 4.3 gives "52.1,4.3". With no drop and an
                    // empty argument, the listener receives "".
                    mapDialogResult.finish(position != null ? position.latitude + "," + position.longitude : gpsCoordinates);
                }
                dismiss();
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.mapDialogCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        LatLng start = null;
        // A stored coordinate takes precedence over the device location. It is not copied into
        // position, so OK without a drag returns the original text rather than a reformatted one.
        if (GPSTracker.isValidGps(gpsCoordinates)) {
            // isValidGps must guarantee two comma-separated numeric parts here, or parseDouble
            // throws.
            String[] parts = gpsCoordinates.split(",");
            start = new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
        } else if (GPSTracker.getInstance().canGetLocation()) {
            start = new LatLng(GPSTracker.getInstance().getLatitude(), GPSTracker.getInstance().getLongitude());
            setPosition(start);
        }

        // With neither source, no marker is placed and nothing can be dragged, so OK returns
        // gpsCoordinates.
        if (start != null) {
            googleMap.addMarker(new MarkerOptions().position(start).draggable(true));
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(start));
        }
        googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // Only the end of a drag is recorded.
                setPosition(marker.getPosition());
            }
        });
    }

    /**
     * The position that OK hands on: where the marker was dropped.
     */
    public void setPosition(LatLng position) {
        this.position = position;
    }

    /**
     * Enables the map button of the account screen again, as PhotoDialogFragment does for its
     * button.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The dialog can be dismissed after the fragment has detached, and then there is no
        // activity to search.
        if (getActivity() == null) {
            return;
        }
        // Only the fragment now in fragment_container is checked; if it is neither account
        // fragment, nothing is re-enabled.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof AccountCreateFragment) {
            ((AccountCreateFragment) fragment).showMap.setEnabled(true);
        } else if (fragment instanceof AccountsEditFragment) {
            ((AccountsEditFragment) fragment).showMap.setEnabled(true);
        }
    }
}
