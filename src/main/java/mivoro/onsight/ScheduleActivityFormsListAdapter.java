/*
 * Lists the subscriber forms of one scheduled activity instance inside a dialog and marks each as
 * completed or pending, depending on whether the current user has stored responses for it in
 * OnSightDbRepository. Every row is built from the instance's form list. A pending row, when
 * tapped, starts FormActivity for a result through the owning ActivityListActivity and then
 * dismisses the dialog that holds the list.
 */
package mivoro.onsight;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.ScheduledActivityInstance;
import mivoro.onsight.models.SubscriberForm;
import mivoro.onsight.models.SubscriberFormResponse;
import mivoro.onsight.services.AppSession;

import org.joda.time.DateTime;

public class ScheduleActivityFormsListAdapter extends BaseAdapter {

    private Dialog ownerDialog;
    ActivityListActivity context;
    private ScheduledActivityInstance scheduledActivityInstance;

    public ScheduleActivityFormsListAdapter(Dialog ownerDialog,Context context, ScheduledActivityInstance scheduledActivityInstance){
        this.ownerDialog=ownerDialog;
        // The cast throws ClassCastException when any Context other than an ActivityListActivity
        // is passed in, because the click handler needs that activity to start FormActivity and
        // receive its result.
        this.context=(ActivityListActivity)context;
        this.scheduledActivityInstance=scheduledActivityInstance;

    }


    @Override
    public int getCount() {
            return this.scheduledActivityInstance.getSubscriberForms().size();
    }

    @Override
    public Object getItem(int position) {

         return this.scheduledActivityInstance.getSubscriberForms().get(position);
    }

    @Override
    public long getItemId(int position) {

        // The row id is the form's objectId, so it matches the id sent to FormActivity as
        // "formId".
        return this.scheduledActivityInstance.getSubscriberForms().get(position).objectId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call instead of reusing convertView, so a completed
            // row never inherits the click listener of a pending row that it might replace.
            convertView =inflater.inflate(R.layout.scheduled_activity_forms_list_template, null);



        final SubscriberForm form = this.scheduledActivityInstance.getSubscriberForms().get(position);

        final OnSightDbRepository dbRepository =OnSightDbRepository.getInstance();
        // Responses are looked up by the form's objectId followed by "|". For example, objectId 42
        // gives the key "42|".
        final List<SubscriberFormResponse> formResponses = dbRepository.getFormResponsesByUserScheduledActivityInstanceForms(AppSession.getInstance().getCurrentUser(),this.scheduledActivityInstance,form.objectId+"|");
        final boolean hasFormResponses = !formResponses.isEmpty();

        TextView formName = (TextView)convertView.findViewById(R.id.formNameTextView);
        TextView formStatus = (TextView)convertView.findViewById(R.id.formStatusTextView);

        formName.setText(form.getName());

        // One stored response is enough to mark the form completed. Joda's DateTime.parse throws
        // IllegalArgumentException if the first response's modifiedAt is not a valid ISO
        // date-time, and that exception escapes getView.
        if(hasFormResponses){
            DateTime.parse(formResponses.get(0).modifiedAt);
            formStatus.setText(context.getString(R.string.Completed));

        }
        else{
            formStatus.setText(context.getString(R.string.PendingCompletion));
            // Only pending rows get a listener, so tapping a completed row does nothing.
            convertView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context,FormActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            intent.putExtra("mode",1);
                            intent.putExtra("formId",scheduledActivityInstance.getSubscriberForms().get(position).objectId);
                            intent.putExtra("scheduledActivityInstanceKey",scheduledActivityInstance.instanceKey);
                            // An empty string is sent as accountId when the instance has no
                            // subscriber account, so the extra is always present.
                            intent.putExtra("accountId",scheduledActivityInstance.hasSubscriberAccount()?scheduledActivityInstance.getSubscriberAccount().uniqueId:"");

                            // The dialog is dismissed only after the activity start is requested.
                            // The outcome arrives in ActivityListActivity under the FormInitiated
                            // request code.
                            context.startActivityForResult(intent, ActivityListActivity.FormInitiated);
                            ownerDialog.dismiss();
                        }
                    }
            );


        }

        return convertView;

    }



}
