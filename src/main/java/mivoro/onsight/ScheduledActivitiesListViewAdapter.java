/*
 * Shows scheduled activity instances as rows with the name, the customer name and the due date,
 * and filters them by a case-insensitive substring of the name. The first filter run copies the
 * full list into originalForms, and every later run filters that copy. publishResults replaces
 * scheduledActivityInstanceList, which getCount, getItem, getItemId and getView all read. Each row
 * also parses the instance's createdAt with AppConfiguration.PreferredDateFormat into a local
 * Calendar.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import mivoro.onsight.models.ScheduledActivityInstance;
import mivoro.onsight.services.AppConfiguration;

public class ScheduledActivitiesListViewAdapter extends BaseAdapter implements Filterable{
	private Filter filter;
	private List<ScheduledActivityInstance> originalForms;
	/**
	 * This is the list currently displayed, replaced by each published filter result.
	 */
	public  List<ScheduledActivityInstance> scheduledActivityInstanceList;
	LayoutInflater inflater;
	public ScheduledActivitiesListViewAdapter(Context context, List<ScheduledActivityInstance> scheduledActivityInstanceList){
		// The list is kept by reference until the first filter result replaces it.
		this.scheduledActivityInstanceList = scheduledActivityInstanceList;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	

	/**
	 * Holds a row's three text views as the row's tag, so a recycled row is rebound without
	 * lookups.
	 */
	static class RowDataViewHolder {
	    public TextView name;

	    public TextView customerName;
	    public TextView formCreatedAt;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {


		// A row is inflated and given a new holder only when no recycled view is supplied.
		if (convertView == null) {
	        convertView = inflater.inflate(R.layout.scheduled_activities_list_list_template, null);
	        RowDataViewHolder viewHolder = new RowDataViewHolder();

	        viewHolder.name = (TextView) convertView.findViewById(R.id.formName);
	        viewHolder.customerName = (TextView) convertView.findViewById(R.id.completedScheduledActivityCustomerName);
	        viewHolder.formCreatedAt = (TextView) convertView.findViewById(R.id.formCreatedAt);
	        convertView.setTag(viewHolder);
	      }
	      RowDataViewHolder holder = (RowDataViewHolder) convertView.getTag();
	      ScheduledActivityInstance sr = scheduledActivityInstanceList.get(position);
	      holder.name.setText(sr.getName());
	      // "n/a" stands in for the customer name when the instance has no subscriber account.
	      holder.customerName.setText (  sr.hasSubscriberAccount()? sr.getSubscriberAccount().getName() : "n/a");
		// The due date string is shown exactly as stored, even though the view id names a creation
		// time.
		String date = sr.dueDate;
		holder.formCreatedAt.setText(date);

		String datetime = sr.createdAt;
		// Only the first "T" is turned into a space, so a value shaped like "dateTtime" becomes
		// "date time" before it is parsed against the configured pattern.
		datetime = datetime.replaceFirst("T"," ");
		//1. Convert String to date
		SimpleDateFormat formatter = new SimpleDateFormat(AppConfiguration.PreferredDateFormat);
		Calendar formDate = Calendar.getInstance();
		// On a ParseException the stack trace is printed and formDate keeps the current time, so a
		// bad createdAt does not stop the row from being returned.
		try {
			formDate.setTime(formatter.parse(datetime));
		} catch (ParseException e) {
			e.printStackTrace();
		}

	      return convertView;
	}

	@Override
	public int getCount() {

		return scheduledActivityInstanceList.size();
	}

	@Override
	public Object getItem(int position) {

		return scheduledActivityInstanceList.get(position);
	}


	@Override
	public long getItemId(int position) {

		// The row id is the instance's id field.
		return scheduledActivityInstanceList.get(position).id;
	}

	@Override
	public Filter getFilter() {
		// One filter is created per adapter, so its snapshot of originalForms persists across
		// searches.
		if (filter == null){
			filter = new formNameFilter();
		}
		return filter;
	}

	private class formNameFilter extends Filter{

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			if (constraint != null) {
				// The constraint is lowercased here and each name is lowercased in the loop, which
				// makes the match case-insensitive.
				constraint = constraint.toString().toLowerCase();
			}
			FilterResults result = new FilterResults();
			if(originalForms == null)
			{
				// The snapshot is taken on the first run only, so later searches always start from
				// the full list, not from the last result.
				originalForms = new ArrayList<ScheduledActivityInstance>(scheduledActivityInstanceList); // keeps a copy of the unfiltered data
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
				// The snapshot is copied under the filter's own lock before iterating, so the loop
				// works on its own list.
				synchronized (this)
				{
					alFilteredForms.addAll(originalForms);
				}
				int count = alFilteredForms.size();
				for(int i=0;i<count;i++) {
					ScheduledActivityInstance m = alFilteredForms.get(i);
					// A name matches if it contains the constraint anywhere. For example, the
					// constraint "ins" matches "Annual inspection".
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
					// An empty or null constraint publishes the snapshot object itself, which
					// restores every row.
					result.values = originalForms;
					result.count = originalForms.size();
				}
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Both branches produce an ArrayList, which keeps this cast valid.
			scheduledActivityInstanceList = (ArrayList<ScheduledActivityInstance>)results.values; // has the filtered values
			notifyDataSetChanged();  // notifies the data with new filtered values
		}


	}
}
