/*
 * Feeds a sticky-header grid with one row per sales document and one header per date range.
 * getView fills a recycled row from the Document at that position, reformats its dates and blanks
 * prices when the current subscriber hides them. The grid takes its header count and labels from
 * headerList, and each header's sectionCount tells it how many consecutive rows sit under that
 * header. Filtering narrows orderList by reference number, working from a snapshot taken on the
 * first filter pass. It then passes the narrowed list to the hosting activity before the grid
 * redraws.
 */
package mivoro.onsight;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import mivoro.onsight.models.Document;
import mivoro.onsight.models.GridDateRangeHeader;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;

public class OrderListAdapter extends BaseAdapter implements Filterable,  StickyGridHeadersBaseAdapter {

    /**
     * Rows currently shown. The filter replaces this list as a whole, so every position passed to
     * getView and getItem indexes whatever list was published last.
     */
    public List<Document> orderList;
    /**
     * Snapshot of orderList taken on the first filter call and never refreshed after that; every
     * later filter, including an empty one, starts from it.
     */
    private List<Document> originalOrders;
    private Activity currentActivity;
    private List<GridDateRangeHeader> headerList;
    /**
     * Both lists start with one zero per order or per header. getHeaderView inflates a header
     * whenever its headerCheck entry is 0, and nothing in this class sets any other value.
     */
    List<Integer> checkList, headerCheck;
    LayoutInflater inflater;
    private Filter filter;

