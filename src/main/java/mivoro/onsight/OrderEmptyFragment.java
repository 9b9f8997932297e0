/*
 * Inflates the quote splash layout and wires its button1 to the host activity's backToCatalogue.
 */
package mivoro.onsight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Shown when there are no orders. Like QuoteEmptyFragment, with its layout, its button returns the
 * user to the catalogue.
 */
public class OrderEmptyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.quote_list_splash_fragment, container, false);
        // The click handler casts the host to OrderListActivity, so the fragment must be hosted
        // there. The cast happens on the tap, not when the view is created.
        rootView.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OrderListActivity) getActivity()).backToCatalogue();
            }
        });
        return rootView;
    }
}
