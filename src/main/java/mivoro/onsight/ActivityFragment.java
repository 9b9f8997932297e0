/*
 * Shows one scheduled activity instance as a clickable card and lets the user open its forms and
 * mark the whole activity complete. onCreateView fills in the card's texts and sets its background
 * for the completed, pending or overdue state. It also applies the activity's completion rule,
 * which may gray the card out and remove its click handler. The first click appends a list built
 * by showFormOptions: one row per subscriber form, tagged with the form id, then a
 * complete-activity button. updateFragment later finds those rows by tag to mark a finished form,
 * while canContinueActivity re-checks the time rule on each click and completing the activity
 * saves and publishes it, or queues it for sync, on a background thread. The setters must run
 * before onCreateView, which reads the instance without a null check.
 */
package mivoro.onsight;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.ScheduledActivityInstance;
import mivoro.onsight.models.SubscriberForm;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.DeviceConnectivityHelper;
import mivoro.onsight.services.WebApiSynchronizationService;
import mivoro.onsight.services.XAppTrackLogger;

import org.joda.time.DateTime;

public class ActivityFragment extends Fragment{
    /**
     * Root of the inflated layout, assigned in onCreateView. updateFragment casts it to
     * LinearLayout and reads the appended form list from it, so the layout's root must be a
     * LinearLayout.
     */
    public View view;
    TextView nameView;
    TextView customerNameView;
    TextView dueTimeView;
    /**
     * Display texts supplied through the setters before the view is created. activityDueTime is
     * also what the due-time line shows whenever the instance is not complete.
     */
    public String activityName = "";
    public String activityCustomerName = "";
    public String activityDueTime = "";

    /**
     * Instance shown by this card. updateFragment, showFormOptions and the completion thread each
     * replace it with the copy reloaded from, or returned by, the repository.
     */
    public ScheduledActivityInstance scheduledActivityInstance;

    /**
     * Tags of the form rows built by showFormOptions, one per subscriber form in list order, each
     * the form's objectId narrowed to int. It stays empty until the card is first clicked, so
     * updateFragment does nothing before then.
     */
    public List<Integer> relativeForms = new ArrayList<Integer>();

    /**
     * Pairs a form id with a completed flag.
     */
    public class ActivityPlaceHolder {
        public long FormId;
        public boolean Completed;

        public ActivityPlaceHolder(long formId, boolean completed) {
            FormId = formId;
            Completed = completed;
        }
    }

