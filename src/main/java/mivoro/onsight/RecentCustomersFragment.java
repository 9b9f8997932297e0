/*
 * Lists the current user's recent accessible customers and opens the tapped one in
 * AccountActivity, while a "more" text view opens AccountListActivity. The list is reloaded from
 * AppSession on every resume, and the fragment keeps that same list so click positions map to the
 * accounts the adapter shows.
 */
package mivoro.onsight;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.services.AppSession;

public class RecentCustomersFragment extends ListFragment
        implements AdapterView.OnItemClickListener, View.OnClickListener {
    List<SubscriberAccount> subAccounts;
    RecentCustomerListAdapter listAdapter;
    View theView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        theView = inflater.inflate(R.layout.recent_customers_fragment, container, false);

        // The fragment handles the click itself in onClick, which forwards to moreClickHandler.
        TextView more = (TextView) theView.findViewById(R.id.more);
        more.setOnClickListener(this);

        return theView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on each resume so changes made in other screens appear on return.
        subAccounts = AppSession.getInstance().getCurrentUser().getRecentAccessibleCustomers();
        listAdapter = new RecentCustomerListAdapter(getActivity(), subAccounts);
        setListAdapter(listAdapter);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes subAccounts, the same list given to the adapter in onResume.
        SubscriberAccount account = subAccounts.get(position);

        Intent intent = new Intent(getActivity(), AccountActivity.class);
        intent.putExtra("mode", 1);
        intent.putExtra("accountId", account.uniqueId);
        intent.putExtra("id", account.id);
        startActivity(intent);
    }

    public void moreClickHandler() {
        Intent intent = new Intent(getActivity(), AccountListActivity.class);
        //App is suposed to go to the AccountList
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        this.moreClickHandler();
    }
}
