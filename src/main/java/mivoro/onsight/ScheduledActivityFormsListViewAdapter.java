/*
 * Supplies list rows for the forms of one scheduled activity instance, each showing the form name
 * and a Completed or Incomplete status. The constructor reads the instance key from the host
 * activity's intent, so the adapter must be created with a ScheduledActivityFormsListActivity as
 * its context. getView reuses rows through a view holder and asks the repository for each row's
 * status on every bind. The name filter keeps a copy of the list from its first run and publishes
 * case-insensitive substring matches into scheduledActivityInstanceList, which getCount, getItem
 * and getItemId read.
 */
package mivoro.onsight;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.ScheduledActivityInstance;
import mivoro.onsight.models.SubscriberForm;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;

public class ScheduledActivityFormsListViewAdapter extends BaseAdapter implements Filterable {
    Context context;
    LayoutInflater inflater;
    /**
     * The list currently displayed; each filter pass replaces it.
     */
    public  List<SubscriberForm> scheduledActivityInstanceList = null;
    /**
     * Snapshot taken on the first filter run. Later runs match against it rather than the current
     * list, and an empty constraint restores it.
     */
    private List<SubscriberForm> originalForms;
    private Filter filter;
    ScheduledActivityInstance selectedInstance;

    public ScheduledActivityFormsListViewAdapter(Context context, List<SubscriberForm> scheduledActivityInstanceList) throws Exception {
        this.context = context;
        this.scheduledActivityInstanceList = scheduledActivityInstanceList;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The context must be the forms list activity, or this cast throws.
        Intent callingIntent = ((ScheduledActivityFormsListActivity) this.context).getIntent();
        String id = callingIntent.getStringExtra("scheduledActivityInstanceKey");
        selectedInstance = OnSightDbRepository.getInstance().getScheduledActivityInstanceByInstanceKey(id);
    }

    /**
     * Stored on each row view as its tag, so recycled rows skip the findViewById lookups.
     */
    static class RowDataViewHolder {
        public TextView name;
        public TextView status;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        RowDataViewHolder holder;

        if (rowView == null) {
            rowView = inflater.inflate(R.layout.scheduled_activity_forms_list_list_template, null);
            // configure view holder
            holder = new RowDataViewHolder();
            holder.name = (TextView) rowView.findViewById(R.id.formName);
            holder.status = (TextView  ) rowView.findViewById(R.id.status);
            rowView.setTag(holder);
        } else {
            // A recycled view already carries the holder set when it was inflated.
            holder = (RowDataViewHolder) convertView.getTag();
        }

        SubscriberForm form = scheduledActivityInstanceList.get(position);

        holder.name.setText(form.getName());
        // The status text comes from the current user's responses to the form for the selected
        // instance.
        holder.status.setText(!OnSightDbRepository.getInstance().getFormResponsesByUserScheduledActivityInstanceForms(AppSession.getInstance().getCurrentUser(), selectedInstance, form.objectId + "|").isEmpty() ? context.getText(R.string.Completed) : context.getText(R.string.Incomplete));


        // Turns a value such as date"T"time into date and time separated by a space before parsing
        // with PreferredDateFormat; parse failures are only printed.
        String createdTime = form.createdAt.replaceFirst("T", " ");
        SimpleDateFormat sdf = new SimpleDateFormat(AppConfiguration.PreferredDateFormat);

        Calendar rowDate = Calendar.getInstance();
        try {
            rowDate.setTime(sdf.parse(createdTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return rowView;
    }

    @Override
    public int getCount() {
        return scheduledActivityInstanceList.size();
    }

    @Override
    public Object getItem(int position) {
        return scheduledActivityInstanceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The form's own id serves as the row id.
        return scheduledActivityInstanceList.get(position).id;
    }
    @Override
    public Filter getFilter() {
        // Created once and reused, so every filter call shares the same originalForms snapshot.
        if(filter == null) {
            filter  = new formNameFilter();
        }
        return filter;
    }

    private class formNameFilter extends Filter {

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {

            // The constraint is lowercased once and each name is lowercased before matching. For
            // example, "site" matches a form named "Site Inspection".
            String filterSequence = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();

            // Taken before any result replaces the displayed list, so it holds the full list
            // passed to the constructor.
            if (originalForms == null) {
                originalForms = new ArrayList<SubscriberForm>(scheduledActivityInstanceList);
            }

            if (filterSequence != null && filterSequence.toString().length() > 0) {
                List<SubscriberForm> filteredForms = new ArrayList<SubscriberForm>();

                ArrayList<SubscriberForm> temporalForms = new ArrayList<SubscriberForm>();
                // performFiltering runs on a worker thread, so the snapshot is copied under a lock
                // before it is scanned.
                synchronized (this) {
                    temporalForms.addAll(originalForms);
                }

                int count = temporalForms.size();

                for (int i = 0; i < count; i++) {
                    SubscriberForm form = temporalForms.get(i);

                    if (form.name.toLowerCase().contains(filterSequence)) {
                        filteredForms.add(form);
                    }
                }

                result.count = filteredForms.size();
                result.values = filteredForms;

            } else {
                // An empty constraint publishes the snapshot object itself, bringing back every
                // form.
                synchronized (this) {
                    result.values = originalForms;
                    result.count = originalForms.size();
                }
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; both branches produce an ArrayList, so the cast holds before
            // the list is swapped and the view refreshed.
            scheduledActivityInstanceList = (ArrayList<SubscriberForm>) results.values;
            notifyDataSetChanged();
        }
    }
}
