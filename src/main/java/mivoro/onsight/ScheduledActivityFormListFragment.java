/*
 * Shows the forms of the scheduled activity instance named by the host activity's
 * "scheduledActivityInstanceKey" extra in a grid, and passes taps on to the host through
 * OnFormSelectedListener. onAttach stores the host as the callback, onCreate keeps it as the
 * context, and onCreateView inflates rootView before calling updateDetailView, which needs both.
 * The host must be a ScheduledActivityFormsListActivity and must implement OnFormSelectedListener.
 * getAdapterList groups sorted form names into headers by their first letter.
 */
package mivoro.onsight;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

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

public class ScheduledActivityFormListFragment extends Fragment {

	ScheduledActivityFormsListViewAdapter formsListViewAdapter;
	ExpandableHeightGridView grid;

	Context context;
	View rootView;
	ScheduledActivityInstance selectedInstance;
	/**
	 * The field is static, so it is shared by every instance of this fragment and keeps the last
	 * loaded form list.
	 */
	public static List<SubscriberForm> scheduledActivityInstances;

	// Container Activity must implement this interface
	public interface OnFormSelectedListener {
		void onFormSelected(ScheduledActivityInstance selectedInstance, SubscriberForm selectedForm);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getActivity() already returns the host here because onAttach runs before onCreate.
		context = getActivity();
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.scheduled_activity_forms_list_fragment, container, false);

		// Any failure while loading, such as an unknown instance key or a host of another type, is
		// printed, and the inflated view is still returned without the grid being set up.
		try{

			updateDetailView();
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return rootView;
	}



	public void updateDetailView() throws  Exception{
		// The cast ties this fragment to ScheduledActivityFormsListActivity and throws
		// ClassCastException under any other host.
		String scheduledActivityInstanceKey =((ScheduledActivityFormsListActivity)context).getIntent().getStringExtra("scheduledActivityInstanceKey");
		this.selectedInstance = OnSightDbRepository.getInstance().getScheduledActivityInstanceByInstanceKey(scheduledActivityInstanceKey);
		List<SubscriberForm> subscriberForms = this.selectedInstance.getSubscriberForms();
		// The save button is enabled only when these forms have responses for this instance.
		// Otherwise it keeps its state from the layout.
		if(AppSession.getInstance().getCurrentUser().hasCompletedSpecifiedFormsForActivityInstance(subscriberForms, this.selectedInstance)){
			Button saveButton = (Button) rootView.findViewById(R.id.saveFormButton);
			saveButton.setEnabled(true);
		}

		this.scheduledActivityInstances = subscriberForms;
		((ScheduledActivityFormsListActivity)context).setListLength(this.scheduledActivityInstances.size());
		// Sorting in place needs SubscriberForm to be Comparable. The adapter is built on this
		// sorted list, so grid positions follow the sorted order.
		Collections.sort(this.scheduledActivityInstances);

		this.formsListViewAdapter= new ScheduledActivityFormsListViewAdapter(getActivity(), this.scheduledActivityInstances);
		grid = (ExpandableHeightGridView) rootView.findViewById(R.id.sheduledActivitiesGridView);
		grid.setAdapter(this.formsListViewAdapter);

		// The grid expands to its full height only when the layout contains contained_scroll_view.
		if(rootView.findViewById(R.id.contained_scroll_view)!=null) {
			grid.setExpanded(true);
		}

		grid.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
											View view, int position, long id) {

						// The form is read from the adapter's own list, so the tapped position
						// maps to the row that is shown.
						SubscriberForm selectedForm = formsListViewAdapter.scheduledActivityInstanceList.get(position);
						// mCallback was set in onAttach, which always runs before this click can
						// happen.
						mCallback.onFormSelected(selectedInstance,selectedForm);

					}
				});

	}
	OnFormSelectedListener mCallback;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (OnFormSelectedListener) activity;
		} catch (ClassCastException e) {
			// The exception is rethrown with the host's description, so the cause of the failure
			// is visible.
			throw new ClassCastException(activity.toString()
					+ " must implement OnFormSelectedListener");
		}
	}

	/**
	 * Scans the adapter from the start and returns the first index whose item id equals id, or -1
	 * if none does. For ids [7, 9, 12], searching for 9 returns 1.
	 */
	private int getItemPositionById(long id,FormsListViewAdapter formListViewAdapter){
        int pos=-1;
        for(int i=0;i<formListViewAdapter.getCount();i++){
            long pid = formListViewAdapter.getItemId(i);
            if(pid==id){
                pos=i;
                break;
            }
            else
                pos =-1;
        }
        return pos;
    }

	/**
	 * Builds one header per new uppercase first letter and counts the names under it, relying on
	 * names being sorted. For "Alpha", "apple", "Beta", it yields A with 2 and B with 1. If the
	 * first name is empty, no header is added for it.
	 */
	public List<GridCustomHead> getAdapterList(List<SubscriberForm> items) {
		Iterator<SubscriberForm> iterator = items.iterator();

		List<GridCustomHead> customheadList = new ArrayList<GridCustomHead>();
		int i = 0;
		Character first = 'a';
		GridCustomHead customHead = new GridCustomHead();
		Character c = null;
		if (iterator.hasNext()) {
			Integer section = 1;
			String cat = iterator.next().getName();
			// add items
            c = 'a';
            if(cat.length()>0){
                c = Character.toUpperCase((cat.charAt(0)));
                first = c;
                customHead.headerChar = c;
                customHead.sectionCount = section;
                customheadList.add(customHead);
            }


			while (iterator.hasNext()) {
				String category = iterator.next().getName();
				c = Character.toUpperCase((category.charAt(0)));
				// A name whose uppercased first letter sorts before the current header is not
				// counted at all, and i keeps the index of the latest header so equal letters add
				// to it.
				if (first.compareTo(c) < 0) {
					customHead = new GridCustomHead();
					section = 1;
					customHead.headerChar = c;
					first = c;
					customHead.sectionCount = section;
					i++;
					customheadList.add(customHead);
				} else if (first.compareTo(c) == 0) {
					customHead = customheadList.get(i);
					section = customHead.sectionCount;
					section++;
					customHead.sectionCount = section;
				}

			}

		}

		return customheadList;
	}



}
