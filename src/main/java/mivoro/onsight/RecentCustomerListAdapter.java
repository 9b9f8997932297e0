/*
 * Adapts a list of recent subscriber accounts to list rows showing the trimmed account name and,
 * when the account has a primary contact, that contact's name and telephone. Rows are recycled
 * through a view holder kept in each row's tag, so the text views are looked up once per inflated
 * row.
 */
package mivoro.onsight;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import mivoro.onsight.models.SubscriberAccount;

public class RecentCustomerListAdapter extends BaseAdapter {

    private Activity currentActivity;
    /**
     * Public and used directly by getCount and getItem; the list passed in is held by reference,
     * not copied.
     */
    public List<SubscriberAccount> subAccounts;
    LayoutInflater inflater;

    public RecentCustomerListAdapter(Activity activity, List<SubscriberAccount> recentAccounts) {
        currentActivity = activity;
        subAccounts = recentAccounts;
        inflater = (LayoutInflater) currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A row is inflated and given a holder only when there is none to reuse; recycled rows
        // already carry their holder in the tag.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.recent_customer_list_template, null);

            RowItemViewHolder viewHolder = new RowItemViewHolder();
            viewHolder.accountName = (TextView) rowView.findViewById(R.id.customerName);
            viewHolder.contactNumber = (TextView) rowView.findViewById(R.id.contactNumber);
            viewHolder.contactName = (TextView) rowView.findViewById(R.id.contactName);

            rowView.setTag(viewHolder);
        }

        RowItemViewHolder holder = (RowItemViewHolder) rowView.getTag();
        SubscriberAccount account = subAccounts.get(position);

        holder.accountName.setText(account.name.trim());
        if (account.getPrimaryContact() != null) {
            holder.contactName.setText(account.getPrimaryContact().getName());
            holder.contactNumber.setText(account.getPrimaryContact().telephone);
        } else {
            holder.contactName.setText("");
            holder.contactNumber.setText("");
        }

        return rowView;
    }

    /**
     * Caches the three text views of one row.
     */
    static class RowItemViewHolder {
        public TextView accountName;
        public TextView contactNumber;
        public TextView contactName;
    }

    @Override
    public int getCount() {
        return subAccounts.size();
    }

    @Override
    public Object getItem(int position) {
        return subAccounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }
}
