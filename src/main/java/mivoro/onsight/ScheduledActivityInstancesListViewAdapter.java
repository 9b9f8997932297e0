/*
 * Backs a sticky-header grid of scheduled activity instances. Headers come from headerList with a
 * per-header item count, and rows come from scheduledActivityInstances. getView fills each
 * recycled row, colours it by state, and greys it out when the activity's completion rule forbids
 * acting now. canContinueActivity applies the same rules when the user taps, and reports a
 * violation by toast. Tapping a row opens the attached forms. The complete button saves the
 * instance locally on a background thread, publishes it when online or queues it for upload, then
 * updates the row on the UI thread. The host context must be an ActivityListActivity, whose
 * progressDialog this adapter drives.
 */
package mivoro.onsight;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.ScheduleActivityListHeader;
import mivoro.onsight.models.ScheduledActivityInstance;
import mivoro.onsight.models.SubscriberForm;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.DeviceConnectivityHelper;
import mivoro.onsight.services.WebApiSynchronizationService;
import mivoro.onsight.services.XAppTrackLogger;

import org.joda.time.DateTime;

public class ScheduledActivityInstancesListViewAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {
	private static final String TAG = "Scheduled Activities";

	/**
	 * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	static class RowDataViewHolder {
		public TextView activityCompletedAt;

		public TextView activityScheduledFor;
		public TextView activityName;
		public TextView activityCustomerName;
		public Button completeActivity;
	}

	Context context;
	LayoutInflater inflater;

	private List<ScheduleActivityListHeader> headerList;
	public List<ScheduledActivityInstance> scheduledActivityInstances;
	/**
	 * Holds one 0 per instance and is rebuilt by setScheduledActivityInstances, so its size
	 * follows the instance list.
	 */
	List<Integer> checkList; 
	/**
	 * Holds one 0 per header and is rebuilt by setHeaderList; getHeaderView inflates a new header
	 * whenever the entry at that position is 0.
	 */
	List<Integer> headerCheck;

	/**
	 * The same object as context, cast once in the constructor; it is used for toasts, the
	 * progress dialog and launching forms.
	 */
	private ActivityListActivity currentActivity;

	public ScheduledActivityInstancesListViewAdapter(final Context context,
			final List<ScheduledActivityInstance> scheduledActivityInstances,
			final List<ScheduleActivityListHeader> headerList) {
		this.context = context;
		// Throws ClassCastException unless the context is an ActivityListActivity.
		this.currentActivity = (ActivityListActivity) context;
		// Both setters walk their list to build the parallel zero list, so passing a null list
		// here throws NullPointerException.
		setHeaderList(headerList);		
		setScheduledActivityInstances(scheduledActivityInstances);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	/**
	 * Replaces the backing list by reference without notifying the view, and resets checkList to
	 * one 0 per instance; three instances give [0, 0, 0].
	 */
	public void setScheduledActivityInstances(
			final List<ScheduledActivityInstance> scheduledActivityInstances) {
		this.scheduledActivityInstances = scheduledActivityInstances;
		checkList = new ArrayList<Integer>(); 
		for (ScheduledActivityInstance s: this.scheduledActivityInstances){
			this.checkList.add(0);
		}
	}
	/**
	 * Replaces the header list by reference and resets headerCheck to one 0 per header.
	 */
	public void setHeaderList(final List<ScheduleActivityListHeader> headerList ) {
		this.headerList = headerList;
		headerCheck = new ArrayList<Integer>(); 
		for (ScheduleActivityListHeader h: this.headerList){
			this.headerCheck.add(0);
		}
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// reuse views
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_list_list_template,
					null);
			// configure view holder
			final RowDataViewHolder viewHolder = new RowDataViewHolder();

			viewHolder.activityName = (TextView) convertView.findViewById(R.id.activityName);
			viewHolder.activityCustomerName = (TextView) convertView.findViewById(R.id.activityCustomerName);
			viewHolder.activityScheduledFor = (TextView) convertView.findViewById(R.id.activityScheduledFor);
			viewHolder.activityCompletedAt = (TextView) convertView.findViewById(R.id.activityCompletedAt);
			viewHolder.completeActivity = (Button) convertView.findViewById(R.id.completeActivity);
			// A holder is created only for a freshly inflated row; a recycled row reuses the
			// holder already stored in its tag.
			convertView.setTag(viewHolder);
		}
		// fill data
		final RowDataViewHolder holder = (RowDataViewHolder) convertView.getTag();
		// Background, completed text, button visibility and text colour are reset first because a
		// recycled row still shows the previous item's state; the branches below only override
		// what applies to this item.
		convertView.setBackgroundResource(R.drawable.activity_block);
		holder.activityCompletedAt.setText("");
		holder.activityCompletedAt.setVisibility(View.GONE);
		holder.completeActivity.setVisibility(View.GONE);
		
