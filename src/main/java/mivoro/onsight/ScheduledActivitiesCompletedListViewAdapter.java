/*
 * Shows completed scheduled activity instances as rows with the instance name and the customer
 * name, and filters them by name. The first filter run keeps a snapshot of the full list in
 * originalFormResponses, and every later run filters that snapshot. publishResults swaps
 * formResponsesList for the result, and getCount, getItem and getView all read from that list.
 * Android's Filter runs performFiltering on a worker thread and publishResults on the UI thread.
 */
package mivoro.onsight;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mivoro.onsight.models.ScheduledActivityInstance;

public class ScheduledActivitiesCompletedListViewAdapter extends BaseAdapter implements Filterable {
	private Filter filter;
	private List<ScheduledActivityInstance> originalFormResponses;
	/**
	 * This is the list currently displayed. It starts as the constructor's list and is replaced by
	 * each filter result.
	 */
	public  List<ScheduledActivityInstance> formResponsesList;
	LayoutInflater inflater;
	
	public ScheduledActivitiesCompletedListViewAdapter(Context context,List<ScheduledActivityInstance> areaList){
		// The caller's list is kept by reference, so changes made to it outside the adapter show
		// up until the first filter run swaps it.
		formResponsesList = areaList;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Caches the two text views of an inflated row, so recycled rows skip findViewById.
	 */
	static class RowDataViewHolder {
	    public TextView name;

	    public TextView customerName;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Views are inflated and given a holder only when there is no recycled row. A recycled row
		// already carries its holder as its tag.
		if (convertView == null) {
	        convertView = inflater.inflate(R.layout.scheduled_activities_completed_list_list_template, null);
	        RowDataViewHolder viewHolder = new RowDataViewHolder();

	        viewHolder.name = (TextView) convertView.findViewById(R.id.formName);

	        viewHolder.customerName = (TextView) convertView.findViewById(R.id.completedScheduledActivityCustomerName);

	        convertView.setTag(viewHolder);
	      }
	      RowDataViewHolder holder = (RowDataViewHolder) convertView.getTag();
	      ScheduledActivityInstance formResponse = formResponsesList.get(position);

	      holder.name.setText(formResponse.getName());
	      // "n/a" is shown when the instance has no subscriber account.
	      holder.customerName.setText(formResponse.hasSubscriberAccount()? formResponse.getSubscriberAccount().getName():"n/a");

	      return convertView;
	}


	@Override
	public int getCount() {

		return formResponsesList.size();
	}

	@Override
	public Object getItem(int position) {

		return formResponsesList.get(position);
	}


	@Override
	public long getItemId(int position) {

		return formResponsesList.get(position).id;
	}

	@Override
	public Filter getFilter() {
		// The filter is created lazily and then reused, so every search shares the one snapshot it
		// holds.
		if (filter == null){
			filter = new formNameFilter();
		}
		return filter;
	}

	private class formNameFilter extends Filter{

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			if (constraint != null) {
				// Both the constraint and each name are lowercased, so "Pump" matches an instance
				// named "water pump check".
				constraint = constraint.toString().toLowerCase();
			}
			FilterResults result = new FilterResults();
			// The snapshot is taken only on the first run. Because later runs filter the snapshot,
			// narrowing a search and then widening it brings back rows that were hidden.
			if(originalFormResponses == null)
			{
				originalFormResponses = new ArrayList<ScheduledActivityInstance>(formResponsesList); // keeps a copy of the unfiltered data
			}

			/********
			 *
			 *  A null or empty constraint returns the original values,
			 *  otherwise the instances whose name contains the constraint
			 *
			 ********/
			if (constraint != null && constraint.toString().length() > 0)
			{
				ArrayList<ScheduledActivityInstance> filteredArrayList = new ArrayList<ScheduledActivityInstance>();

				ArrayList<ScheduledActivityInstance> alFilteredForms = new ArrayList<ScheduledActivityInstance>();
				synchronized (this)
				{
					alFilteredForms.addAll(originalFormResponses);
				}
				int count = alFilteredForms.size();
				for(int i=0;i<count;i++) {
					ScheduledActivityInstance m = alFilteredForms.get(i);
					// The match reads the name field directly, not getName(), and uses a substring
					// test anywhere in the name.
					if((m.name.toLowerCase()).contains(constraint.toString())) {
						filteredArrayList.add(m);
					}
				}
				result.count = filteredArrayList.size();
				result.values = filteredArrayList;
			}
			else
			{
				synchronized(this)
				{
					// An empty or null constraint returns the snapshot object itself, not a copy,
					// so after publishing, the displayed list and the snapshot are the same list.
					result.values = originalFormResponses;
					result.count = originalFormResponses.size();
				}
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The cast holds because both branches store an ArrayList: either the filtered list or
			// the snapshot created as an ArrayList.
			formResponsesList = (ArrayList<ScheduledActivityInstance>)results.values; // has the filtered values
			notifyDataSetChanged();  // notifies the data with new filtered values
		}


	}
}