    /**
     * Marks the row whose tag equals id as done: its option area is replaced with a Complete label
     * and the instance is reloaded from the repository. The complete-activity button is then
     * enabled only if the instance is not complete and the current user passes
     * hasCompletedSpecifiedFormsForActivityInstance for the reloaded forms. Rows whose tag differs
     * from id are looked up but left unchanged.
     */
    public void updateFragment(long id) throws Exception {

        for(int relativeForm : relativeForms){

            // findViewWithTag gets relativeForm boxed to an Integer, which matches the Integer
            // stored by setTag in showFormOptions.
            RelativeLayout relativeLayout = (RelativeLayout)view.findViewWithTag(relativeForm);
            int tempTag =  (int) relativeLayout.getTag();

            // The int tag widens to long for the comparison with id.
            if(tempTag == id) {
                // Child 1 of a row is the right-aligned option area, added after the name area in
                // showFormOptions. Clearing it drops the button that launched the form.
                LinearLayout linearLayout = (LinearLayout) relativeLayout.getChildAt(1);
                linearLayout.removeAllViews();

                TextView text = new TextView(getActivity().getApplicationContext());
                // WRAP_CONTENT is -2, and passing it through a float and back to int leaves it at
                // -2.
                float wrapContentValue = LinearLayout.LayoutParams.WRAP_CONTENT;
                text.setLayoutParams(new LinearLayout.LayoutParams((int) wrapContentValue, (int) wrapContentValue));
                text.setText(getString(R.string.Complete));
                text.setTextColor(getResources().getColor(R.color.black));
                linearLayout.addView(text);

                // need to refresh what's there.
                scheduledActivityInstance = OnSightDbRepository.getInstance().getScheduledActivityInstanceByInstanceKey(scheduledActivityInstance.instanceKey);
                // The forms given to the completion check come from the freshly reloaded instance,
                // not from the copy held since the list was built.
                List<SubscriberForm> forms = scheduledActivityInstance.getSubscriberForms();

                LinearLayout mainLinearLayout = (LinearLayout)view;
                // Child 1 of the root is expected to be the list appended by showFormOptions. Its
                // last child is the complete-activity button, so index count - 1 picks that
                // button.
                LinearLayout internalLinearLayout = (LinearLayout)mainLinearLayout.getChildAt(1);
                int count = internalLinearLayout.getChildCount(); 
                LinearLayout internalLinearLayout2 = (LinearLayout)mainLinearLayout.getChildAt(1);
                Button completeButton = (Button)internalLinearLayout2.getChildAt(count - 1);

                // A completed instance keeps a disabled Completed button. Otherwise the button is
                // enabled only when the current user's form check passes.
                if(scheduledActivityInstance.complete) {
                    completeButton.setText(getString(R.string.Completed));
                    completeButton.setEnabled(false);
                } else {
                    completeButton.setText(getString(R.string.completeActivity));
                    if(AppSession.getInstance().getCurrentUser().hasCompletedSpecifiedFormsForActivityInstance(forms, scheduledActivityInstance)) {
                        completeButton.setEnabled(true);
                    } else {
                        completeButton.setEnabled(false);
                    }
                }
            }

        }

    }

