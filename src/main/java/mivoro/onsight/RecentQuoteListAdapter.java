/*
 * Shows quote Documents in the same row template as recent orders: account name, reformatted
 * creation date and total. It works like the order adapter, with a holder kept in each row's tag,
 * except that the total is blanked when the refreshed subscriber hides prices.
 * updateOrderIfRequired swaps one entry of the caller's list in place and redraws on the UI
 * thread.
 */
package mivoro.onsight;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import mivoro.onsight.models.Document;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;

public class RecentQuoteListAdapter extends BaseAdapter {
    private Activity currentActivity;
    LayoutInflater inflater;
    public List<Document> quoteList;

    public RecentQuoteListAdapter(Activity act, List<Document> orderList) {
        currentActivity = act;
        // The list is the caller's own, so replacements made through updateOrderIfRequired are
        // seen by the fragment that passed it.
        this.quoteList = orderList;
        
        inflater = (LayoutInflater) currentActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    static class RowItemViewHolder {
        public TextView orderValue;
        public TextView accountName;
        public TextView createdAt;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RowItemViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recent_order_list_template, null);
            holder = new RowItemViewHolder();

            holder.accountName = (TextView) convertView.findViewById(R.id.customerName);
            holder.orderValue = (TextView) convertView
                    .findViewById(R.id.orderValue);
            holder.createdAt = (TextView) convertView
                    .findViewById(R.id.createdAt);


            convertView.setTag(holder);
        } else {
            holder = (RowItemViewHolder) convertView.getTag();
        }
        Document order = quoteList.get(position);
        holder.accountName.setText(order.accountName);
        // Only the first "T" is replaced by a space, so the timestamp can be parsed with
        // PreferredDateFormat.
        String createdAt = order.createdAt.replaceFirst("T", " ");
        SimpleDateFormat format = new SimpleDateFormat(AppConfiguration.PreferredDateFormat);
        Calendar cal = Calendar.getInstance();
        // A timestamp that fails to parse leaves cal at the current time, so the row shows today's
        // date.
        try {
            cal.setTime(format.parse(createdAt));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat dateformat = new SimpleDateFormat(AppConfiguration.PreferredMonthDayYearFormat);
        String formattedDate = dateformat.format(cal.getTime());
        holder.createdAt.setText(formattedDate);
        
        // getRefreshedCurrentSubscriber is consulted for each bound row. When prices are hidden
        // the value is set to empty text, so a recycled row never keeps an earlier total.
        if (AppSession.getInstance().getRefreshedCurrentSubscriber().HidePrices()) {
            holder.orderValue.setText("");
        } else {
        	String price = Double.valueOf(order.total).toString();
            price = AppSession.formatPrice(price);
            holder.orderValue.setText(price);
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return quoteList.size();
    }

    @Override
    public Object getItem(int position) {
        return quoteList.get(position);

    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Equality decides the match, the first equal quote is replaced at its index, and the redraw
     * is posted to the UI thread.
     */
    public void updateOrderIfRequired(Document order) {
        if (quoteList.contains(order)) {
            int index = quoteList.indexOf(order);
            quoteList.remove(index);
            quoteList.add(index, order);
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }
}
