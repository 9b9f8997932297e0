/*
 * Builds one day's column in ActivityLandingActivity: an underlined header with the date, then one
 * ActivityFragment for each scheduled instance, each placed in its own LinearLayout. setData must
 * be called before the view is created, because onCreateView reads day and instances. This
 * building happens only when there is no saved state. If the day is the current date, the fragment
 * also stores itself in the activity's today field.
 */
package mivoro.onsight;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import mivoro.onsight.models.ScheduledActivityInstance;

//This is a fragment class for visualizing a set of ActivityFragments in the ActivityLandingActivity for each day.
public class ActivityDayFragment extends Fragment
{
    /**
     * Expected in yyyy-MM-dd form; it is parsed with that pattern and compared against today's
     * date formatted the same way.
     */
    public String day = "";
    /**
     * Must be non-null when onCreateView builds the column, since it is iterated without a check.
     */
    public List<ScheduledActivityInstance> instances;
    public View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.activity_day_fragment, container, false);
        // I control adding the fragment, so only do it the first time.
        if (savedInstanceState == null)
        {
            DateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Four or more M letters give the full month name rather than a number.
            SimpleDateFormat monthNameFormat = new SimpleDateFormat("MMMMMMMMM");
            boolean isToday = (fullDateFormat.format(new Date()).equals(this.day));
            SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat("dd");
            String dayOfMonth = "";
            String monthName = "";

            try
            {
                // If day does not parse, the stack trace is printed and the header keeps empty day
                // and month strings.
                Date d = fullDateFormat.parse(this.day);
                dayOfMonth = dayOfMonthFormat.format(d);
                monthName = monthNameFormat.format(d);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            TextView title = new TextView(this.getActivity().getApplicationContext());

            // The host activity is cast to ActivityLandingActivity, so this fragment works only
            // inside that activity.
            if(isToday)
            {
                ((ActivityLandingActivity)this.getActivity()).today = this;
            }
            // -2 is LayoutParams.WRAP_CONTENT, used here for both width and height.
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-2, -2);
            titleParams.setMargins(28, 0, 0, 0);
            title.setLayoutParams(titleParams);
            title.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
            title.setPadding(15,0,0,0);
            // The header reads day of month then month name, prefixed with "Today " for the
            // current date.
            title.setText((isToday ? "Today " : "")+dayOfMonth+" "+monthName);
            title.setTextColor(getResources().getColor(R.color.Black));
            ((LinearLayout) this.view.findViewById(R.id.androidDayFragmentLayout)).addView(title);

            for (ScheduledActivityInstance scheduledActivityInstance : this.instances)
            {
                FragmentTransaction ft = this.getFragmentManager().beginTransaction();
                LinearLayout layout = new LinearLayout(this.getActivity().getApplicationContext());
                layout.setMinimumWidth(250);
                layout.setOrientation(LinearLayout.VERTICAL);
                // The instance's temporary id becomes the container's view id so the transaction
                // can target it; instanceKey is used as the fragment tag.
                layout.setId(scheduledActivityInstance.getTemporaryId());
                ActivityFragment activityFragment = new ActivityFragment();
                activityFragment.setName(scheduledActivityInstance.name);
                // Instances without a subscriber account get an empty customer name.
                activityFragment.setCustomerName(scheduledActivityInstance.hasSubscriberAccount() ? scheduledActivityInstance.getSubscriberAccount().getName() : "");
                activityFragment.setDueTime(scheduledActivityInstance.startTime+"-"+scheduledActivityInstance.endTime);
                activityFragment.setScheduledActivityInstance(scheduledActivityInstance);
                ft.add(layout.getId(), activityFragment, scheduledActivityInstance.instanceKey);
                // The commit is scheduled rather than run at once, so the container added next is
                // already in the layout when the fragment is attached to it.
                ft.commit();
                ((LinearLayout) view.findViewById(R.id.androidDayFragmentLayout)).addView(layout);
                Log.d("ActivityDayFragmentConstruction", String.format("ActivityFragment added with key %s for customer %s", scheduledActivityInstance.instanceKey, (scheduledActivityInstance.hasSubscriberAccount() ? scheduledActivityInstance.getSubscriberAccount().getName() : "")));
            }
        }
        return (view);
    }


    // Sets the data source for the day, and the list of related scheduled activities.
    public void setData(String day, List<ScheduledActivityInstance> instances)
    {
        // Only references are stored; the list is not copied.
        this.day = day;
        this.instances=instances;
    }
}
