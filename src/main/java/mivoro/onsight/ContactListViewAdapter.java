/*
 * Backs a sticky-header contact grid: getView fills one row from contactsList, while
 * getNumHeaders, getCountForHeader and getHeaderView read section sizes and letters from
 * headerList. Typing a search runs contactNameFilter, which matches text against each contact's
 * name and surname on a worker thread and then, on the UI thread, swaps in the matching contacts
 * and rebuilds headerList from them through ContactListFragment.getAdapterList. The unfiltered
 * contacts are copied into originalContacts on the first search, so each later search starts from
 * the full list. The row and header methods read the two lists that the filter swaps, so those
 * lists must stay in step.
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

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.ArrayList;
import java.util.List;

import mivoro.onsight.models.Contact;
import mivoro.onsight.models.GridCustomHead;

public class ContactListViewAdapter extends BaseAdapter implements Filterable, StickyGridHeadersBaseAdapter{

	private Context context;
	public List <Contact> contactsList;
	private List<GridCustomHead> headerList;
 	LayoutInflater inflater;
 	/**
 	 * Both lists hold one 0 per contact or header as counted at construction, and the filter never
 	 * resizes them.
 	 */
 	List <Integer> checkList;
	List <Integer> headerCheck;
	/**
	 * Holds the unfiltered contacts, copied from contactsList the first time the filter runs and
	 * kept for every later search.
	 */
	private List <Contact> originalContacts;
	private Filter filter;

	public ContactListViewAdapter(Context context,
										 List <Contact>contactsList,
										 List<GridCustomHead> headerList){
		this.context = context;
		this.contactsList = contactsList;
		this.headerList = headerList;
		checkList = new ArrayList<Integer> ();
		headerCheck = new ArrayList<Integer>();
		for (Contact contacts : this.contactsList) {
			checkList.add(0);
		}
		for (GridCustomHead headers : this.headerList) {
			headerCheck.add(0);
		}
		// Fetched once here and reused by getView and getHeaderView.
		this.inflater = (LayoutInflater) this.context
					.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return contactsList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
			// The id is the contact's Id field, and position indexes the current, possibly
			// filtered, contactsList.
			return contactsList.get(position).Id;
	}

	static class RowTemplateViewHolder{
		public TextView contactName;
		public TextView accountName;
		public TextView contactTelephone;
		public TextView contactMobile;
		public TextView contactEmail;
		public TextView contactType;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
       
        View rowView = convertView;
         
        // Only a fresh row is inflated and given a holder in its tag; a recycled row reuses its
        // holder, so findViewById runs once per row view.
        if (rowView == null) {
            
            rowView = inflater.inflate (R.layout.contact_list_list_template, null);
             
            RowTemplateViewHolder viewHolder = new RowTemplateViewHolder();
           
            viewHolder.contactName = (TextView) rowView.findViewById(R.id.contactName);
            viewHolder.accountName = (TextView) rowView.findViewById(R.id.accountName);
            viewHolder.contactTelephone = (TextView) rowView.findViewById(R.id.contactTelephone);
            viewHolder.contactMobile = (TextView) rowView.findViewById(R.id.contactMobile);
            viewHolder.contactEmail = (TextView) rowView.findViewById(R.id.contactEmail);
            viewHolder.contactType = (TextView) rowView.findViewById(R.id.contactType);    
            rowView.setTag(viewHolder);
        }
        
        RowTemplateViewHolder holder = (RowTemplateViewHolder) rowView.getTag();
        // Every field is set on every call because a recycled row still shows the previous
        // contact's text.
        Contact currentContact = contactsList.get(position);
        
        holder.contactName.setText(currentContact.getName());
        holder.accountName.setText(currentContact.getBelongsToAccount().name);
        holder.contactTelephone.setText(currentContact.telephone);
        holder.contactMobile.setText(currentContact.mobile);
        holder.contactEmail.setText(currentContact.email);
        holder.contactType.setText(currentContact.contactType);

        return rowView;
	}
	
	@Override
	public Filter getFilter() {
		// Built on first request, and the same filter is returned after that.
		if (filter == null)
            filter = new contactNameFilter();
        return filter;
	}

	private class contactNameFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            
            // Lowercasing here and on the names makes the match case-insensitive; constraint must
            // not be null, since toString is called on it.
            constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            // Taken only once, so a later search still sees the full list: typing "ann" and then
            // "an" brings back contacts that "ann" had dropped.
            if(originalContacts == null) {
                originalContacts = new ArrayList<Contact>(contactsList); // saves the original data in originalContacts
            }
            if(constraint.toString().length() > 0)  {
                ArrayList<Contact> filteredItems = new ArrayList<Contact>();
                ArrayList<Contact> localContactList = new ArrayList<Contact>();
                
                synchronized (this) {
                    localContactList.addAll(originalContacts);
                }

                // A contact matches when the constraint is a substring of its name or surname:
                // "an" keeps Anna by name and Morgan by surname. Both fields must be non-null.
                for(int i = 0, l = localContactList.size(); i < l; i++) {
                    Contact m = localContactList.get(i);
                    if(m.name.toLowerCase().contains(constraint) || m.surname.toLowerCase().contains(constraint)){
                        filteredItems.add(m);
                    }
                }      
                result.count = filteredItems.size();
                result.values = filteredItems;
            } else {
                // An empty constraint restores the saved list itself, not a copy.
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
            // Filter calls this on the UI thread after performFiltering has run on a worker
            // thread, and only here are contactsList and its sections replaced.
            contactsList = (ArrayList<Contact>)results.values; // has the filtered values
            // This runs after contactsList is assigned, so the sections describe the filtered rows
            // that getView will index.
            headerList = ContactListFragment.getAdapterList(contactsList);
            notifyDataSetChanged();  // notifies the data with new filtered values
        }
    }

	@Override
	public int getCountForHeader(int header) {

		// Section sizes come from headerList, which publishResults rebuilds from the filtered rows.
		return headerList.get(header).sectionCount;
	}

	@Override
	public int getNumHeaders() {

		return headerList.size();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		// While the entry is 0, a new header view is inflated and titled with the section's
		// letter; otherwise convertView is returned as passed in.
		if (headerCheck.get(position) == 0) {
			convertView = inflater.inflate(R.layout.grid_head, null);
			TextView title = (TextView) convertView
					.findViewById(R.id.GridHeadLabel);
			title.setText(Character.toString(headerList.get(position).headerChar));

		}
		return convertView;
	}
	
}
