/*
 * Maps one scheduled-activity form row between a database cursor, server JSON and the repository.
 * cursorToScheduledActivityForm builds an instance from a query row. syncFromJson writes server
 * data straight through OnSightDbRepository without building an object.
 * updateWithNewJsonProperties copies a server response onto an existing instance and saves it.
 * Ordering uses createdAt alone, while equality and hashing use createdAt together with objectId,
 * so createdAt must be non-null before any of these are called.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import mivoro.onsight.db.OnSightDbRepository;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduledActivityForm implements Comparable<ScheduledActivityForm> {

    //columns

    public long id;

    public long objectId;

    public String status;

    public long scheduledActivityId;

    public long formId;

    public int position;

    public String modifiedAt;

    public String createdAt;

    public long subscriberId;

    /**
     * Reads by fixed column index, so the query must return id, status, scheduledActivityId,
     * formId, position, modifiedAt, createdAt, subscriberId and objectId in that order; objectId
     * is last, at index 8, not beside id.
     */
    public static ScheduledActivityForm cursorToScheduledActivityForm(Cursor cursor) {

        ScheduledActivityForm activityForm = new ScheduledActivityForm();

        activityForm.id = cursor.getInt(0);
        activityForm.status = cursor.getString(1);
        activityForm.scheduledActivityId = cursor.getLong(2);
        activityForm.formId = cursor.getLong(3);
        activityForm.position = cursor.getInt(4);
        activityForm.modifiedAt = cursor.getString(5);
        activityForm.createdAt = cursor.getString(6);
        activityForm.subscriberId = cursor.getLong(7);
        activityForm.objectId = cursor.getLong(8);

        return activityForm;

    }

    /**
     * Sorts by getName, which returns createdAt, so forms are ordered by a lexical comparison of
     * their creation timestamp strings.
     */
    @Override
    public int compareTo(ScheduledActivityForm other) {
        return this.getName().compareTo(other.getName());
    }

    /**
     * Two forms are equal only when both createdAt and objectId match; id, status and the other
     * fields are ignored.
     */
    public boolean equals(Object object) {

        if(this == object)
        {
            return true;
        }

        if(!(object instanceof ScheduledActivityForm)) {
            return false;
        }

        ScheduledActivityForm other = (ScheduledActivityForm) object;

        if(!this.createdAt.equals(other.createdAt) || (this.objectId != other.objectId)) {
            return false;
        }

        return true;

    }

    /**
     * Hashes exactly the two fields that equals compares, folding the 64-bit objectId into an int
     * by XOR of its high and low halves, so equal forms hash alike.
     */
    @Override
    public int hashCode() {

        int hash = 17;
        hash = 31 *hash + (int) (objectId ^ ( objectId >>> 32));
        hash = 31 * hash + createdAt.hashCode();

        return hash;

    }

    //lazy load related objects

    private Subscriber subscriber;

    /**
     * Loads the subscriber from the repository on first use and caches it; a subscriberId of 0 or
     * less returns null without a lookup, and a null result is looked up again on the next call.
     */
    public Subscriber getSubscriber() {

        if(subscriberId > 0 && subscriber == null) {
            subscriber = OnSightDbRepository.getInstance().getSubscriberByObjectId(subscriberId);
        }

        return this.subscriber;

    }

    public String getName() {
        return createdAt;
    }

    /**
     * Returns true once the repository call finishes; any missing key, wrong type or repository
     * exception is logged and gives false.
     */
    public static Boolean syncFromJson(JSONObject json) {

        try {

            long objectId = json.getInt("objectId");
            String status = json.getString("status");
            long scheduledActivityId = json.getLong("scheduledActivityId");
            long formId = json.getLong("formId");
            int position = json.getInt("position");
            String modifiedAt = json.getString("modifiedAt");
            String createdAt = json.getString("createdAt");
            long subscriberId = json.getInt("subscriberId");

            OnSightDbRepository.getInstance().insertOrUpdateScheduledActivityForm(objectId, status, scheduledActivityId, formId, position,
                    modifiedAt, createdAt, subscriberId);

            return true;

        } catch (Exception ex) {

            Log.e("Entity Synchronization", "Error restoring scheduled activity" + ex.toString());

        }

        return false;

    }

    public void updateWithNewJsonProperties(String newJSON, boolean newObject) {

        try {

            JSONObject jsonObject = new JSONObject(newJSON);

            // A response carrying a message key is skipped, and the instance stays unchanged.
            if (!jsonObject.has("message")) {

                try {

                    // Keeps the previous objectId so the error log can show it next to the one
                    // received.
                    long objectId = this.objectId;

                    this.objectId = jsonObject.getLong("objectId");
                    this.status = jsonObject.getString("status");
                    this.scheduledActivityId = jsonObject.getLong("scheduledActivityId");
                    this.formId = jsonObject.getLong("formId");
                    this.position = jsonObject.getInt("position");
                    this.modifiedAt = jsonObject.getString("modifiedAt");
                    this.createdAt = jsonObject.getString("createdAt");

                    OnSightDbRepository.getInstance().updateScheduledActivityForm(this);

                } catch (Exception ex) {

                    Log.e("Synchronization", String.format("An error occurred update form from server JSON for record with local id %d and object id %d", jsonObject.getLong("objectId"), objectId));

                }

            }

        }
        catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
