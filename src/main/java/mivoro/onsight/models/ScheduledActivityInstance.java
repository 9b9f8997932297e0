/*
 * Represents one occurrence of a scheduled activity and moves it between database cursor rows,
 * server JSON and the upload sync queue. Rows come in through cursorToScheduledActivityInstance.
 * Server data is written through syncFromJson or copied onto an instance by
 * updateWithNewJsonProperties, and toPutJSON and createUploadSyncQueueItem prepare local changes
 * for sending. instanceKey is the identity used by equals, hashCode, compareTo and getTemporaryId,
 * so it must be non-null. Related activity, account, subscriber and form records are fetched from
 * OnSightDbRepository on first request and cached in private fields.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduledActivityInstance implements Comparable<ScheduledActivityInstance> {

    //columns

    public long id;

    public long scheduledActivityId;

    public String name;

    public String status;

    public long userId;

    public long accountId;

    public String dueDate;

    public String startTime;

    public String endTime;

    public String startedAt;

    public String completedAt;

    public String completedLocation;

    public long subscriberId;

    public String modifiedAt;

    public String createdAt;

    /**
     * Pipe-separated form object ids, rebuilt by getSubscriberForms and sent unchanged by
     * toPutJSON.
     */
    public String forms;

    public long objectId;

    public boolean complete;

    public String uniqueId;

    public String instanceKey;

    /**
     * Reads by fixed column index 0 to 19 in field declaration order, so the query projection must
     * match that order; column 17 holds complete as an integer, where any nonzero value means
     * true.
     */
    public static ScheduledActivityInstance cursorToScheduledActivityInstance(Cursor cursor) {

        ScheduledActivityInstance scheduledActivityInstance = new ScheduledActivityInstance();

        scheduledActivityInstance.id = cursor.getLong(0);
        scheduledActivityInstance.scheduledActivityId = cursor.getLong(1);
        scheduledActivityInstance.name = cursor.getString(2);
        scheduledActivityInstance.status = cursor.getString(3);
        scheduledActivityInstance.userId = cursor.getLong(4);
        scheduledActivityInstance.accountId = cursor.getLong(5);
        scheduledActivityInstance.dueDate = cursor.getString(6);
        scheduledActivityInstance.startTime = cursor.getString(7);
        scheduledActivityInstance.endTime = cursor.getString(8);
        scheduledActivityInstance.startedAt = cursor.getString(9);
        scheduledActivityInstance.completedAt = cursor.getString(10);
        scheduledActivityInstance.completedLocation = cursor.getString(11);
        scheduledActivityInstance.subscriberId = cursor.getLong(12);
        scheduledActivityInstance.modifiedAt = cursor.getString(13);
        scheduledActivityInstance.createdAt = cursor.getString(14);
        scheduledActivityInstance.forms = cursor.getString(15);
        scheduledActivityInstance.objectId = cursor.getLong(16);
        scheduledActivityInstance.complete = (cursor.getInt(17) != 0);
        scheduledActivityInstance.uniqueId = cursor.getString(18);
        scheduledActivityInstance.instanceKey = cursor.getString(19);

        return scheduledActivityInstance;

    }

    private DateTime startDateAsDateTime;

    /**
     * Joins dueDate and startTime with a T into an ISO-style date-time string and parses it with
     * Joda. The result is cached on the first call, so later changes to dueDate or startTime are
     * not reflected.
     */
    public DateTime getStartDateAsDateTime() {

        if(startDateAsDateTime == null) {
            startDateAsDateTime = new DateTime(dueDate + "T" + startTime);
        }

        return this.startDateAsDateTime;
    }

    private DateTime endDateAsDateTime;

    /**
     * Built and cached the same way as the start value, with endTime in place of startTime.
     */
    public DateTime getEndDateAsDateTime() {

        if(endDateAsDateTime == null) {
            endDateAsDateTime = new DateTime(dueDate + "T" + endTime);
        }

        return this.endDateAsDateTime;
    }

    /**
     * Strips the hyphens from dueDate, turning the yyyy-MM-dd form that syncFromJson stores into a
     * compact yyyyMMdd key.
     */
    public String getDayKeyAsString() {
        return this.dueDate.replace("-", "");
    }

    private ScheduledActivity scheduledActivity;

    /**
     * Fetched by object id only when scheduledActivityId is positive; a null result is looked up
     * again on the next call.
     */
    public ScheduledActivity getScheduledActivity() {

        if(scheduledActivityId > 0 && scheduledActivity == null) {
            this.scheduledActivity = OnSightDbRepository.getInstance().getScheduledActivityByObjectId(scheduledActivityId);
        }

        return this.scheduledActivity;
    }

    /**
     * Sets the id and the cached object together, so getScheduledActivity returns this object
     * without a lookup; a null argument throws.
     */
    public void setScheduledActivity(ScheduledActivity scheduledActivity) {
        this.scheduledActivityId = scheduledActivity.objectId;
        this.scheduledActivity = scheduledActivity;
    }

    private SubscriberAccount subscriberAccount;

    public SubscriberAccount getSubscriberAccount() {

        if(accountId > 0 && subscriberAccount == null) {
            this.subscriberAccount = OnSightDbRepository.getInstance().getSubscriberAccountByObjectId(accountId);
        }

        return this.subscriberAccount;
    }

    /**
     * Checks accountId first so that a zero id never triggers a repository lookup; otherwise the
     * answer is whether getSubscriberAccount finds a record.
     */
    public boolean hasSubscriberAccount() {

        if(accountId == 0 || getSubscriberAccount() == null) {
            return false;
        }

        return true;

    }

    private List<SubscriberForm> subscriberForms;

    /**
     * Rebuilds forms from the scheduled activity's applicable forms as formId values each followed
     * by a pipe, so ids 4 and 9 give 4|9|, then asks the repository for the matching subscriber
     * forms. The forms field is overwritten as a side effect, and getScheduledActivity must return
     * non-null here.
     */
    public List<SubscriberForm> getSubscriberForms() {

        if(subscriberForms == null || subscriberForms.size() > 0) {

            forms = "";

            for(ScheduledActivityForm activityForm : getScheduledActivity().getApplicableForms()) {
                forms = forms + activityForm.formId + "|";
            }

            subscriberForms = OnSightDbRepository.getInstance().getFormsByObjectIds(forms);
        }

        return subscriberForms;
    }

    /**
     * Orders instances by string comparison of instanceKey.
     */
    @Override
    public int compareTo(ScheduledActivityInstance other) {
        return this.instanceKey.compareTo(other.instanceKey);
    }

    /**
     * Identity rests on instanceKey alone, so two instances with different local ids or object ids
     * but the same key are equal.
     */
    public boolean equals(Object object) {

        if(this == object)
        {
            return true;
        }

        if(!(object instanceof ScheduledActivityInstance)) {
            return false;
        }

        ScheduledActivityInstance other = (ScheduledActivityInstance) object;

        if(!this.instanceKey.equals(other.instanceKey)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {

        int hash = 17;
        hash = 31 * hash + this.instanceKey.hashCode();

        return hash;
    }

    /**
     * Derives an int from the instanceKey hash, so equal instances get the same id without needing
     * a database row.
     */
    public int getTemporaryId() {

        int id = Math.abs(this.hashCode());

        return id;

    }

    //lazy load related objects

    private Subscriber subscriber;

    public Subscriber getSubscriber() {

        if(subscriberId > 0 && subscriber == null) {
            subscriber = OnSightDbRepository.getInstance().getSubscriberByObjectId(subscriberId);
        }

        return this.subscriber;

    }

    public String getName() {
        return this.name;
    }

    /**
     * dueDate is parsed from the date-time form the server sends and stored as yyyy-MM-dd, the
     * form that getDayKeyAsString and the date getters expect. Any missing key, parse failure or
     * repository error is logged and returns false; true means the repository call finished.
     */
    public static Boolean syncFromJson(JSONObject json) {

        try {

            long objectId = json.getInt("objectId");
            long scheduledActivityId = json.getLong("scheduledActivityId");
            String name = json.getString("name");
            String status = json.getString("status");
            long userId = json.getLong("userId");
            long accountId = json.getLong("accountId");
            String dueDate = DateTime.parse(json.getString("dueDate")).toString("yyyy-MM-dd");
            String startTime = json.getString("startTime");
            String endTime = json.getString("endTime");
            String startedAt = json.getString("startedAt");
            String completedAt = json.getString("completedAt");
            String completedLocation = json.getString("completedLocation");
            String modifiedAt = json.getString("modifiedAt");
            String createdAt = json.getString("createdAt");
            long subscriberId = json.getInt("subscriberId");
            boolean complete = json.getBoolean("complete");
            String uniqueId = json.getString("uniqueId");
            String instanceKey = json.getString("instanceKey");

            OnSightDbRepository.getInstance().insertOrUpdateScheduledActivityInstance(objectId, scheduledActivityId, name, status,
                    userId, accountId, dueDate, startTime, endTime, startedAt,
                    completedAt, completedLocation, modifiedAt, createdAt, subscriberId,
                    complete, uniqueId, instanceKey);

            return true;

        } catch (Exception ex) {

            Log.e("Entity Synchronization", "Error restoring scheduled activity instance" + ex.toString());

        }

        return false;

    }

    public void updateWithNewJsonProperties(String newJSON, boolean newObject) {

        try {

            JSONObject jsonObject = new JSONObject(newJSON);

            // Responses with a message key are ignored. Fields this copy does not touch, such as
            // subscriberId, uniqueId and forms, keep their current values.
            if (!jsonObject.has("message")) {

                try {

                    this.objectId = jsonObject.getLong("objectId");
                    this.scheduledActivityId = jsonObject.getLong("scheduledActivityId");
                    this.name = jsonObject.getString("name");
                    this.status = jsonObject.getString("status");
                    this.userId = jsonObject.getLong("userId");
                    this.accountId = jsonObject.getLong("accountId");
                    this.dueDate = DateTime.parse(jsonObject.getString("dueDate")).toString("yyyy-MM-dd");
                    this.startTime = jsonObject.getString("startTime");
                    this.endTime = jsonObject.getString("endTime");
                    this.startedAt = jsonObject.getString("startedAt");
                    this.completedAt = jsonObject.getString("completedAt");
                    this.completedLocation = jsonObject.getString("completedLocation");
                    this.modifiedAt = jsonObject.getString("modifiedAt");
                    this.createdAt = jsonObject.getString("createdAt");
                    this.complete = jsonObject.getBoolean("complete");
                    this.instanceKey = jsonObject.getString("instanceKey");

                    OnSightDbRepository.getInstance().saveOrUpdateScheduledActivityInstance(this);

                } catch (Exception ex) {

                    Log.e("Synchronization", String.format("An error occurred update form from server JSON for record with local id %d and object id %d", jsonObject.getLong("objectId"), objectId));

                }

            }

        }
        catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The four timestamps are parsed again and written as Joda ISO date-time values. A string that
     * Joda cannot parse throws out of this method, since only JSONException is caught, and that
     * catch makes the method return null.
     */
    public JSONObject toPutJSON() {

        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("objectId", this.objectId);
            jsonObject.put("name", this.name);
            jsonObject.put("status", this.status);
            jsonObject.put("subscriberId", this.subscriberId);
            jsonObject.put("scheduledActivityId", this.scheduledActivityId);
            jsonObject.put("userId", this.userId);
            jsonObject.put("accountId", this.accountId);
            jsonObject.put("dueDate", this.dueDate);
            jsonObject.put("startTime", this.startTime);
            jsonObject.put("endTime", this.endTime);
            jsonObject.put("startedAt", DateTime.parse(this.startedAt).toDateTimeISO());
            jsonObject.put("completedAt", DateTime.parse(this.completedAt).toDateTimeISO());
            jsonObject.put("completedLocation", this.completedLocation);
            jsonObject.put("modifiedAt", DateTime.parse(this.modifiedAt).toDateTimeISO());
            jsonObject.put("createdAt", DateTime.parse(this.createdAt).toDateTimeISO());
            jsonObject.put("forms", this.forms);
            jsonObject.put("complete", this.complete);
            jsonObject.put("instanceKey", this.instanceKey);
            jsonObject.put("uniqueId", this.uniqueId);

            return jsonObject;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * True when id is 0, the value an instance keeps until it has a local row id, for example when
     * it is built in memory rather than read from a cursor.
     */
    public boolean getIsVirtual() {
        return this.id == 0;
    }

    /**
     * Queues this instance's local id with status New and the ScheduledActivityInstance record
     * type, using createdAt for both timestamps.
     */
    public void createUploadSyncQueueItem() {

        Log.d("Synchronization", String.format("Creating scheduled activity instance sync record for instance %s", this.instanceKey));

        OnSightDbRepository.getInstance().insertOrUpdateSyncQueue(this.id, "New", 0, SyncRecordType.ScheduledActivityInstance.getValue(),
                this.createdAt, this.createdAt);

    }

}
