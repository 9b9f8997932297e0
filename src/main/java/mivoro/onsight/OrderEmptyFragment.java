package mivoro.onsight;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

/**
 * Shown when there are no orders. Its button returns the user to the catalogue.
 */
public class OrderEmptyFragment extends Fragment {
    Context context;
    View rootView;
    Button createOrder=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The click handler casts this context, so the host activity must be an OrderListActivity.
        context =this.getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.quote_list_splash_fragment, container, false);
        createOrder = (Button)rootView.findViewById(R.id.button1);
        createOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OrderListActivity) context).backToCatalogue();
            }
        });
        return rootView;
    }
}
