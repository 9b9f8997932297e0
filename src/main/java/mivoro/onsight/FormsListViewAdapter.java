/*
 * Backs a list view of subscriber forms, showing each form's name in a row inflated from
 * forms_list_list_template and reusing rows through a view holder kept in the row's tag. Filtering
 * by name goes through the inner filter. On its first run it snapshots the current list into
 * originalForms. Each query then does a case-insensitive substring match against that snapshot,
 * and publishResults swaps the result into formsList before notifying the view. The count, item
 * and id lookups all read formsList, so after filtering they see only the matches.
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

import mivoro.onsight.models.SubscriberForm;
import mivoro.onsight.services.AppConfiguration;

public class FormsListViewAdapter extends BaseAdapter implements Filterable{

	/**
	 * The list currently shown; getCount, getItem, getItemId and getView all index into it, and
	 * publishResults replaces it with each filter result.
	 */
	public List<SubscriberForm> formsList;

    private Filter filter;
    /**
     * Unfiltered snapshot, taken lazily on the first filter run; later queries match against it
     * rather than against the already narrowed formsList, so widening a query brings hidden forms
     * back.
     */
    private List<SubscriberForm> originalForms;

    private class formNameFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Lower-casing both the query and each name makes the match case-insensitive, e.g. the
            // query "INV" becomes "inv" and matches a form named "Invoice".
            constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            //if we didn't make a copy of the forms already then do it now
            if(originalForms == null)
                originalForms = new ArrayList<SubscriberForm>(formsList);
            // An empty query restores the whole snapshot instead of running the match loop.
            if (constraint.toString().length() > 0) {
                ArrayList<SubscriberForm> filt = new ArrayList<SubscriberForm>();
                ArrayList<SubscriberForm> lItems = new ArrayList<SubscriberForm>();
                synchronized (this) {
                    // The loop iterates over this local copy of the snapshot.
                    lItems.addAll(originalForms); // the original, unfiltered forms
                }
                for (final SubscriberForm product : lItems) {
                    if (product.name.toLowerCase().contains(constraint))
                        filt.add(product);
                }
                result.count = filt.size();
                result.values = filt;
            }
            else {
                synchronized (this) {
                    result.values = originalForms; // the original, unfiltered forms
                    result.count = originalForms.size();
                }
            }
            return result;
        }
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs after performFiltering; the displayed list becomes either a new list of matches
            // or, for an empty query, the snapshot object itself.
            formsList = (ArrayList<SubscriberForm>)results.values;
            notifyDataSetChanged();
        }
    }
	
	LayoutInflater inflater;
	public FormsListViewAdapter(Context context, List<SubscriberForm> forms)
	{
		this.formsList = forms;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}
	
	
	/*****************
     * On getting items into list view..
     *****************/
     public View getView(int position, View convertView, ViewGroup parent) 
         {
    	 	 // convertView is a recycled row when non-null, so only fresh rows are inflated and
    	 	 // given a holder, and the TextView lookup happens once per row view.
    	 	 View vi = convertView;	
             RowDataViewHolder holder;
         
                 if (vi == null)
                 {
                	 vi = inflater.inflate(R.layout.forms_list_list_template, null);
                	 holder = new RowDataViewHolder();
                     holder.name = (TextView) vi.findViewById(R.id.formName);
                     vi.setTag(holder);
                 }
                 else
                 	holder = (RowDataViewHolder)vi.getTag();
                         
                 holder.name.setText((formsList.get(position)).getName());
                 
                 // The first "T" in the created timestamp is replaced by a space before parsing
                 // with the configured date format; a parse failure is printed and the row is
                 // still returned.
                 String submissionDateTime = formsList.get(position).createdAt.replaceFirst("T", " ");
                 SimpleDateFormat dateFormat = new SimpleDateFormat(AppConfiguration.PreferredDateFormat);
                 Calendar rightNow = Calendar.getInstance();
         		try {
					rightNow.setTime(dateFormat.parse(submissionDateTime));
				} catch (ParseException e) {
					e.printStackTrace();
				}
 		        
         return vi;
     }
	
	@Override
	public int getCount() {
		return formsList.size();
	}

	@Override
	public Object getItem(int position) {
		return formsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the form's own id, so ids stay tied to forms as filtering changes their
		// positions.
		return formsList.get(position).id;
	}
	@Override
	public Filter getFilter() {
		// The filter is created once and reused for every query.
		if(filter == null)
			filter = new formNameFilter();
			return filter;
	}

	 static class RowDataViewHolder {
	        public TextView name;          
	   }

}
