/*
 * Shows the user's recent quotes with a More button leading to QuoteListActivity. onResume reloads
 * the list with the customer-login or regular-user query and builds a new RecentQuoteListAdapter
 * over it. Tapping a quote opens DocumentViewActivity with that quote's ids.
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

public class RecentQuotesFragment extends ListFragment implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	public RecentQuotesFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		theView = inflater.inflate(R.layout.recent_quotes_fragment, container,
				false);
		TextView moreButton = (TextView) theView.findViewById(R.id.more);
		moreButton.setOnClickListener(this);
		return theView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes quoteList, the list handed to the adapter in the latest onResume.
		Document currentOrder = (Document) quoteList.get(position);
		Intent intent = new Intent(getActivity(), DocumentViewActivity.class);
		intent.putExtra("documentUniqueId", currentOrder.uniqueId);
		intent.putExtra("id", currentOrder.id);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Customer logins use a separate repository query from regular users; both take the
		// current user.
		if (AppSession.getInstance().getCurrentUser().IsCustomerLogin()) {
			quoteList = OnSightDbRepository.getInstance()
					.recentQuotesOnlyListBySubscriberAndCustomerUser(AppSession.getInstance().getCurrentUser());
		} else {
			quoteList = OnSightDbRepository.getInstance()
					.recentQuotesOnlyListBySubscriberAndUser(AppSession.getInstance().getCurrentUser());
		}
		// Rebuilding the adapter on every resume makes quotes saved elsewhere show up on return.
		listAdapter = new RecentQuoteListAdapter(getActivity(), quoteList);
		setListAdapter(listAdapter);
		ListView lv = getListView();
		lv.setOnItemClickListener(this);

	}

	public void moreClickHandler() {
		Intent intent = new Intent(getActivity(), QuoteListActivity.class);
		// CLEAR_TOP brings an existing QuoteListActivity in the task forward and finishes the
		// activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		moreClickHandler();
	}

	View theView;
	List<Document> quoteList;
	RecentQuoteListAdapter listAdapter;
}
