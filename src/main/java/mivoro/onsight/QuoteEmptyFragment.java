/*
 * Shows a placeholder screen whose single button sends the host QuoteListActivity back to the
 * catalogue.
 */
package mivoro.onsight;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class QuoteEmptyFragment extends Fragment {
    Context context;
    View rootView;
    Button createQuote=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host activity is stored before super.onCreate; getActivity already returns it here
        // because the fragment is attached before onCreate runs.
        context =this.getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.quote_list_splash_fragment, container, false);
        createQuote = (Button)rootView.findViewById(R.id.button1);
        // The click casts the host to QuoteListActivity, so this fragment only works inside that
        // activity.
        createQuote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((QuoteListActivity) context).backToCatalogue();
            }
        });
        return rootView;
    }
}
