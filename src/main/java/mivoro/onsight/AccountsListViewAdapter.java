/*
 * Grid adapter over subscriber accounts that also supplies sticky letter headers, each with a
 * count of the accounts under it. getCount, getItem and getView read accountsList, and the header
 * methods read headerList; the name filter swaps accountsList for the matching subset and rebuilds
 * headerList from it. The first filter run copies the full list into originalAccounts, and each
 * later run searches that copy, so clearing the search brings back all accounts.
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
import mivoro.onsight.models.SubscriberAccount;

public class AccountsListViewAdapter extends BaseAdapter implements Filterable, StickyGridHeadersBaseAdapter {
    /**
     * After filtering this holds the matching subset instead of the list given to the constructor.
     */
    public List<SubscriberAccount> accountsList;
    /**
     * Full list captured on the first filter run; null until then.
     */
    private List<SubscriberAccount> originalAccounts;

    private List<GridCustomHead> headerList;
    /**
     * Per-position flags, all 0 from the constructor; getHeaderView inflates a header when its
     * flag is 0.
     */
    List<Integer> checkList, headerCheck;
    Context context;
    LayoutInflater inflater;

    private Filter filter;

    /**
     * Caches a row's text views in its tag so recycled rows skip findViewById.
     */
    static class RowDataViewHolder {
        public TextView name;
        public TextView primaryContactName;
        public TextView primaryContactEmail;
        public TextView primaryContactPhone;
    }

    public AccountsListViewAdapter(Context context, List<SubscriberAccount> accountsList, List<GridCustomHead> headerList) {
        this.accountsList = accountsList;
        this.headerList = headerList;
        checkList = new ArrayList<Integer>();
        headerCheck = new ArrayList<Integer>();
        this.context = context;

        for(int i = 0; i< this.accountsList.size(); i++)	checkList.add(new Integer(0));
        for(int i = 0; i< this.headerList.size(); i++)	headerCheck.add(new Integer(0));

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        // A row is inflated only when there is no recycled view to reuse.
        if(rowView == null) {
            rowView = inflater.inflate(R.layout.accounts_list_list_template, null);

            RowDataViewHolder holder = new RowDataViewHolder();
            holder.name = (TextView) rowView.findViewById(R.id.accountName);
            holder.primaryContactName = (TextView) rowView.findViewById(R.id.primaryContactName);
            holder.primaryContactEmail = (TextView) rowView.findViewById(R.id.primaryContactEmail);
            holder.primaryContactPhone = (TextView) rowView.findViewById(R.id.primaryContactPhone);
            rowView.setTag(holder);
        }

        RowDataViewHolder holder = (RowDataViewHolder) rowView.getTag();

        SubscriberAccount account = accountsList.get(position);
        holder.name.setText(account.getName());

        Contact primaryContact = account.getPrimaryContact();
        // With no primary contact the name shows the NoContactsLoaded string and email and phone
        // are cleared, so a recycled row keeps no old values.
        holder.primaryContactName.setText(primaryContact == null ? context.getString(R.string.NoContactsLoaded) : primaryContact.getName());
        holder.primaryContactEmail.setText(primaryContact == null ? "" : primaryContact.email);
        holder.primaryContactPhone.setText(primaryContact == null ? "" : primaryContact.telephone);

        return rowView;
    }

    @Override
    public int getCount() {
        return accountsList.size();
    }
    @Override
    public Object getItem(int position){
        return accountsList.get(position);
    }
    @Override
    public long getItemId(int position){
        // The account's id serves as the item id.
        return accountsList.get(position).id;
    }

    @Override
    public Filter getFilter() {
        // One filter is made lazily and reused.
        if (filter == null)
            filter = new accountNameFilter();
        return filter;
    }

    /** Custom filter for account name filtering */
    private class accountNameFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Constraint and names are both lowercased, so matching ignores case; "ba" matches
            // Barton and Cuba Ltd.
            constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();

            // use original list to filter
            if(originalAccounts == null)
                originalAccounts = new ArrayList<SubscriberAccount>(accountsList);

            // An empty constraint returns the full copy.
            if(constraint != null && constraint.toString().length() > 0) {
                ArrayList<SubscriberAccount> filteredItems = new ArrayList<SubscriberAccount>();
                ArrayList<SubscriberAccount> itemsCopy = new ArrayList<SubscriberAccount>();

                synchronized(this){itemsCopy.addAll(originalAccounts);}

                for(int i = 0, l = itemsCopy.size(); i < l; i++) {
                    SubscriberAccount account = itemsCopy.get(i);
                    if(account.name.toLowerCase().contains(constraint))
                        filteredItems.add(account);
                }
                result.count = filteredItems.size();
                result.values = filteredItems;
            }
            else {
                synchronized(this) {
                    result.values = originalAccounts;
                    result.count = originalAccounts.size();
                }
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the list that getCount, getItem and getView read, and counts the letter
            // sections again over it.
            accountsList = (ArrayList<SubscriberAccount>)results.values;
            // Each name's uppercase first letter is compared only with the last header, so Apple,
            // avocado, Banana gives A with 2 and B with 1, while a letter that comes back after
            // another one opens a further header.
            headerList = new ArrayList<GridCustomHead>();
            for (SubscriberAccount account : accountsList) {
                Character letter = Character.toUpperCase(account.getName().charAt(0));
                if (headerList.isEmpty() || !headerList.get(headerList.size() - 1).headerChar.equals(letter)) {
                    GridCustomHead head = new GridCustomHead();
                    head.headerChar = letter;
                    head.sectionCount = 0;
                    headerList.add(head);
                }
                headerList.get(headerList.size() - 1).sectionCount++;
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCountForHeader(int header) {
        return headerList.get(header).sectionCount;
    }

    @Override
    public View getHeaderView(int header, View convertView, ViewGroup parent) {

        // Inflates a new header view and sets its letter when the flag is 0; otherwise the passed
        // view is returned unchanged.
        if(headerCheck.get(header)==0){

            convertView = inflater.inflate(R.layout.grid_head, null);
            TextView lHead = (TextView) convertView.findViewById(R.id.GridHeadLabel);
            lHead.setText(Character.toString(headerList.get(header).headerChar));
        }
        return convertView;
    }

    @Override
    public int getNumHeaders() {
        return headerList.size();
    }
}
