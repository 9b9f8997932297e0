/*
 * Map fragment whose view gets a full-size transparent layer stacked over the map content.
 */
package mivoro.onsight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.MapFragment;

public class TransparentMapFragment extends MapFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The layer is added last to the map's root view, so it is drawn above the map and fills
        // it.
        FrameLayout bkg = new FrameLayout(getActivity());
        bkg.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        ((ViewGroup) v).addView(bkg, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return v;
    }

    /**
     * Creates a fragment with no arguments attached.
     */
    public static TransparentMapFragment newInstance(String title) {
        TransparentMapFragment newFrag = new TransparentMapFragment();

        return newFrag;
    }
}
