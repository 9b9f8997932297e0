/*
 * Shows the user's recent orders in a list with a More button. onResume queries the repository
 * each time the fragment comes back, choosing the customer-login or regular-user query, and builds
 * a new RecentOrderListAdapter over the result. Tapping an item opens that order in
 * DocumentViewActivity, and More opens OrderListActivity.
 */
package mivoro.onsight;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Document;
import mivoro.onsight.services.AppSession;

public class RecentOrdersFragment extends ListFragment implements AdapterView.OnItemClickListener,
		View.OnClickListener
{

	public RecentOrdersFragment()
	{
		// Empty constructor required for fragment subclasses
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		theView = inflater.inflate(R.layout.recent_orders_fragment, container, false);
		TextView moreButton = (TextView) theView.findViewById(R.id.more);
		moreButton.setOnClickListener(this);
		return theView;
	}
	
	public void moreClickHandler()
	{
		Intent intent = new Intent(getActivity(), OrderListActivity.class);
		// CLEAR_TOP reuses an OrderListActivity already in the task, finishing the activities
		// above it instead of stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void onClick(View v)
	{
		moreClickHandler();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// position indexes orderList, the same list the adapter was built from in the latest
		// onResume.
		Document currentOrder = (Document) orderList.get(position);
		Intent intent = new Intent(getActivity(), DocumentViewActivity.class);
		// Both uniqueId and id of the order go to DocumentViewActivity as extras.
		intent.putExtra("documentUniqueId", currentOrder.uniqueId);
		intent.putExtra("id", currentOrder.id);
		startActivity(intent);
	}

	@Override
	public void onResume()
	{
		super.onResume();

        // Customer logins and regular users get different repository queries; both take the
        // current user.
        if (AppSession.getInstance().getCurrentUser().IsCustomerLogin()) {
    		orderList = OnSightDbRepository.getInstance().recentOrdersOnlyListBySubscriberAndCustomerUser(
    				AppSession.getInstance().getCurrentUser());
        } else {
        	orderList = OnSightDbRepository.getInstance().recentOrdersOnlyListBySubscriberAndUser(
    				AppSession.getInstance().getCurrentUser());
        }
        // A new adapter is made on each resume, so changes saved elsewhere appear when the user
        // comes back.
        listAdapter = new RecentOrderListAdapter(getActivity(), orderList);
        setListAdapter(listAdapter);
        ListView lv = getListView();
        lv.setOnItemClickListener(this);
		
	}
	
	View theView;
	List<Document> orderList;
	RecentOrderListAdapter listAdapter;

}
