/*
 * A plain list adapter for choosing a contact that shows only each contact's full name, with a
 * name filter like the one in the contact grid. getView binds rows through a holder, and getCount,
 * getItem and getItemId all read contactsList, which the filter replaces. The first search copies
 * contactsList into originalContacts, and each search matches lowercased text against name or
 * surname. publishResults then swaps in the result and redraws.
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

import mivoro.onsight.models.Contact;

public class ContactSelectorViewAdapter extends BaseAdapter implements Filterable{

	private Context context;
	public List <Contact> contactsList;
	private List <Contact> originalContacts;
	private Filter filter;
	static class ViewHolder {
		public TextView accountName;
		public TextView primaryContactName;
	}
	
	/**
	 * The list is held by reference, and originalContacts stays null until the first search.
	 */
	public ContactSelectorViewAdapter(Context context, List <Contact> contactsList){
		this.context = context;
		this.contactsList = contactsList;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The inflater is fetched from the context on every call.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		View rowView = convertView;
           
        // Only a fresh row is inflated and given a holder; recycled rows reuse the one in their
        // tag.
        if (rowView == null) {
            rowView = inflater.inflate (R.layout.accounts_selector_list_template, null);
            
            ViewHolder viewHolder = new ViewHolder();
           
            viewHolder.accountName = (TextView) rowView.findViewById(R.id.account_name);
            viewHolder.primaryContactName =(TextView) rowView.findViewById(R.id.primaryContactName);
            rowView.setTag(viewHolder);

        }
        
        ViewHolder holder = (ViewHolder) rowView.getTag();
        Contact currentContact = contactsList.get(position);

		// Only the name is shown; the account line is set to GONE, so it takes no space in the
		// row.
		holder.primaryContactName.setText(currentContact.getName());
		holder.accountName.setVisibility(View.GONE);

        return rowView;
	}
	@Override
	public Filter getFilter() {
		if (filter == null)
            filter = new contactNameFilter();
        return filter;
	}
	private class contactNameFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            
            // Lowercased so that the comparison with lowercased names and surnames ignores case.
            constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            // Saved once, so every later search runs against the full list and not against the
            // previous result.
            if(originalContacts == null) {
                originalContacts = new ArrayList<Contact>(contactsList); // saves the original data in originalContacts
            }
            if(constraint != null && constraint.toString().length() > 0)  {
                ArrayList<Contact> filteredItems = new ArrayList<Contact>();
                ArrayList<Contact> localContactList = new ArrayList<Contact>();
                
                synchronized (this) {
                    localContactList.addAll(originalContacts);
                }

                for(int i = 0, l = localContactList.size(); i < l; i++) {
                    Contact m = localContactList.get(i);
                    // For example, the constraint "li" keeps a contact named Lisa and one surnamed
                    // Collins.
                    if(m.name.toLowerCase().contains(constraint) || m.surname.toLowerCase().contains(constraint)){
                        filteredItems.add(m);
                    }
                }      
                result.count = filteredItems.size();
                result.values = filteredItems;
            } else {
                // An empty constraint hands back the saved list itself.
                synchronized(this) {
                    result.values = originalContacts;
                    result.count = originalContacts.size();
                }
            }
            return result;
        }
         
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) 
        {
            // From here on, getCount, getItem and getItemId index the filtered list.
            contactsList = (ArrayList<Contact>)results.values; // has the filtered values
            notifyDataSetChanged();  // notifies the data with new filtered values
        }
    }
	
	
	@Override
	public int getCount() {
		
		return contactsList.size();
	}

	@Override
	public Object getItem(int pos) {
      
        return contactsList.get(pos);
    
	}

	@Override
	public long getItemId(int position) {
		return contactsList.get(position).Id;
	}

}
