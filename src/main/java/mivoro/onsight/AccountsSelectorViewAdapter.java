/*
 * Supplies SubscriberAccount rows to an Android list or dropdown, each row showing the account
 * name and its primary contact's name. Rows always come from accountsList. The first filtering run
 * copies accountsList into originalAccounts, and every later search matches against that copy.
 * After a search, accountsList is replaced with the matches and the view is told to refresh. An
 * optional constructor flag puts a placeholder account, named from the None string, at the top of
 * the list.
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

///An adapter class for controlling how the Subscriber Account search results are displayed.
public class AccountsSelectorViewAdapter extends BaseAdapter implements Filterable
{
    /**
     * Created on the first getFilter call and returned on every later one.
     */
    accountNameFilter filter;
    public List<SubscriberAccount> accountsList;
    /**
     * Copy of accountsList taken the first time performFiltering runs; later searches match
     * against this copy, not against an earlier result.
     */
    public List<SubscriberAccount> originalAccounts;
    boolean filtered = false;
    boolean addDefaultAccount=false;
    Context context;

    public AccountsSelectorViewAdapter(Context context, List<SubscriberAccount> list )
    {
        super();
        this.context = context;
        this.accountsList = list;

    }

    public AccountsSelectorViewAdapter(Context context, List<SubscriberAccount> list, boolean addDefaultAccount )
    {
        super();
        this.context = context;
        this.addDefaultAccount = addDefaultAccount;
        // With the flag set, a new list is built with the placeholder first (id and objectId 0),
        // followed by every item of list, so the caller's list is left unchanged. Without it, the
        // caller's list itself is used.
        if (this.addDefaultAccount)
        {
            this.accountsList = new ArrayList<>();
            SubscriberAccount account = new SubscriberAccount();
            account.id = Long.valueOf(0);
            account.objectId =  Long.valueOf(0);
            account.name = context.getString(R.string.None);
            this.accountsList.add(account);
            this.accountsList.addAll(list);
        }
        else
        {
            this.accountsList = list;
        }
    }

    @Override
    public int getCount()
    {
        // A null list shows zero rows.
        if (accountsList != null)
        {
            return this.accountsList.size();
        }
        else
        {
            return 0;
        }
    }

    @Override
    public Object getItem(int position)
    {
        return this.accountsList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The placeholder row reports id 0.
        return this.accountsList.get(position).id;
    }

    @Override
    public View getView(int position, View refrenceView, ViewGroup parent)
    {
        final LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;
        // A fresh row is inflated and its TextViews are stored in a ViewHolder tag; recycled rows
        // read that tag and skip findViewById.
        if (refrenceView == null)
        {
            refrenceView = layoutInflater.inflate(R.layout.accounts_selector_list_template, null);
            holder = new ViewHolder();

            //sets up the widget references
            holder.name = (TextView) refrenceView.findViewById(R.id.account_name);
            holder.primaryContactName = (TextView) refrenceView.findViewById(R.id.primaryContactName);
            refrenceView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) refrenceView.getTag();
        }

        SubscriberAccount accountListItem = this.accountsList.get(position);

        Contact primaryContact = accountListItem.getPrimaryContact();
        holder.name.setText(accountListItem.name);
        // An account with no primary contact shows the NoContactsLoaded text instead of a name.
        holder.primaryContactName.setText((primaryContact==null) ? this.context.getString(R.string.NoContactsLoaded) : primaryContact.getName());
        return (refrenceView);
    }

    static class ViewHolder
    {
        public TextView name;
        public TextView primaryContactName;
    }

    public Filter getFilter()
    {
        if (filter == null)
        {
            filter = new accountNameFilter();
        }
        return filter;
    }
    private class accountNameFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            // Both the constraint and each account name are lower-cased, so "aCm" matches "Acme
            // Ltd".
            constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            if(originalAccounts == null)
            {
                originalAccounts = new ArrayList<>(accountsList);
            }
            // An empty constraint returns the whole snapshot, restoring the unfiltered rows.
            if (constraint != null && constraint.toString().length() > 0)
            {
                ArrayList<SubscriberAccount> filteredItems = new ArrayList<>();
                ArrayList<SubscriberAccount> temp;

                synchronized (this)
                {
                    temp = new ArrayList<>();
                    temp.addAll(originalAccounts);
                }

                for (SubscriberAccount accountItem : temp)
                {
                    if (accountItem.name.toLowerCase().contains(constraint))
                    {
                        filteredItems.add(accountItem);
                    }
                }

                result.count = filteredItems.size();
                result.values = filteredItems;
            }
            else
            {
                synchronized (this)
                {
                    result.values = originalAccounts;
                    result.count = originalAccounts.size();
                }
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // In the empty-constraint case this assigns the snapshot list object itself, so
            // accountsList and originalAccounts then refer to the same list.
            accountsList = (ArrayList<SubscriberAccount>) results.values;
            notifyDataSetChanged();
        }
    }
}
