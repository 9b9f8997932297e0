/*
 * Models a scheduled activity, filled from a database cursor or from server JSON and saved through
 * the OnSightDbRepository singleton. Related data (directly assigned customers, customer groups,
 * forms, activity instances and the Subscriber) is fetched on first access and cached in private
 * fields. getAssignedToAllCustomers builds on the customer and group getters. Activities sort by
 * name through compareTo, while equality uses name and objectId. The current user from AppSession
 * decides both the all-customers list and which activity instances are loaded.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.services.AppSession;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduledActivity implements Comparable<ScheduledActivity> {

	public long id;
	public String name;
	public String status;
	public String modifiedAt;
	public String createdAt;
	public long subscriberId;
	public boolean forceGpsTracking;
	public boolean allCustomers;
	public String startAt;
	public String endAt;
	public int frequency;
	public int daysOfWeek;
	public int weeklyInterval;
	public int monthlyInterval;
	public int occurences;
	public int completionRules;
	public int alertUser;
	public long objectId;
	public String startTime;
	public String endTime;
	/**
	 * Customer groups and customers assigned to this scheduled activity
	 */
	public String customerIds;
	/**
	 * Both id strings are stored as received from the "customers" and "customerGroups" JSON keys
	 * and passed unparsed to the repository lookups.
	 */
	public String customerGroupIds;
	/*
	 * Viewing only properties
	 */
	private List<SubscriberAccount> assignedToCustomers;
	/**
	 * These caches are filled by their getters, and nothing in this class clears them. A list
	 * already loaded keeps its contents after updateWithNewJsonProperties changes customerIds,
	 * customerGroupIds or allCustomers.
	 */
	private List<SubscriberAccountGroup> assignedToCustomerGroups;
	private List<SubscriberAccount> assignedToAllCustomers;
	private List<ScheduledActivityForm> applicableForms;
	private List<ScheduledActivityInstance> activityInstances;
	private Subscriber subscriber;

	/**
	 * Reads by fixed column position. Columns 6 and 21 are integer flags where any non-zero value
	 * is true; 21 holds forceGpsTracking and follows the two customer id columns, 19 and 20.
	 */
	public static ScheduledActivity cursorToScheduledActivity(Cursor cursor) {
		ScheduledActivity scheduledActivityTimedSetting = new ScheduledActivity();
		scheduledActivityTimedSetting.id = cursor.getLong(0);
		scheduledActivityTimedSetting.name = cursor.getString(1);
		scheduledActivityTimedSetting.status = cursor.getString(2);
		scheduledActivityTimedSetting.modifiedAt = cursor.getString(3);
		scheduledActivityTimedSetting.createdAt = cursor.getString(4);
		scheduledActivityTimedSetting.subscriberId = cursor.getLong(5);
		scheduledActivityTimedSetting.allCustomers = cursor.getInt(6) != 0;
		scheduledActivityTimedSetting.startAt = cursor.getString(7);
		scheduledActivityTimedSetting.endAt = cursor.getString(8);
		scheduledActivityTimedSetting.frequency = cursor.getInt(9);
		scheduledActivityTimedSetting.daysOfWeek = cursor.getInt(10);
		scheduledActivityTimedSetting.weeklyInterval = cursor.getInt(11);
		scheduledActivityTimedSetting.monthlyInterval = cursor.getInt(12);
		scheduledActivityTimedSetting.occurences = cursor.getInt(13);
		scheduledActivityTimedSetting.completionRules = cursor.getInt(14);
		scheduledActivityTimedSetting.alertUser= cursor.getInt(15);
		scheduledActivityTimedSetting.objectId = cursor.getLong(16);
		scheduledActivityTimedSetting.startTime = cursor.getString(17);
        scheduledActivityTimedSetting.endTime = cursor.getString(18);
        scheduledActivityTimedSetting.customerIds = cursor.getString(19);
        scheduledActivityTimedSetting.customerGroupIds = cursor.getString(20);
		scheduledActivityTimedSetting.forceGpsTracking = cursor.getInt(21) != 0;

		return scheduledActivityTimedSetting;
	}

	/**
	 * The instances depend on the user current in AppSession at the first call. Later calls reuse
	 * that list even if the session user changes.
	 */
	public List<ScheduledActivityInstance> getActivityInstances() {
		if (activityInstances == null) {
			activityInstances = OnSightDbRepository.getInstance()
					.getScheduledActivityInstancesByScheduledActivityUser(this, AppSession.getInstance().getCurrentUser());
		}
		return activityInstances;
	}

	/**
	 * Joda DateTime.parse reads ISO 8601 text and reports bad input with IllegalArgumentException,
	 * not the declared ParseException; the same holds for getEndAtDateTime.
	 */
	public DateTime getStartAtDateTime() throws ParseException {
		return DateTime.parse(startAt);
	}

	public DateTime getEndAtDateTime() throws ParseException {
		return DateTime.parse(endAt);
	}

	/**
	 * Sort ScheduledActivities by name
	 * @param rhsObj ScheduledActivity to compare
	 */
	@Override
	public int compareTo(ScheduledActivity rhsObj) {
		// Orders by name only, so two activities with the same name but different objectId compare
		// as 0 while equals says they differ. A null name throws.
		return this.getName().compareTo(rhsObj.getName());
	}

	/**
	 * Needs a non-null name on this object. It matches hashCode, which uses the same two fields.
	 */
	@Override
	public boolean equals(Object scheduledActivityObj) {
		if (this == scheduledActivityObj)
		{
			return true;
		}
		if(!(scheduledActivityObj instanceof ScheduledActivity))
			return false;


		ScheduledActivity scheduledActivity = (ScheduledActivity) scheduledActivityObj;
		return this.name.equals(scheduledActivity.name) && this.objectId == scheduledActivity.objectId;
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + (int) (objectId ^ (objectId >>> 32));
		result = 31 * result + name.hashCode();
		return result;
	}



	/**
	 * all customers and customers in groups assigned to this ScheduledActivity
	 */
	public List<SubscriberAccount> getAssignedToAllCustomers() {
		// When allCustomers is set, the current user's assigned customers are used, and the groups
		// and customerIds are ignored. Otherwise duplicates are removed only for direct customers,
		// so a customer in two groups is added twice. Example: groups {A, B} and {B} with direct
		// customers {A, C} give A, B, B, C. The contains check relies on SubscriberAccount.equals.
		if (assignedToAllCustomers == null) {
			if (allCustomers) {
				assignedToAllCustomers = AppSession.getInstance().getCurrentUser().getAssignedCustomers();
			}
			else{
				assignedToAllCustomers = new ArrayList<>();
				// Group members come first, then direct customers not already in a group.
				for (SubscriberAccountGroup group : getAssignedToCustomerGroups()) {
					assignedToAllCustomers.addAll(group.getCustomersInGroup());
				}
				for (SubscriberAccount customer : getAssignedToCustomers()) {
					if (!assignedToAllCustomers.contains(customer)) {
						assignedToAllCustomers.add(customer);
					}
				}

			}
		}
		return assignedToAllCustomers;
	}

	/**
	 * Customers assigned directly to this ScheduledActivity
	 */
	public List<SubscriberAccount> getAssignedToCustomers() {
		// Loaded once from customerIds; a null result from the repository causes a new query on
		// the next call.
		if (assignedToCustomers == null) {
			assignedToCustomers = OnSightDbRepository.getInstance()
					.getCustomersByObjectIds(customerIds);
		}
		return assignedToCustomers;
	}


	/**
	 * Customer groups assigned to this ScheduledActivity
	 */
	public List<SubscriberAccountGroup> getAssignedToCustomerGroups() {
		// Loaded once from customerGroupIds, with the same re-query on a null result as the direct
		// customers.
		if (assignedToCustomerGroups == null) {
			assignedToCustomerGroups = OnSightDbRepository.getInstance()
					.getSubscriberAccountGroupsByObjectIds(customerGroupIds);
		}
		return assignedToCustomerGroups;
	}

	/**
	 * Forms are looked up by the server objectId, not the local id, and the list is cached after
	 * the first non-null result.
	 */
	public List<ScheduledActivityForm> getApplicableForms() {
		if (applicableForms == null) {
			applicableForms = OnSightDbRepository.getInstance()
					.getScheduledActivityFormsByActivityObjectId(this.objectId);
		}
		return applicableForms;
	}

	/**
	 * the Subscriber associated with this scheduled activity
	 * @return subscriber
	 */
	public Subscriber getSubscriber(){
		// Loaded only for a positive subscriberId and kept once found.
		if(subscriberId > 0 && subscriber == null ){
			subscriber = OnSightDbRepository.getInstance().getSubscriberByObjectId(subscriberId);
		}
		return subscriber;
	}

	/**
	 * Get the display name for the item
	 * @return Display name for the item
	 */
	public String getName() {
		return this.name;
	}

    /**
     * Every listed key must be present. The JSON keys "customers" and "customerGroups" fill
     * customerIds and customerGroupIds, and objectId and subscriberId are read as int and widened.
     * On any exception the error is logged and false is returned.
     */
    public static Boolean syncFromJson(JSONObject jsonObject)
    {
        try{
            long objectId = jsonObject.getInt("objectId");
            String name = jsonObject.getString("name");
            String status= jsonObject.getString("status");
            boolean allCustomers = jsonObject.getBoolean("allCustomers");
            boolean forceGPSTracking = jsonObject.getBoolean("forceGpsTracking");
            String startAt = jsonObject.getString("startAt");
            String endAt = jsonObject.getString("endAt");
            String startTime = jsonObject.getString("startTime");
            String endTime = jsonObject.getString("endTime");
            int frequency = jsonObject.getInt("frequency");
            int daysOfWeek = jsonObject.getInt("daysOfWeek");
            int weeklyInterval = jsonObject.getInt("weeklyInterval");
            int monthlyInterval = jsonObject.getInt("monthlyInterval");
            int occurences = jsonObject.getInt("occurences");
            int completionRules= jsonObject.getInt("completionRules");
            int alertUser = jsonObject.getInt("alertUser");
            String modifiedAt = jsonObject.getString("modifiedAt");
            String createdAt= jsonObject.getString("createdAt");
            String customerIds= jsonObject.getString("customers");
            String customerGroupIds= jsonObject.getString("customerGroups");
            long subscriberId = jsonObject.getInt("subscriberId");

            OnSightDbRepository.getInstance().insertOrUpdateScheduledActivity(objectId, name, status, allCustomers, startAt,endAt,
                    startTime, endTime, frequency, daysOfWeek, weeklyInterval, monthlyInterval,
                    occurences, completionRules,alertUser,modifiedAt,createdAt,subscriberId,customerIds,customerGroupIds,forceGPSTracking);
        }
        catch (Exception ex)
        {
            Log.e("Entity Synchronization","Error restoring scheduled activity" + ex.toString());
            return false;
        }

        return  true;
    }

    /**
     * Update and store item properties when new JSON received from server
     * @param jsonString JSON from server for item
     */
    public void updateWithNewJsonProperties(String jsonString, boolean isPost){
        // An error reply carrying a "message" key leaves the object unchanged. Otherwise every
        // synced field except subscriberId and the local id is overwritten from the reply, and the
        // whole object is saved. A failure part way leaves earlier fields changed in memory but
        // not saved, and the cached lists are not refreshed either way.
        try {
            // Create JSON object
            JSONObject jsonObject = new JSONObject(jsonString);

            // Skip if error returned
            if (!jsonObject.has("message")) {


                    try {
                        // Update values from JSON object
                        long localId = this.objectId;
                        this.objectId = jsonObject.getLong("objectId");
                        this.name = jsonObject.getString("name");
                        this.status= jsonObject.getString("status");
                        this.allCustomers = jsonObject.getBoolean("allCustomers");
                        this.forceGpsTracking = jsonObject.getBoolean("forceGpsTracking");
                        this.startAt = jsonObject.getString("startAt");
                        this.endAt = jsonObject.getString("endAt");
                        this.startTime = jsonObject.getString("startTime");
                        this.endTime = jsonObject.getString("endTime");
                        this.frequency = jsonObject.getInt("frequency");
                        this.daysOfWeek = jsonObject.getInt("daysOfWeek");
                        this.weeklyInterval = jsonObject.getInt("weeklyInterval");
                        this.monthlyInterval = jsonObject.getInt("monthlyInterval");
                        this.occurences = jsonObject.getInt("occurences");
                        this.completionRules= jsonObject.getInt("completionRules");
                        this.alertUser = jsonObject.getInt("alertUser");
                        this.modifiedAt = jsonObject.getString("modifiedAt");
                        this.createdAt= jsonObject.getString("createdAt");
                        this.customerIds= jsonObject.getString("customers");
                        this.customerGroupIds= jsonObject.getString("customerGroups");

                        // save changes to database
                        OnSightDbRepository.getInstance().updateScheduledActivity(this);
                    } catch (Exception e) {
                        // A missing objectId makes this getLong throw again, and the outer
                        // JSONException handler takes over.
                        Log.e("Synchronization", String.format("An error occurred update form from server JSON for record with local id %d and object id %d", jsonObject.getLong("objectId"), this.objectId));
                    }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }




    /**
     * Triggers the loads behind getAssignedToAllCustomers, including database queries on first
     * use. Returns true when that list holds at least one customer.
     */
    public boolean hasCustomerAssignment() {
        return getAssignedToAllCustomers().size() > 0;
    }


}
