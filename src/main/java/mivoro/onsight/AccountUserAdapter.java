/*
 * Shows one row per contact in contactsList, with name, email and phone. The contact flagged
 * isPrimary has the PrimaryContact string added to its name. Rows are bound by position straight
 * from contactsList. getItem returns null and getItemId returns 0 for every position, so callers
 * can't get contacts back through the adapter.
 */
package mivoro.onsight;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import mivoro.onsight.models.Contact;

public class AccountUserAdapter extends BaseAdapter {

	@Override
	public Object getItem(int position) { return null; }

	@Override
	public long getItemId(int position) { return 0; }
	
	private Context context;
	/**
	 * Public and read on every getCount and getView call, so changes to the list show up once the
	 * list view redraws.
	 */
	public List<Contact> contactsList;
	
	public AccountUserAdapter(Context context, List<Contact> contactsList) {
		this.context  		= context;
		this.contactsList 	= contactsList;
	}

	@Override
	public int getCount() {
		return contactsList.size();
	}

	@Override
	public View getView(int position, View grp, ViewGroup parent) {
		View rowData = grp;
		
		// Fetched on every call, even when a recycled row makes inflation unnecessary.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Only new rows get a ViewHolder; recycled rows reuse the one stored in their tag.
		if (rowData == null) {
			  rowData = inflater.inflate(R.layout.account_user_template, null);
			  ViewHolder viewHolder = new ViewHolder();
			  viewHolder.contactName  	= (TextView) rowData.findViewById(R.id.contactName);
			  viewHolder.contactEmail 	= (TextView) rowData.findViewById(R.id.contactEmail);
			  viewHolder.contactPhone 	= (TextView) rowData.findViewById(R.id.contactPhone);
			  rowData.setTag(viewHolder);
		}
	
		ViewHolder holder = (ViewHolder) rowData.getTag();
		Contact contact = contactsList.get(position);
		String  name	= contact.getName();
		// For a primary contact, a name N becomes N, a space, then the PrimaryContact string in
		// parentheses; other names are left as they are.
		name = contact.isPrimary 	? name + " (" + context.getResources().getString(R.string.PrimaryContact) + ")" : name;
		holder.contactName.setText(name);
		holder.contactEmail.setText(contact.email);
		holder.contactPhone.setText(contact.telephone);
		
		return rowData;
	}

	// View Holder Pattern (makes it more efficient to access variables)
	static class ViewHolder {
		public TextView 	contactName;
		public TextView		contactEmail;
		public TextView		contactPhone;
	}
}
