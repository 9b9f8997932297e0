/*
 * Backs a list of subscriber accounts. Each row shows the account name and its primary contact's
 * name, email and phone, and rows whose account has no allocatedTo value are hidden. The inner
 * name filter copies accountsList into originalAccounts the first time it runs, and every later
 * run matches against that copy. publishResults then replaces accountsList with the result and
 * calls notifyDataSetChanged, so getCount, getItem and getView read the filtered list. The
 * constructor fills checkList and headerCheck with zeros.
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
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.models.TestHeader;

public class AccountSelectionListsViewAdapter extends BaseAdapter implements Filterable {
	/**
	 * Replaced by publishResults after each filter run, so it points at the filtered result rather
	 * than the list passed to the constructor.
	 */
	public 	 List<SubscriberAccount> 	accountsList;							// user list
	/**
	 * Null until the first performFiltering call, which copies accountsList as it is at that
	 * moment; an empty constraint restores this copy.
	 */
	private List<SubscriberAccount>  	originalAccounts; 						// copy of users list
	private List<TestHeader> 			headerList;
	private Filter 					accountNameFilter;
	/**
	 * Gets one zero per allocated account only, so its size can be smaller than getCount: five
	 * accounts with three allocated give three entries.
	 */
	List<Integer> 					checkList;
	List<Integer> 					headerCheck;
	LayoutInflater 					inflater;
	Context							context;

	public AccountSelectionListsViewAdapter(Context context, List<SubscriberAccount> scodeList, List<TestHeader> testHeaderList) {
        this.accountsList  	= scodeList;
        this.headerList    	= testHeaderList;
        this.checkList 		= new ArrayList<Integer>();
        this.headerCheck	= new ArrayList<Integer>();
        this.context		= context;
        
        // one unchecked entry per allocated account
        for (int i = 0; i < this.accountsList.size(); i++) {
        	if (this.accountsList.get(i).allocatedTo != null) {
        		this.checkList.add(new Integer(0));
        	}
        }
        
        // One zero per TestHeader, so headerCheck and headerList have the same size.
        for (int j = 0; j < this.headerList.size(); j++) {
        	this.headerCheck.add(new Integer(0));
        }
        
        // Looked up once here and reused by every getView call.
        inflater = (LayoutInflater)  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    }
	
	@Override
	public int getCount() {
		return accountsList.size();
	}

	@Override
	public Object getItem(int position) {
		return accountsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the account's own id field, not its position.
		return accountsList.get(position).id;
	}
	
	@Override
	public Filter getFilter() {
		// Built once and reused, so the originalAccounts copy is kept across filter calls.
		if (accountNameFilter == null) {
			accountNameFilter = new accountNameFilter();
		}
		
		return accountNameFilter;
	}
	
	// View Holder Pattern (makes it more efficient to access variables)
	static class RowDataViewHolder {
		public TextView 	name;
		public TextView		primaryContactName;
		public TextView		primaryContactEmail;
		public TextView		primaryContactPhone;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View grp, ViewGroup parent) {
		View rowData = grp;
		// Only newly inflated rows get a holder; a recycled row is assumed to carry the holder set
		// here.
		if (rowData == null) {
			  rowData = inflater.inflate(R.layout.accounts_list_list_template, null);
			  RowDataViewHolder viewHolder = new RowDataViewHolder();
			  viewHolder.name = (TextView) rowData.findViewById(R.id.accountName);
			  viewHolder.primaryContactName		= (TextView) rowData.findViewById(R.id.primaryContactName);
			  viewHolder.primaryContactEmail	= (TextView) rowData.findViewById(R.id.primaryContactEmail);
			  viewHolder.primaryContactPhone	= (TextView) rowData.findViewById(R.id.primaryContactPhone);
			  rowData.setTag(viewHolder);
		}
		
		// display only accounts allocated to the selected user
		if (this.accountsList.get(position).allocatedTo != null) {
		
		    RowDataViewHolder holder = (RowDataViewHolder) rowData.getTag();
		    SubscriberAccount account 	= accountsList.get(position);
		    holder.name.setText(account.getName());
		    Contact primary = account.getPrimaryContact();
		    // With no primary contact, the name field shows the NoContactsLoaded string and email
		    // and phone are set to empty, which overwrites text left in a recycled row.
		    holder.primaryContactName.setText(primary == null ? context.getString(R.string.NoContactsLoaded) : primary.getName());
		    holder.primaryContactEmail.setText(primary == null ? "" : primary.email);
		    holder.primaryContactPhone.setText(primary == null ? "" : primary.telephone);
		    
		    rowData.setVisibility(View.VISIBLE);
		}
		else {
			// A hidden row keeps whatever text it last showed.
			rowData.setVisibility(View.GONE);
		}
			
		return rowData;
	}
	
	private class accountNameFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			String lowerConstraint;
			
			// case-insensitive match on the account name
			lowerConstraint = constraint == null ? "" : constraint.toString();
			lowerConstraint = lowerConstraint.toLowerCase();
			
			if (originalAccounts == null) {
				originalAccounts 	= new ArrayList<SubscriberAccount>(accountsList);
			}
			
			// An empty constraint returns originalAccounts itself, not a copy, so after
			// publishing, accountsList and originalAccounts are the same list object.
			if (constraint == null || constraint.toString().length() <= 0) {
				synchronized (this) {
					results.values = originalAccounts;
					results.count = originalAccounts.size();
				}
			} 
			else {
				
				List<SubscriberAccount>	newValues = new ArrayList<SubscriberAccount>();
				List<SubscriberAccount> values	  = new ArrayList<SubscriberAccount>();
				SubscriberAccount		val;
				
				synchronized (this) {
					// Copies the original list under the lock, then matches against the copy
					// outside it.
					values.addAll(originalAccounts);
				}
				
				int count = values.size();
				
				for (int i = 0; i < count; i++) {
					val = values.get(i);
					// Substring match on lowercased names: "ac" keeps "Acme" and "Black" but drops
					// "Zeta".
					if (val.name.toLowerCase().contains(lowerConstraint)) {
						newValues.add(val);
					}
				}

				results.count = newValues.size();
				results.values = newValues;				
			}
			
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Both branches of performFiltering produce an ArrayList, so this cast holds.
			accountsList = (ArrayList<SubscriberAccount>) results.values;			
			notifyDataSetChanged();
		}
		
	}
	
}