		setEnabled(holder);

		final ScheduledActivityInstance scheduledActivityInstance = this.scheduledActivityInstances
				.get(position);
		
		// The row listener is set on every bind. setDisabled may clear it further down, so a
		// recycled row gets it back here.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// A completed instance only shows a toast. Otherwise
					// showScheduledActivityFormsDialog runs, and it re-checks the completion rule
					// first.
					if (scheduledActivityInstance.complete){
	 	    			Toast.makeText(currentActivity, currentActivity.getString(R.string.ActivityAlreadyCompletedGreenBG), Toast.LENGTH_LONG).show();
	 	    			return;
	 	    		}
					
					showScheduledActivityFormsDialog(scheduledActivityInstance);
					
				} catch (final Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		final DateTime current = DateTime.now();
		// An instance is in progress when startedAt is non-empty and it is not complete.
		final boolean isInProgress = !(scheduledActivityInstance.startedAt == null || 
									   scheduledActivityInstance.startedAt.isEmpty()) 
									   && 
									   !scheduledActivityInstance.complete;
		final DateTime startDate = scheduledActivityInstance.getStartDateAsDateTime();
		final DateTime endDate = scheduledActivityInstance.getEndDateAsDateTime();
		// Example: with start 09:00 and end 10:00, a time of 10:30 gives isOverdue true and
		// withinBounds false, while 09:30 gives false and true. Exactly 09:00 or 10:00 counts as
		// neither inside nor overdue, because isAfter and isBefore are strict.
		final boolean isOverdue = current.isAfter(endDate);
		final boolean withinBounds = current.isAfter(startDate) && 
									 current.isBefore(endDate);
		
		holder.activityName.setText(scheduledActivityInstance.getName());
		holder.activityCustomerName
				.setText(scheduledActivityInstance.hasSubscriberAccount() ? scheduledActivityInstance
						.getSubscriberAccount().getName()
						: "n/a");
		holder.activityScheduledFor.setText(scheduledActivityInstance.startTime+"-"+scheduledActivityInstance.endTime);
		

		if (scheduledActivityInstance.complete) {
			
			holder.activityCompletedAt
					.setText(String
							.format(this.context.getString(R.string.CompletedAt),
									new DateTime(scheduledActivityInstance.completedAt)
											.toString("yyyy-MM-dd HH:mm:ss")));
			
			
			holder.activityCompletedAt.setVisibility(View.VISIBLE);			
			holder.completeActivity.setVisibility(View.GONE);
		} else {			
			holder.activityCompletedAt.setVisibility(View.GONE);			
			holder.completeActivity.setVisibility(View.VISIBLE);							
			final List<SubscriberForm> subscriberForms = scheduledActivityInstance.getSubscriberForms();
			// Computed once at bind time, so forms finished while the row stays on screen are not
			// seen by the button until the row is bound again.
			final boolean canComplete =  AppSession.getInstance().getCurrentUser().hasCompletedSpecifiedFormsForActivityInstance(subscriberForms, scheduledActivityInstance);			
			
			final View finalRowView = convertView;			
			
			holder.completeActivity.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {										
					// Both the form check and the completion rule must pass. A rule violation
					// shows its own toast from canContinueActivity, and missing forms show the
					// toast below.
					if  (canComplete  && 
						 ScheduledActivityInstancesListViewAdapter.this.canContinueActivity(scheduledActivityInstance)) {
						
						final boolean isForceGpsTrackingEnabled = scheduledActivityInstance.getScheduledActivity().forceGpsTracking;
						
						// The save and the network publish run off the UI thread; every change to
						// views and the progress dialog is posted back with runOnUiThread.
						Thread t = new Thread(new Runnable() {
							public void run() {
								currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										currentActivity.progressDialog.setMessage(currentActivity.getString(R.string.completeActivityMessage));
										currentActivity.progressDialog.setIndeterminate(true);
										currentActivity.progressDialog.show();
									}
								});
			
								
								final ScheduledActivityInstance savedFinalScheduledActivityInstance;
								final ScheduledActivityInstance scheduledActivityInstanceToSave = scheduledActivityInstance; 
								
								// Demo sessions skip saving and publishing. The instance is left
								// unchanged, so the final UI step only hides the button and
								// recolours the row.
								final boolean isDemoUser = AppSession.getInstance().subscriberId == AppConfiguration.DemoSubscriberId;								
								
								if (!isDemoUser) {								
									// Changes the same object held in scheduledActivityInstances,
									// so the next bind of this position sees it as complete.
									scheduledActivityInstanceToSave.complete = true;
									final String currentDate = new SimpleDateFormat(
											AppConfiguration.PreferredRecordDateFormat)
										.format(new Date());
						
									// An existing startedAt is kept; only a null or empty one is
									// set to the completion time.
									scheduledActivityInstanceToSave.startedAt = scheduledActivityInstanceToSave.startedAt == null || 
																				scheduledActivityInstanceToSave.startedAt.equals("")? currentDate : scheduledActivityInstanceToSave.startedAt;
									scheduledActivityInstanceToSave.completedAt = currentDate;
									
									scheduledActivityInstanceToSave.completedLocation = XAppTrackLogger.getInstance().getGpsCoordinates();
									
									scheduledActivityInstanceToSave.modifiedAt = currentDate;
									// The instance returned by the repository supplies the id for
									// publishing and creates the upload queue item.
									savedFinalScheduledActivityInstance = OnSightDbRepository.getInstance()
																						.saveOrUpdateScheduledActivityInstance(scheduledActivityInstanceToSave);
									
									
									// publish to web api
									boolean success = false;
									if (DeviceConnectivityHelper.getInstance()
											.isInternetOn()){													
										currentActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {										
												currentActivity.progressDialog
														.setMessage(currentActivity.getString(R.string.completeActivityMessage));
											}
										});
										// Publishing is tried only when the device reports
										// internet; otherwise success stays false.
										success = WebApiSynchronizationService
												.getInstance()
												.publishScheduledActivityInstance(savedFinalScheduledActivityInstance.id, true)
												.isSuccess();
									}
									// A publish that fails or is never attempted leaves a queue
									// item, so the completion can be uploaded later.
									if (!success) {
										//create new record at the upload queue
										savedFinalScheduledActivityInstance.createUploadSyncQueueItem();																																					
									}				
								} else {
									savedFinalScheduledActivityInstance = scheduledActivityInstanceToSave;
								}								
																											
								currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {																							
										currentActivity.progressDialog.dismiss();	
										holder.completeActivity.setVisibility(View.GONE);
										finalRowView.setBackgroundResource(R.drawable.activity_completed_block);
										// The completed-at text appears only when the saved
										// instance is complete, which the demo path never sets.
										if (savedFinalScheduledActivityInstance.complete) {			
											holder.activityCompletedAt.setText(String.format(ScheduledActivityInstancesListViewAdapter.this.context.getString(R.string.CompletedSchedule),
													new DateTime(savedFinalScheduledActivityInstance.completedAt)
															.toString("yyyy-MM-dd HH:mm:ss")));
											
											holder.activityCompletedAt.setVisibility(View.VISIBLE);					
										}										
									}
								});
							}
						});
						t.start();	
					} else {
						Toast.makeText(currentActivity,
								"This activity has pending forms that require completion. Please tap the activity to complete the attached forms"
								, Toast.LENGTH_LONG)
								.show();
					}
				}
				
			});
						
		}
		
		
		// Background precedence is complete, then in progress, then overdue; any other state keeps
		// the activity_block set at the top.
		if (scheduledActivityInstance.complete) {
			convertView.setBackgroundResource(R.drawable.activity_completed_block);
		} else if (isInProgress) {
			convertView.setBackgroundResource(R.drawable.activity_pending_block);
		} else if (isOverdue) {			
			convertView.setBackgroundResource(R.drawable.activity_overdue_block);
		}
		
		//Disable the activity if not matching the activity's completion rules
		switch (scheduledActivityInstance.getScheduledActivity().completionRules) {
			case 1: //TODO must change to a constant
				// Disabling greys the text and drops the row click, but the complete button stays
				// visible, and its handler re-checks the rule through canContinueActivity.
				if (!withinBounds) {
					setDisabled(convertView, holder);						
				}								
				break;
			// With start 09:00, end 10:00 and a time of 10:30, rule 1 (outside the bounds) and
			// rule 2 (overdue) grey the row, while rule 3 leaves it enabled because it greys rows
			// until the end has passed. Any other rule value leaves the row enabled.
			case 3:
				if (
					!isOverdue 
					
					) {
					setDisabled(convertView, holder);						
				}								
				break;
			case 2:
				if (isOverdue) {
					setDisabled(convertView, holder);						
				}				
				break;
			default:
		}				
		
		return convertView;		
	}
	
	/**
	 * Each gate in turn (completion rule, no forms, all forms already done) ends in a toast. Only
	 * an instance that passes all three opens a form or the forms dialog.
	 */
	private void showScheduledActivityFormsDialog(final ScheduledActivityInstance scheduledActivityInstance) {
		if (this.canContinueActivity(scheduledActivityInstance)) {
			if (scheduledActivityInstance.getSubscriberForms().size() == 0) {
				Toast.makeText(this.currentActivity,  this.currentActivity.getString(R.string.errorActivityIncorrectlyConfigured), Toast.LENGTH_LONG).show();
			} else {							
				if (AppSession.getInstance().getCurrentUser().hasCompletedSpecifiedFormsForActivityInstance(scheduledActivityInstance.getSubscriberForms(), scheduledActivityInstance)) {
					Toast.makeText(this.currentActivity,  this.currentActivity.getString(R.string.errorFormsAssociatedActivityAlreadyCompleted), Toast.LENGTH_LONG).show();
				} else {		
					// A single form opens FormActivity directly in mode 1 with the form id, the
					// instance key and the account id, which is empty when there is no account.
					// The host receives the result under FormInitiated.
					if (scheduledActivityInstance.getSubscriberForms().size() == 1) {				
						final Intent i = new Intent(this.currentActivity, FormActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);						
						i.putExtra("mode", 1);					
						i.putExtra("formId", scheduledActivityInstance.getSubscriberForms().get(0).objectId);
						i.putExtra("scheduledActivityInstanceKey", scheduledActivityInstance.instanceKey);
						i.putExtra("accountId", scheduledActivityInstance.hasSubscriberAccount() ? scheduledActivityInstance.getSubscriberAccount().uniqueId : "");
						this.currentActivity.startActivityForResult(i, ActivityListActivity.FormInitiated);																		
					} else {
						// create the dialog
						final Dialog dialog = new Dialog(this.currentActivity, R.style.CustomDialog);
						final LayoutInflater inflater = (LayoutInflater) this.currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						final View dialogView = inflater.inflate(R.layout.schedule_activity_forms_dialog, null, false);
								
						dialog.setContentView(dialogView);
						dialog.setCancelable(true);
						dialog.setCanceledOnTouchOutside(true);
																		
						// populate forms list		
						final ListView scheduleActivityFormsList = (ListView) dialog.findViewById(R.id.scheduleActivityFormsList);
						final ScheduleActivityFormsListAdapter formsListAdapter = new ScheduleActivityFormsListAdapter(dialog, this.currentActivity, scheduledActivityInstance);
																
						scheduleActivityFormsList.setAdapter(formsListAdapter);
						
						final Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
						cancelButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View view) {													
								dialog.dismiss();
							}
						});
			 		 									
						final View windowHook = dialogView.findViewById(R.id.resizeMarker);
			 		    // Full-screen sizing applies only when the layout contains resizeMarker.
			 		    // The window's attributes are copied so its other settings survive, and
			 		    // the new size is set after show().
			 		    if (windowHook != null) {
			 		      final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			 		      params.copyFrom(dialog.getWindow().getAttributes());
			 		      params.width = WindowManager.LayoutParams.MATCH_PARENT;
			 		      params.height = WindowManager.LayoutParams.MATCH_PARENT;
			 		      dialog.show();
			 		      dialog.getWindow().setAttributes(params);
			 		    } else {
			 		      dialog.show();
			 		    }
						
					}
				}
			}						
		}
	}
	
	/**
	 * Returns true when the rule lets the user act now; otherwise it toasts the matching error and
	 * returns false. Rule 1 needs the time strictly between start and end, rule 3 needs it past
	 * the end, and rule 2 needs it past the start; other values always pass. Example: start 09:00,
	 * end 10:00, time 09:30 passes rules 1 and 2 and fails rule 3.
	 */
	public boolean canContinueActivity(final ScheduledActivityInstance scheduledActivityInstance) {
		final DateTime current = DateTime.now();
		final DateTime startDate = scheduledActivityInstance.getStartDateAsDateTime();
		final DateTime endDate = scheduledActivityInstance.getEndDateAsDateTime();
		final boolean patPastStart = current.isAfter(startDate);
		final boolean isPastEnd = current.isAfter(endDate);
		final boolean withinBounds = current.isAfter(startDate) && 
									 current.isBefore(endDate);
		
		//Check the activity's completion rules and report any violation
		switch (scheduledActivityInstance.getScheduledActivity().completionRules) {
			case 1: //TODO must change to a constant
				if (!withinBounds) {
					Toast.makeText(this.currentActivity,  this.currentActivity.getString(R.string.ErrorAllocatedTime), Toast.LENGTH_SHORT).show();
					return false;
				}								
				break;
			case 3:
				if (!isPastEnd) {
					Toast.makeText(this.currentActivity,  this.currentActivity.getString(R.string.ErrorAfterStartTime), Toast.LENGTH_SHORT).show();
					return false;
				}								
				break;
			case 2:
				if (!patPastStart) {
					Toast.makeText(this.currentActivity,  this.currentActivity.getString(R.string.ErrorBeforeStartTime), Toast.LENGTH_SHORT).show();
					return false;
				}				
				break;
			default:
		}
		
		return true;
	}
	
	/**
	 * Counterpart of setEnabled that also removes the row's click listener; getView sets the
	 * listener again on the next bind.
	 */
	public void setDisabled(View v, RowDataViewHolder holder) {
		holder.activityName.setTextColor(this.currentActivity.getResources().getColor(R.color.gray));
		holder.activityCustomerName.setTextColor(this.currentActivity.getResources().getColor(R.color.gray));
		holder.activityScheduledFor.setTextColor(this.currentActivity.getResources().getColor(R.color.gray));
		
		v.setOnClickListener(null);
	}
	
	public void setEnabled(RowDataViewHolder holder) {
		holder.activityName.setTextColor(this.currentActivity.getResources().getColor(R.color.black));
		holder.activityCustomerName.setTextColor(this.currentActivity.getResources().getColor(R.color.black));
		holder.activityScheduledFor.setTextColor(this.currentActivity.getResources().getColor(R.color.black));

	}
	
	@Override
	public int getCount() {
		return this.scheduledActivityInstances.size();
	}

	@Override
	public Object getItem(final int position) {
		return this.scheduledActivityInstances.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// Item ids are the instances' own id values, not positions.
		return this.scheduledActivityInstances.get(position).id;
	}

	@Override
	public int getCountForHeader(final int position) {
		// Number of consecutive items the grid groups under the header at this position.
		return this.headerList.get(position).sectionCount;
	}

	@Override
	public View getHeaderView(final int position, View convertView, final ViewGroup parent) {
		// setHeaderList fills headerCheck with 0, and while an entry is 0 a new header view is
		// inflated instead of reusing convertView.
		if(this.headerCheck.get(position) == 0){
			convertView = inflater.inflate(R.layout.grid_head, null);
			
			final TextView gridHeadLabel = (TextView) convertView.findViewById(R.id.GridHeadLabel);
			// The label is set only if the inflated layout contains GridHeadLabel.
			if (gridHeadLabel != null) {
				gridHeadLabel.setText(this.headerList.get(position).headerLabel);
			}
		} 
		return convertView;
	}

	@Override
	public int getNumHeaders() {
		return this.headerList.size();
	}

	public int getPositionOfInstance(final String instanceKey) {		
		Log.d(TAG, String.format("Searching for instance with key %s", instanceKey));
		
		// A probe instance carrying only the key is matched through List.indexOf, so the result
		// depends on ScheduledActivityInstance.equals; -1 means no match.
		final ScheduledActivityInstance s = new ScheduledActivityInstance();
		s.instanceKey = instanceKey;
		
		final int index = this.scheduledActivityInstances.indexOf(s);
		return index;
		
	}
	
	public void updateInstance(final String instanceKey, final long formId) throws Exception {
		Log.d(TAG, String.format("Searching for instance with key %s and form id %d", instanceKey, formId));
		
		final ScheduledActivityInstance s = new ScheduledActivityInstance();
		s.instanceKey = instanceKey;
		
		// Uses the same key-only probe as getPositionOfInstance.
		int index = this.scheduledActivityInstances.indexOf(s);
		
		// An unknown key is ignored. A found one is replaced by a fresh database copy, and the
		// view is notified so the row is bound again.
		if (index >= 0) {
			
			Log.d(TAG, String.format("Instance %s found in adaptor", instanceKey));
			
			//reload the instance from the database
			final ScheduledActivityInstance targetInstance = OnSightDbRepository
					.getInstance().getScheduledActivityInstanceByInstanceKey(instanceKey);
			this.scheduledActivityInstances.set(index, targetInstance);
			
			this.notifyDataSetChanged();
			 		
		}
	}
}
