/*
 * Shows order Documents as rows with account name, reformatted creation date and formatted total.
 * getView reuses recycled rows through a holder kept in the view tag, and updateOrderIfRequired
 * swaps one entry of the caller's list in place and redraws on the UI thread.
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

public class RecentOrderListAdapter extends BaseAdapter{
	private Activity currentActivity;
    LayoutInflater inflater;
	public List<Document> orderList;
	public RecentOrderListAdapter(Activity act,List<Document>  orderList) {
        currentActivity = act;
        this.orderList = orderList;
       
        inflater = (LayoutInflater) currentActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
	}
	/**
	 * Holds the three row TextViews; it is set as the tag when a row is inflated and read back
	 * when a recycled row is reused.
	 */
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
	   Document order=orderList.get(position);
	   holder.accountName .setText(order.accountName);
	   // Only the first "T" becomes a space, so the timestamp can be parsed with
	   // PreferredDateFormat.
	   String createdAt=order.createdAt.replaceFirst("T", " ");
	   SimpleDateFormat format=new SimpleDateFormat(AppConfiguration.PreferredDateFormat);
       Calendar cal = Calendar.getInstance();
       // On a parse failure the exception is only printed and cal keeps the current time from
       // Calendar.getInstance, so the row shows today's date.
       try {
		cal.setTime(format.parse(createdAt));
		} catch (ParseException e) {
		 e.printStackTrace();
		}
       SimpleDateFormat dateformat=new SimpleDateFormat(AppConfiguration.PreferredMonthDayYearFormat);
       String formattedDate=dateformat.format(cal.getTime());
       holder.createdAt.setText(formattedDate);
       // The total passes through its Double string form, e.g. 12.5 gives "12.5", before
       // formatPrice makes the display text.
       String price = Double.valueOf(order.total).toString();
       price=AppSession.formatPrice(price);
       holder.orderValue.setText(price);
	   return convertView;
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
	/**
	 * contains and indexOf use equals, so the given object replaces the first equal entry at the
	 * same index and the row keeps its place. The redraw goes through runOnUiThread, so this can
	 * be called off the UI thread. When no equal entry exists, nothing changes.
	 */
	public void updateOrderIfRequired(Document order)
	{
		if(orderList.contains(order))
		{
			int index =orderList.indexOf(order);
		   orderList.remove(index);
		   orderList.add(index, order);
		   currentActivity.runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}
	}
}
