/*
 * Turns a list of subscriber accounts into rows showing the account name and its primary contact's
 * name, email and phone; a click on the row or on the name goes to the hosting
 * AccountListActivity. A name filter narrows the list in place. The first pass snapshots the full
 * list, later passes search that snapshot, and publishing swaps the shown list and refreshes the
 * widget. Non-administrators only keep matches that are allocated to them.
 */
package mivoro.onsight;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mivoro.onsight.models.Contact;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.services.AppSession;

public class AccountSearchListViewAdapter extends BaseAdapter implements
        Filterable {

    private Context context;

    public List<SubscriberAccount> accountsList;
    /**
     * Snapshot of the unfiltered accounts, made on the first filter pass and null until then.
     */
    public List<SubscriberAccount> originalAccounts;

    accountNameFilter filter;

    public AccountSearchListViewAdapter(Context context,
                                        List<SubscriberAccount> accountsList) {

        this.context = context;
        this.accountsList = accountsList;

    }

    static class ViewHolder {

        public TextView name;

        public TextView primaryContactName;
        public TextView primaryContactEmail;
        public TextView primaryContactPhone;

        public LinearLayout linearLayout;
    }

    @Override
    public int getCount() {

        // A null list shows no rows instead of failing.
        if (this.accountsList == null) {
            return 0;
        } else {
            return this.accountsList.size();
        }

    }

    @Override
    public Object getItem(int position) {

        return null;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(final int index, View convertView, ViewGroup parent) {

        View view = null;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only new rows are inflated and have their child views cached; recycled rows reuse the
        // holder stored in their tag.
        if (convertView == null) {

            view = inflater.inflate(R.layout.accounts_list_list_template,
                    null);

            ViewHolder viewHolder = new ViewHolder();

            viewHolder.name = (TextView) view.findViewById(R.id.accountName);

            viewHolder.primaryContactName = (TextView) view.findViewById(R.id.primaryContactName);
            viewHolder.primaryContactEmail = (TextView) view.findViewById(R.id.primaryContactEmail);
            viewHolder.primaryContactPhone = (TextView) view.findViewById(R.id.primaryContactPhone);

            viewHolder.linearLayout = (LinearLayout) view
                    .findViewById(R.id.linearLayout);

            view.setTag(viewHolder);
        } else {
            view = convertView;
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        SubscriberAccount account = this.accountsList.get(index);

        holder.name.setText(account.getName());
        Contact contact = account.getPrimaryContact();
        // Without a primary contact the row shows a placeholder name and blanks the email and
        // phone, which also clears values left over from a recycled row.
        if (contact != null){
            holder.primaryContactName.setText(contact.getName());
            holder.primaryContactEmail.setText(contact.email);
            holder.primaryContactPhone.setText(contact.telephone);
        } else {
            holder.primaryContactName.setText(context.getString(R.string.NoContactsLoaded));
            holder.primaryContactEmail.setText("");
            holder.primaryContactPhone.setText("");
        }

        // Listeners are set again on every bind, so a recycled row opens the account at its new
        // index, read from accountsList when clicked. The context must be an AccountListActivity
        // or the cast throws.
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((AccountListActivity) context).onSubAccountSelected(accountsList.get(index));

            }
        });

        holder.linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AccountListActivity) context).onSubAccountSelected(accountsList.get(index));
            }
        });
        return view;
    }

    @Override
    public Filter getFilter() {

        // Made on first request and reused afterwards.
        if (filter == null) {
            filter = new accountNameFilter();
        }
        return filter;
    }

    private class accountNameFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Matching ignores case, e.g. the constraint Acme matches an account named ACME Ltd.
            String filterString = constraint.toString().toLowerCase();

            // Keep a copy of the unfiltered list on the first filtering pass
            if (originalAccounts == null) {
                originalAccounts = new ArrayList<SubscriberAccount>(
                        accountsList);
            }

            // An empty constraint restores the whole snapshot, without the allocation check.
            if (filterString == null || filterString.toString().length() <= 0) {
                synchronized (this) {
                    results.values = originalAccounts;
                    results.count = originalAccounts.size();
                }
            } else {
                ArrayList<SubscriberAccount> filteredAccounts = new ArrayList<SubscriberAccount>();

                ArrayList<SubscriberAccount> tempAccount = new ArrayList<SubscriberAccount>();
                synchronized (this) {
                    tempAccount.addAll(originalAccounts);
                }

                // Administrators keep every name match; other users keep only matches whose
                // allocatedTo list contains the current user.
                for (SubscriberAccount account : tempAccount){
                    if (account.name.toLowerCase().contains(filterString.toLowerCase())){

                        if(AppSession.getInstance().getCurrentUser().getIsAdministrator()){
                            filteredAccounts.add(account);
                        } else {
                            if (account.getAllocatedTo() != null
                                    && account.getAllocatedTo().contains(AppSession.getInstance().getCurrentUser()))
                                filteredAccounts.add(account);
                        }
                    }
                }

                results.values = filteredAccounts;
                results.count = filteredAccounts.size();
            }
            return results;

        }


        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {

            // Android runs performFiltering on a worker thread and this method on the main thread,
            // where the shown list is replaced and the widget redrawn.
            accountsList = (ArrayList<SubscriberAccount>) results.values; // has the filtered values
            notifyDataSetChanged(); // notifies the data with new filtered values

        }

    }

}
