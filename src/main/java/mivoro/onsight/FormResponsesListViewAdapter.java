/*
 * Binds form responses to list rows, each with a name, customer, creation time, status icon and a
 * status button. An objectId of 0 marks a response that has not been submitted. Such a row shows
 * the failed icon and an enabled Submit button that hands the response to
 * FormsListFragment.resubmitFormResponse. A submitted row shows the uploaded icon and a disabled
 * Submitted button. The name filter swaps the displayed list for matches taken from a snapshot,
 * and updateFormResponseIfRequired replaces one response in place on the UI thread.
 */
package mivoro.onsight;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mivoro.onsight.models.SubscriberFormResponse;

public class FormResponsesListViewAdapter extends BaseAdapter implements Filterable {

    LayoutInflater inflater;
    /**
     * The list the rows are drawn from; filtering replaces it, so after a filter it may no longer
     * be the list given to the constructor.
     */
    public List<SubscriberFormResponse> formResponsesList;
    /**
     * Copied from formResponsesList the first time a filter runs, and searched by every later
     * filter, so a narrow filter result never shrinks the set the next search sees.
     */
    private List<SubscriberFormResponse> originalFormResponses;
    private Filter filter;
    private Context context;
    private FormsListFragment formListFragment;

    public FormResponsesListViewAdapter(FormsListFragment formListFragment, Context context, List<SubscriberFormResponse> formResponses){
        this.formListFragment = formListFragment;
        this.context = context;
        this.formResponsesList = formResponses;
        this.inflater = (LayoutInflater)(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    /**
     * Cached on each row's tag so recycled rows skip the findViewById lookups.
     */
    static class RowDataViewHolder{
        public TextView name;
        public TextView customerName;
        public TextView formCreatedAt;
        public Button formStatus;
        public ImageView formStatusImage;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        View vi = view;

        if(vi==null) {
            vi = inflater.inflate(R.layout.form_responses_list_list_template, null);

            RowDataViewHolder viewHolder = new RowDataViewHolder();

            viewHolder.name = (TextView)vi.findViewById(R.id.formName);
            viewHolder.customerName= (TextView)vi.findViewById(R.id.formResponseCustomerName);
            viewHolder.formCreatedAt= (TextView)vi.findViewById(R.id.formCreatedAt);
            viewHolder.formStatus= (Button)vi.findViewById(R.id.formStatusButton);
            viewHolder.formStatusImage= (ImageView)vi.findViewById(R.id.formStatusImage);

            vi.setTag(viewHolder);
        }

        RowDataViewHolder holder = (RowDataViewHolder)vi.getTag();

        SubscriberFormResponse formResponse = formResponsesList.get(position);
        holder.name.setText(formResponse.getSubscriberForm().getName());

        // A response with accountId 0 shows "n/a" and never looks up an account.
        holder.customerName.setText((formResponse.accountId==0) ? "n/a" : formResponse.getSubscriberAccount().getName());

        // The flag passed is true only for submitted responses, those with a nonzero objectId.
        holder.formCreatedAt.setText(Utility.FormatDateTimeLocal(formResponse.createdAt, (formResponse.objectId==0) ? false : true));

        holder.formStatusImage.setImageResource((formResponse.objectId==0) ? R.drawable.failed : R.drawable.uploaded);

        holder.formStatus.setText((formResponse.objectId==0) ? context.getText(R.string.Submit) : context.getText(R.string.Submitted));
        // The tag carries this row's response, and the listener reads it back from the button, so
        // a recycled button acts on its current item.
        holder.formStatus.setTag(formResponse);

        // Both branches are needed because a recycled button keeps the enabled state from the
        // response it showed before.
        if(formResponse.objectId != 0) {
            holder.formStatus.setEnabled(false);
        } else {
            holder.formStatus.setEnabled(true);
        }

        holder.formStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SubscriberFormResponse formResponse = (SubscriberFormResponse)((Button)view).getTag();
                formListFragment.resubmitFormResponse(formResponse);
            }
        });

        return vi;
    }

    @Override
    public int getCount() {
        return formResponsesList.size();
    }

    @Override
    public Object getItem(int position) {
        return formResponsesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The response's own id is the item id, not its position.
        return formResponsesList.get(position).id;
    }

    @Override
    public Filter getFilter() {
        // Created on first use and reused, so the snapshot it shares with the adapter persists
        // across searches.
        if (filter == null)
            filter = new formNameFilter();
        return filter;
    }

    private class formNameFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Both the constraint and the form names are lowercased, so "tax" matches a form named
            // "Sales Tax Form".
            constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();

            if (originalFormResponses == null) originalFormResponses = new ArrayList<SubscriberFormResponse>(formResponsesList);

            // An empty constraint restores the full snapshot instead of an empty result.
            if(constraint!=null&&constraint.toString().length()>0){
                ArrayList<SubscriberFormResponse> filteredItems = new ArrayList<SubscriberFormResponse>();
                ArrayList<SubscriberFormResponse> originalItems = new ArrayList<SubscriberFormResponse>();

                // performFiltering runs on a worker thread, so the snapshot is copied under a lock
                // before it is scanned.
                synchronized (this){
                    originalItems.addAll(originalFormResponses);
                }

                int count = originalItems.size();

                for(int i = 0; i < count; i++){
                    SubscriberFormResponse dataNames = originalItems.get(i);
                    if(dataNames.getSubscriberForm().name.toLowerCase().contains(constraint)){
                        filteredItems.add(dataNames);
                    }
                }

                result.count = filteredItems.size();
                result.values = filteredItems;
            }else{
                synchronized(this){
                    result.values = originalFormResponses;
                    result.count = originalFormResponses.size();
                }
            }

            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // This runs on the UI thread, where the list swap and refresh are made visible to the
            // list view.
            formResponsesList = (ArrayList<SubscriberFormResponse>)results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces a matching response at the same index so the row keeps its place. Matching uses
     * SubscriberFormResponse's equals, and nothing happens if no response matches. The replacement
     * and refresh are posted to the UI thread, so callers may be on other threads. The context must
     * be an Activity.
     */
    public void updateFormResponseIfRequired(final SubscriberFormResponse updatedFormResponse) {
        ((Activity)this.context).runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (formResponsesList.contains(updatedFormResponse)) {
                    int indx = formResponsesList.indexOf(updatedFormResponse);
                    formResponsesList.remove(indx);
                    formResponsesList.add(indx, updatedFormResponse);
                    FormResponsesListViewAdapter.this.notifyDataSetChanged();
                }
            }
        });
    }
}