    /**
     * Card's main layout, found in onCreateView. The completion thread recolours it and reads its
     * due-time view, so it must have been set by an onCreateView call without saved state.
     */
    public LinearLayout layout;
    /**
     * Builds the expandable part of the card and appends it to view, which must be a LinearLayout.
     * The part is a vertical list with a 7dp margin holding one 30dp-high row per subscriber form,
     * then a centered complete-activity button. Each row shows Complete when the current user
     * already has responses for that form; otherwise it shows a button that opens FormActivity for
     * the form.
     */
    public void showFormOptions(View view) throws Exception {

        Resources resources = getResources();
        final LinearLayout linearLayout = new LinearLayout(getActivity().getApplicationContext());
        float wrapContentValue = LinearLayout.LayoutParams.WRAP_CONTENT;
        float matchParentValue = LinearLayout.LayoutParams.MATCH_PARENT;
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams((int) matchParentValue, (int)wrapContentValue);
        // applyDimension scales dp by screen density, so on a density-2.0 screen the 7dp margin
        // becomes 14 pixels.
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, resources.getDisplayMetrics());
        linearLayoutParams.setMargins(margin,margin,margin,margin);
        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // Rows are added in the order getSubscriberForms returns, and every call pushes one tag
        // per form onto relativeForms.
        for(final SubscriberForm form : scheduledActivityInstance.getSubscriberForms()){
            final RelativeLayout relativeLayout = new RelativeLayout(getActivity().getApplicationContext());
            Utility.generateViewId();
            // The tag is the form's objectId narrowed to int, and updateFragment finds this row by
            // the same value.
            relativeLayout.setTag((int) form.objectId);
            relativeForms.add((int) form.objectId);
            relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams((int)matchParentValue, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics())));

            LinearLayout nameLinearLayout = new LinearLayout(getActivity().getApplicationContext());
            RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams((int) wrapContentValue, (int)wrapContentValue);
            // -1 is RelativeLayout.TRUE. It pins the name area to the row's left edge, and below,
            // the option area to the right edge.
            nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,-1);
            nameLinearLayout.setLayoutParams(nameParams);

            LinearLayout optionLinearLayout = new LinearLayout(getActivity().getApplicationContext());
            RelativeLayout.LayoutParams optionParams = new RelativeLayout.LayoutParams((int) wrapContentValue, (int)wrapContentValue);
            optionParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,-1);
            optionLinearLayout.setLayoutParams(optionParams);

            TextView name = new TextView(getActivity().getApplicationContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)wrapContentValue, (int)wrapContentValue);
            name.setLayoutParams(layoutParams);
            name.setText(form.name);
            name.setTextColor(getResources().getColor(R.color.black));

            // check if form has already been completed.
            if(!(OnSightDbRepository.getInstance().getFormResponsesByUserScheduledActivityInstanceForms(AppSession.getInstance().getCurrentUser(), scheduledActivityInstance, form.objectId+"|").isEmpty())) {
                TextView text = new TextView(getActivity().getApplicationContext());
                LinearLayout.LayoutParams textViewparams = new LinearLayout.LayoutParams((int) wrapContentValue, (int)wrapContentValue);
                text.setLayoutParams(textViewparams);
                text.setText(getString(R.string.Complete));
                text.setTextColor(getResources().getColor(R.color.black));
                optionLinearLayout.addView(text);
            } else {
                // add button
                Button button = new Button(getActivity().getApplicationContext());

                button.setBackgroundResource(R.drawable.button_style);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                button.setText(getString(R.string.Complete));
                button.setPadding(0,0,0,0);
                optionLinearLayout.addView(button);


                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(canContinueActivity()) {
                            // The form is started from the host activity with request code
                            // ActivityListActivity.FormInitiated, so the result goes to that
                            // activity's onActivityResult. The extras carry mode 1, the form id,
                            // the instance key, and the subscriber account's uniqueId, or an empty
                            // account id when there is none.
                            Intent myIntent = new Intent(getActivity().getApplicationContext(), FormActivity.class);
                            myIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            myIntent.putExtra("mode", 1);
                            myIntent.putExtra("formId", form.objectId);
                            myIntent.putExtra("scheduledActivityInstanceKey", scheduledActivityInstance.instanceKey);
                            if(scheduledActivityInstance.hasSubscriberAccount()) {
                                myIntent.putExtra("accountId", scheduledActivityInstance.getSubscriberAccount().uniqueId);
                                getActivity().startActivityForResult(myIntent, ActivityListActivity.FormInitiated);
                            } else {
                                myIntent.putExtra("accountId", "");
                                getActivity().startActivityForResult(myIntent, ActivityListActivity.FormInitiated);
                            }

                        }
                    }
                });
            }
            nameLinearLayout.addView(name);

            relativeLayout.addView(nameLinearLayout);

            relativeLayout.addView(optionLinearLayout);

            // add to fragment
            linearLayout.addView(relativeLayout);

        }

        // The complete-activity button is 100 by 50 dp, centered, and the last child of the list;
        // updateFragment relies on that position to find it.
        final Button completeButton = new Button(getActivity().getApplicationContext());
        LinearLayout.LayoutParams completeButtonParams = new LinearLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        completeButtonParams.gravity = Gravity.CENTER;
        completeButton.setLayoutParams(completeButtonParams);

        completeButton.setBackgroundResource(R.drawable.button_style);
        completeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        // An instance already marked complete gets a disabled Completed button without a
        // repository call. Otherwise the instance is reloaded first so the enable check sees
        // stored data.
        if(scheduledActivityInstance.complete) {
            completeButton.setText(getString(R.string.Completed));
            completeButton.setEnabled(false);
        } else {
            // need to refresh what's there.
            scheduledActivityInstance = OnSightDbRepository.getInstance().getScheduledActivityInstanceByInstanceKey(scheduledActivityInstance.instanceKey);
            List<SubscriberForm> forms = scheduledActivityInstance.getSubscriberForms();

            completeButton.setText(getString(R.string.completeActivity));
            if(AppSession.getInstance().getCurrentUser().hasCompletedSpecifiedFormsForActivityInstance(forms, scheduledActivityInstance)) {
                completeButton.setEnabled(true);
            } else {
                completeButton.setEnabled(false);
            }
        }


        linearLayout.addView(completeButton);

        // Each click re-checks the completion rule, then saves and publishes on a new thread so
        // repository and network calls stay off the UI thread. Every view change goes back through
        // runOnUiThread.
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(canContinueActivity()) {

                    boolean performingGpsTest = scheduledActivityInstance.getScheduledActivity().forceGpsTracking;

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // show a progress dialog while completing
                            final ActivityLandingActivity activityLandingActivity = (ActivityLandingActivity) getActivity();
                            // change the text
                            activityLandingActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activityLandingActivity.progressDialog.setMessage(activityLandingActivity.getString(R.string.completeActivityMessage));
                                    activityLandingActivity.progressDialog.setIndeterminate(true);
                                    activityLandingActivity.progressDialog.show();
                                }
                            });

                            // complete the activity
                            if (AppSession.getInstance().subscriberId != AppConfiguration.DemoSubscriberId) {

                                boolean isCompleted = true;

                                // The flag is set in memory before the save below, so it is stored
                                // together with the timestamps.
                                scheduledActivityInstance.complete = isCompleted;
                                // need to update with all the date stuff

                                SimpleDateFormat df = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);
                                Date date = new Date();
                                String now = df.format(date);

                                // An instance that was never started gets the completion time as
                                // its start time too, making startedAt equal completedAt. An
                                // existing start time is kept.
                                scheduledActivityInstance.startedAt = (scheduledActivityInstance.startedAt == null || scheduledActivityInstance.startedAt.equals("")) ? now : scheduledActivityInstance.startedAt;
                                scheduledActivityInstance.completedAt = now;
                                XAppTrackLogger logger = XAppTrackLogger.getInstance();

                                // The completion location is whatever coordinate string the logger
                                // currently returns.
                                String loc = logger.getGpsCoordinates();
                                scheduledActivityInstance.completedLocation = loc;
                                scheduledActivityInstance.modifiedAt = now;
                                // The instance returned by the save is kept, because its id is
                                // what gets published below.
                                scheduledActivityInstance = OnSightDbRepository.getInstance().saveOrUpdateScheduledActivityInstance(scheduledActivityInstance);

                                // send to web api
                                boolean successfullyPublished = false;
                                // Publishing is tried only when there is a connection. Offline,
                                // successfullyPublished stays false and the upload is queued
                                // instead.
                                if (DeviceConnectivityHelper.getInstance().isInternetOn()) {

                                    activityLandingActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activityLandingActivity.progressDialog.setMessage(activityLandingActivity.getString(R.string.completeActivityMessage));
                                        }
                                    });

                                    if (WebApiSynchronizationService.getInstance().publishScheduledActivityInstance(scheduledActivityInstance.id, true).isSuccess()) {
                                        successfullyPublished = true;
                                    } else {
                                        successfullyPublished = false;
                                    }

                                }

                                // An offline device and a failed publish both lead here, creating
                                // one upload sync queue item for the saved instance.
                                if (!successfullyPublished) {
                                    // make use a sync queue item to clear this up.
                                    scheduledActivityInstance.createUploadSyncQueueItem();
                                }
                            }

                            // Runs on both paths, demo included: it dismisses the dialog, locks
                            // the button as Completed and switches the card to the completed
                            // background. It uses layout, which is set only when onCreateView ran
                            // without saved state.
                            activityLandingActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activityLandingActivity.progressDialog.dismiss();
                                    completeButton.setEnabled(false);
                                    completeButton.setText(getString(R.string.Completed));
                                    layout.setBackgroundResource(R.drawable.activity_completed_block);
                                    dueTimeView = (TextView) layout.findViewById(R.id.activityDueTime);

                                    if(scheduledActivityInstance.complete) {
                                        // Joda-Time parses the completion time, which is
                                        // reformatted as yyyy-MM-dd HH:mm:ss before filling the
                                        // CompletedDate string.
                                        dueTimeView.setText(String.format(getString(R.string.CompletedDate), new DateTime(scheduledActivityInstance.completedAt).toString("yyyy-MM-dd HH:mm:ss")));
                                    } else {
                                        dueTimeView.setText(activityDueTime);
                                    }


                                }
                            });

                        }
                    });

                    thread.start();
                }

            }
        });

        // The list is appended after the card content, at the position where updateFragment
        // expects it, child index 1 of the root.
        LinearLayout temp = (LinearLayout)view;
        temp.addView(linearLayout);

    }

    /**
     * Inflates the card and fills it in from the setter values and the instance, but only when
     * there is no saved state. With saved state the inflated view comes back blank and without a
     * click handler. The state flags are computed once from the current clock, and only the
     * completion step changes the card's look afterwards.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Boolean isOverdue = false;
        Boolean isPending = false;
        Boolean withinTimeFrame = false;

        view = inflater.inflate(R.layout.activity_fragment, container, false);

        if(savedInstanceState == null) {
            layout = (LinearLayout) view.findViewById(R.id.activity_fragment_main);

            // The root view's id comes from the instance's temporary id.
            view.setId(scheduledActivityInstance.getTemporaryId());
            // The first click opens the form list and then clears the handler, even when
            // showFormOptions threw, so the list is appended at most once per view.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        showFormOptions(view);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    view.setOnClickListener(null);

                }
            });

            SimpleDateFormat df;
            Date date = new Date();

            // Pending means started but not complete.
            isPending = (scheduledActivityInstance.startedAt != null && !scheduledActivityInstance.startedAt.isEmpty() && !scheduledActivityInstance.complete);

            try {
                // Start and end instants join dueDate with startTime and endTime. For example,
                // with a 09:00:00 start and a 17:00:00 end, a view created at 17:00:01 is overdue
                // and outside the time frame, while one at 12:00:00 is inside it. If either string
                // fails to parse, both flags stay false.
                df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String endDateString = scheduledActivityInstance.dueDate + " "  + scheduledActivityInstance.endTime;
                String startDateString = scheduledActivityInstance.dueDate + " "  + scheduledActivityInstance.startTime;

                Date endDate = df.parse(endDateString);
                Date startDate = df.parse(startDateString);

                isOverdue = date.after(endDate);
                withinTimeFrame = (date.after(startDate) && date.before(endDate));

            } catch (ParseException e) {
                e.printStackTrace();
            }

            nameView = ((TextView)view.findViewById(R.id.activityName));
            nameView.setText(activityName);

            customerNameView = ((TextView)view.findViewById(R.id.activityCustomerName));
            customerNameView.setText(activityCustomerName);

            dueTimeView = ((TextView)view.findViewById(R.id.activityDueTime));

            if(scheduledActivityInstance.complete) {

                // A completed card shows its completion time in place of the due time.
                dueTimeView.setText(String.format(getString(R.string.CompletedDate), new DateTime(scheduledActivityInstance.completedAt).toString("yyyy-MM-dd HH:mm:ss")));

            } else {
                dueTimeView.setText(activityDueTime);
            }

            // completionRules selects the rule. Every branch colours the background the same way:
            // completed beats pending, pending beats overdue, and otherwise the layout keeps its
            // own background. Values other than 1, 2 and 3 only colour the card.
            int completionOption = scheduledActivityInstance.getScheduledActivity().completionRules;

            switch(completionOption) {
                default:
                    if(scheduledActivityInstance.complete) {
                        layout.setBackgroundResource(R.drawable.activity_completed_block);
                    } else if (isPending) {
                        layout.setBackgroundResource(R.drawable.activity_pending_block);
                    } else if (isOverdue) {
                        layout.setBackgroundResource(R.drawable.activity_overdue_block);
                    }
                    break;
                // Rule 1 disables the card outside the strict start-to-end window, including when
                // the times could not be parsed.
                case 1:
                    if(scheduledActivityInstance.complete) {
                        layout.setBackgroundResource(R.drawable.activity_completed_block);
                    } else if (isPending) {
                        layout.setBackgroundResource(R.drawable.activity_pending_block);
                    } else if (isOverdue) {
                        layout.setBackgroundResource(R.drawable.activity_overdue_block);
                    }

                    if(!withinTimeFrame) {
                        setDisabled();
                    }
                    break;
                // Rule 2 disables the card once the end time has passed.
                case 2:
                    if(scheduledActivityInstance.complete) {
                        layout.setBackgroundResource(R.drawable.activity_completed_block);
                    } else if (isPending) {
                        layout.setBackgroundResource(R.drawable.activity_pending_block);
                    } else if (isOverdue) {
                        layout.setBackgroundResource(R.drawable.activity_overdue_block);
                    }

                    if(isOverdue) {
                        setDisabled();
                    }
                    break;
                // Rule 3 disables the card until the end time has passed, and also when the times
                // could not be parsed.
                case 3:
                    if(scheduledActivityInstance.complete) {
                        layout.setBackgroundResource(R.drawable.activity_completed_block);
                    } else if (isPending) {
                        layout.setBackgroundResource(R.drawable.activity_pending_block);
                    } else if (isOverdue) {
                        layout.setBackgroundResource(R.drawable.activity_overdue_block);
                    }

                    if(!isOverdue) {
                        setDisabled();
                    }
                    break;
            }

        }

        return view;
    }

    /**
     * Grays the three text lines and removes the click handler, so the form list can no longer be
     * opened. It needs nameView, customerNameView and dueTimeView already assigned by
     * onCreateView.
     */
    public void setDisabled() {
        nameView.setTextColor(getResources().getColor(R.color.gray));
        customerNameView.setTextColor(getResources().getColor(R.color.gray));
        dueTimeView.setTextColor(getResources().getColor(R.color.gray));
        view.setOnClickListener(null);
    }

    /**
     * These setters must be called before the fragment's view is created, since onCreateView reads
     * the values and the instance only once.
     */
    public void setName(String name) { this.activityName = name; }
    public void setCustomerName(String name) { this.activityCustomerName = name; }
    public void setDueTime(String name) { this.activityDueTime = name; }
    public void setScheduledActivityInstance(ScheduledActivityInstance x) { this.scheduledActivityInstance = x; }

    /**
     * Applies the instance's completion rule at click time against the current clock and shows a
     * toast explaining any refusal. Rule 1 needs now strictly between start and end, rule 2 needs
     * it after start, and rule 3 needs it strictly after end; any other value allows the action.
     * If the date strings cannot be parsed, every flag stays false, so rules 1 to 3 refuse while
     * other values still allow. For example, with start 09:00:00 and end 17:00:00, a click at
     * 12:00:00 passes rules 1 and 2 but is refused by rule 3.
     */
    public boolean canContinueActivity() {

        Boolean isOverdue = false;
        Boolean withinTimeFrame = false;
        Boolean afterStartTime = false;

        SimpleDateFormat df;
        Date date = new Date();

        Boolean isPending = (scheduledActivityInstance.startedAt != null && !scheduledActivityInstance.startedAt.isEmpty() && !scheduledActivityInstance.complete);

        try {
            df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String startDateString = scheduledActivityInstance.dueDate + " "  + scheduledActivityInstance.startTime;
            String endDateString = scheduledActivityInstance.dueDate + " "  + scheduledActivityInstance.endTime;

            Date endDate = df.parse(endDateString);
            Date startDate = df.parse(startDateString);

            isOverdue = date.after(endDate);
            // Strictly after the start. A click at exactly the start instant does not satisfy rule
            // 2.
            afterStartTime = date.after(startDate);
            withinTimeFrame = (date.after(startDate) && date.before(endDate));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        int completionOption = scheduledActivityInstance.getScheduledActivity().completionRules;

        switch(completionOption) {
            default:
                return true;

            case 1:
                if(!withinTimeFrame) {
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.ErrorAllocatedTime), Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
            case 2:
                if(!afterStartTime) {
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.ErrorBeforeStartTime), Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
            case 3:
                if(!isOverdue) {
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.ErrorAfterStartTime), Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
        }

        // Reached when rule 1, 2 or 3 passed its check.
        return true;

    }


}