    /**
     * The lists are stored as given rather than copied, so the caller and this adapter share them.
     */
    public OrderListAdapter(Activity activity, List<Document> orderList, List<GridDateRangeHeader> headerList) {
        this.currentActivity = activity;
        this.orderList = orderList;
        this.headerList = headerList;
        checkList = new ArrayList<Integer>();
        headerCheck = new ArrayList<Integer>();

        for (int i = 0; i < orderList.size(); i++) {
            checkList.add(new Integer(0));
        }

        for (int i = 0; i < this.headerList.size(); i++) {
            headerCheck.add(new Integer(0));
        }

        // The inflater is looked up once from the activity and reused for both rows and headers.
        inflater = (LayoutInflater) currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views and the holder are built only for a fresh row. A recycled convertView already
        // carries its holder as tag, so the id lookups happen once per view.
        if (convertView == null) {


            convertView = inflater.inflate(R.layout.order_list_template, null);
            RowItemViewHolder holder = new RowItemViewHolder();

            holder.salesOrderNumber = (TextView) convertView.findViewById(R.id.salesOrder);
            holder.accountName = (TextView) convertView.findViewById(R.id.forAccount);
            holder.contactName = (TextView) convertView.findViewById(R.id.contactPerson);
            holder.createdAt = (TextView) convertView.findViewById(R.id.createdAt);
            holder.requiredAt = (TextView) convertView.findViewById(R.id.requiredAt);
            holder.totalUnits = (TextView) convertView.findViewById(R.id.totalUnits);
            holder.orderValue = (TextView) convertView.findViewById(R.id.orderValue);

            holder.documentType = (TextView) convertView.findViewById(R.id.salesOrderLabel);
            // The layout's own label text is remembered before any row changes it, so a recycled
            // view that last showed a quote can be reset for other document types.
            holder.defaultDocumentType = holder.documentType.getText();
            holder.documentRefNo = (TextView) convertView.findViewById(R.id.salesOrder);

            convertView.setTag(holder);

        }
        // Get the data for each row
        RowItemViewHolder holder = (RowItemViewHolder) convertView.getTag();
        Document document = orderList.get(position);


        // Only quotes change the label text. Other document types get the label text from the
        // layout.
        if(document.type.equals("Quote")){
            holder.documentType.setText(currentActivity.getText(R.string.quote) + " - ");
        } else {
            holder.documentType.setText(holder.defaultDocumentType);
        }
        // Without a reference number the order is shown as draft or pending
        holder.salesOrderNumber.setText( (document.referenceNo != null) ? document.referenceNo :
                                            (document.isDraft()) ? currentActivity.getText(R.string.draft): currentActivity.getText(R.string.Pending));
        holder.accountName.setText(document.accountName);
        holder.contactName.setText((document.contactName.length() > 0) ? document.contactName : "N/A");
        // The T between date and time is swapped for a space so the string fits
        // PreferredDateFormat. If parsing still fails, the stack trace is printed and cal keeps
        // the current time, which is then displayed.
        String createdAt = document.createdAt.replaceFirst("T", " ");
        SimpleDateFormat formatter = new SimpleDateFormat(AppConfiguration.PreferredDateFormat);
        Calendar cal = Calendar.getInstance(); // creates calendar
        try {
            cal.setTime(formatter.parse(createdAt));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The created time is shown in PreferredUTCDateFormat.
        SimpleDateFormat formatterutc = new SimpleDateFormat(AppConfiguration.PreferredUTCDateFormat);
        String formattedTime = formatterutc.format(cal.getTime());
        holder.createdAt.setText(formattedTime);


        String requiredAt = document.requiredAt.replaceFirst("T", " ");
        SimpleDateFormat formatter2 = new SimpleDateFormat(AppConfiguration.PreferredDateFormat);
        try {
            // cal is reused here. If this parse fails, it still holds the created time, and that
            // is what the required-date field shows.
            cal.setTime(formatter2.parse(requiredAt));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Only the date part of the required time is shown.
        SimpleDateFormat formatterShort = new SimpleDateFormat(AppConfiguration.PreferredDateOnlyFormat);
        String dateShort = formatterShort.format(cal.getTime());
        holder.requiredAt.setText(dateShort);

        // Two decimals in the default locale, so 3.5 units shows as 3.50.
        holder.totalUnits.setText(String.format("%.2f", document.totalUnits));

        // The subscriber setting is fetched for every row that is bound. When prices are hidden,
        // both the value and its label are blanked.
        if(AppSession.getInstance().getRefreshedCurrentSubscriber().HidePrices()) {
            holder.orderValueText =  (TextView)convertView.findViewById(R.id.orderValueLabel);

            holder.orderValueText.setText("");
            holder.orderValue.setText("");

        } else {
            holder.orderValue.setText(String.format("%.2f", Double.valueOf(document.orderValue)));
        }


        return convertView;
    }

    static class RowItemViewHolder {
        public TextView salesOrderNumber;
        public TextView accountName;
        public TextView contactName;
        public TextView createdAt;
        public TextView requiredAt;
        public TextView totalUnits;
        public TextView orderValue;

        public TextView documentType, documentRefNo;
        public CharSequence defaultDocumentType;

        public TextView orderValueText;
        public LinearLayout totalBg;
        public TextView totalUnitsLabel;
    }

    @Override
    public int getCount() {
        return orderList.size();
    }

    @Override
    public Object getItem(int position) {
        return orderList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Filter getFilter() {
        // One filter is created on first request and returned on every later call.
        if (filter == null) {
            filter = new orderListAdapterFilter();
        }
        return filter;
    }
    @Override
    public int getCountForHeader(int header) {
        return headerList.get(header).sectionCount;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        // Every headerCheck entry stays 0, so a new header view is inflated on each call and the
        // passed convertView is not reused.
        if(headerCheck.get(position) == 0) {


            convertView = inflater.inflate(R.layout.grid_head, null);
            TextView headerText = (TextView) convertView.findViewById(R.id.GridHeadLabel);
            headerText.setText(headerList.get(position).dateRange);
        }

        return convertView;
    }

    @Override
    public int getNumHeaders() {
        return headerList.size();
    }

    private class orderListAdapterFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // We implement here the filter logic
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();

            if (originalOrders == null) {
                // We need to copy the list of the orders if we want it to restore their original values
                originalOrders = new ArrayList<Document>(orderList);
            }

            if (constraint == null || constraint.toString().length() <= 0) {
                // No filter implemented we return all the list
                synchronized (this) {
                    results.values = originalOrders;
                    results.count = originalOrders.size();
                }
            }
            else {
                // We perform filtering operation
                List<Document> nOrderList = new ArrayList<Document>();
                ArrayList<Document> inputList = new ArrayList<Document>();
                // Filtering runs on a worker thread, so the snapshot is copied under a lock before
                // the loop reads it.
                synchronized (this) {
                    inputList.addAll(originalOrders);
                }
                for (Document d : inputList) {
                    // Documents without a reference number, shown as draft or pending in getView,
                    // never match a non-empty filter. For example, "so1" keeps "SO100" and "so12"
                    // but not "S-O1".
                    if (d.referenceNo != null) {

                        if (d.referenceNo.toLowerCase().contains(filterString)) {
                            nOrderList.add(d);
                        }
                    }
                }

                results.values = nOrderList;
                results.count = nOrderList.size();

            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Now we have to inform the adapter about the new list filtered, and count its date
            // sections again over it
            orderList = (ArrayList<Document>) results.values;
            // Any host other than OrderListActivity is cast to QuoteListActivity, so the adapter
            // must live in one of those two activities.
            if (currentActivity instanceof OrderListActivity)
                ((OrderListActivity) currentActivity).getAdapterList(orderList);
            else
                ((QuoteListActivity) currentActivity).getAdapterList(orderList);
            notifyDataSetChanged();
        }

    }

    /**
     * Swaps in nOrder at the index of the entry it equals under Document.equals, so its position
     * is kept. When nothing matches, the list and the grid are left untouched.
     */
    public void updateOrderIfRequired(Document nOrder) {
        if(orderList.contains(nOrder)){

            int position = orderList.indexOf(nOrder);
            orderList.remove(position);
            orderList.add(position, nOrder);

            // The redraw is posted to the UI thread, so this method may be called from another
            // thread.
            currentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    notifyDataSetChanged();

                }

            });


        }

    }


}
