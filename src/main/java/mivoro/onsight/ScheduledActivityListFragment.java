/*
 * Shows the current user's scheduled activities as two grids, incomplete ones on top and completed
 * ones below, and forwards a tapped incomplete item to the host activity. onAttach stores the host
 * as the selection listener, and onCreateView inflates the layout and then calls updateDetailView.
 * updateDetailView loads both lists from the repository singleton, fills each grid with its
 * adapter and keeps the lists in static fields. The host must be a ScheduledActivityListActivity
 * that also implements OnFormSelectedListener, since the code casts to both.
 */
package mivoro.onsight;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.GridCustomHead;
import mivoro.onsight.models.ScheduledActivityInstance;
import mivoro.onsight.models.SubscriberForm;
import mivoro.onsight.services.AppSession;

public class ScheduledActivityListFragment extends Fragment
{

	ExpandableHeightGridView grid;
	ExpandableHeightGridView formResponsesGrid;
	ScheduledActivitiesListViewAdapter formsListViewAdapter;
	ScheduledActivitiesCompletedListViewAdapter formResponsesListViewAdapter;
	OnFormSelectedListener mCallback;
	Context context;
	View rootView;

	/**
	 * Static, so the last loaded lists stay reachable from the class itself and are replaced on
	 * every updateDetailView call.
	 */
	public static List<ScheduledActivityInstance> scheduledActivityInstances;
	public static List<ScheduledActivityInstance> completedScheduledActivityInstances;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		context = this.getActivity();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		rootView = inflater.inflate(R.layout.scheduled_activity_list_fragment, container, false);

		// Needs rootView set on the line above, because every findViewById call in
		// updateDetailView goes through it.
		updateDetailView();

		return rootView;
	}

	/**
	 * Can be called again later to reload both grids: each call fetches fresh lists and builds new
	 * adapters.
	 */
	public void updateDetailView()
	{
		/** Get incomplete Scheduled Activity Instances by user **/
		scheduledActivityInstances = OnSightDbRepository.getInstance().getIncompleteScheduledActivityInstancesByUser(AppSession.getInstance().getCurrentUser());

		/** set total List length */
		((ScheduledActivityListActivity)context).setListLength(scheduledActivityInstances.size());

		/** re-order list **/
		Collections.sort(scheduledActivityInstances);

		/** display as grid **/
		formsListViewAdapter = new ScheduledActivitiesListViewAdapter(getActivity(), scheduledActivityInstances);
		grid = (ExpandableHeightGridView) rootView.findViewById(R.id.sheduledActivitiesGridView); // Instance of ExpandableHeightGridView

		grid.setAdapter(formsListViewAdapter);
		// The grids are expanded only when the layout has the contained scroll view, so they take
		// their full height inside that scroll container.
		if (rootView.findViewById(R.id.contained_scroll_view) != null) 
		{
			grid.setExpanded(true);
		}

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Reads from the adapter's own list, so the clicked position matches what the grid
				// shows even if the static field is replaced later.
				ScheduledActivityInstance clickedForm = formsListViewAdapter.scheduledActivityInstanceList.get(position);

				Log.v("selected instance", "selected instance");
				// mCallback is set in onAttach, so a click relies on the fragment being attached
				// to its host.
				mCallback.onFormSelected(clickedForm);
			}
		});

		/** display completed Scheduled Activity Instances **/
		completedScheduledActivityInstances = OnSightDbRepository.getInstance().completeScheduledActivityInstanceListByUser(AppSession.getInstance().getCurrentUser());

		formResponsesListViewAdapter = new ScheduledActivitiesCompletedListViewAdapter(getActivity(), completedScheduledActivityInstances);
		formResponsesGrid = (ExpandableHeightGridView) rootView.findViewById(R.id.completedScheduledActivitiesGridView);

		formResponsesGrid.setAdapter(formResponsesListViewAdapter);
		if (rootView.findViewById(R.id.contained_scroll_view) != null) 
		{
			formResponsesGrid.setExpanded(true);
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			mCallback = (OnFormSelectedListener) activity;
		}
		catch (ClassCastException e)
		{
			// Fails right away when the host does not implement the listener, instead of failing
			// later on the first click.
			throw new ClassCastException(activity.toString() + " must implement OnFormSelectedListener");
		}
	}

	public interface OnFormSelectedListener
	{
		public void onFormSelected(ScheduledActivityInstance scheduledActivityInstance);
	}

	/**
	 * Linear scan that returns the first position whose item id matches, or -1 when none does.
	 */
	private int getItemPositionById(long id, FormsListViewAdapter listViewAdapter)
	{
		for (int i = 0; i < listViewAdapter.getCount(); i++) 
		{
			if (listViewAdapter.getItemId(i) == id) 
			{
				return i;
			}
		}
		return -1;
	}


	@SuppressWarnings("unused")
	public List<GridCustomHead> getAdapterList(List<SubscriberForm> subscriberForms)
	{
		Iterator<SubscriberForm> sectionIterator = subscriberForms.iterator();

		List<GridCustomHead> arrayList = new ArrayList<GridCustomHead>();
		if ( sectionIterator.hasNext() ) 
		{
			String str = sectionIterator.next().getName();
			Character nextChar = 'a';
			if ( str.length() > 0 ) 
			{
				nextChar = Character.toUpperCase(str.charAt(0));

				GridCustomHead gch = new GridCustomHead();
				gch.headerChar = nextChar;
				gch.sectionCount = 1;

				arrayList.add(gch);
			}

			int listIndex = 0;
			while ( sectionIterator.hasNext() ) 
			{
				str = sectionIterator.next().getName();
				Character tmpNextChar = (Character) Character.toUpperCase(str.charAt(0));

				int strCmpValue = nextChar.compareTo(tmpNextChar);
				if (strCmpValue < 0) 
				{
					nextChar = tmpNextChar;

					GridCustomHead gch = new GridCustomHead();
					gch.headerChar = nextChar;
					gch.sectionCount = 1;

					listIndex++;
					arrayList.add(gch);
				}
				else if (strCmpValue == 0)
				{
					GridCustomHead gch = arrayList.get(listIndex);
					gch.sectionCount = gch.sectionCount+1;
				}
			}
		}

		return arrayList;
	}
}
