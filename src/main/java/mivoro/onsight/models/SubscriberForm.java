/*
 * Maps a subscriber form between a database row, JSON request bodies and server JSON.
 * cursorToSubscriberForm and syncFromJson bring data in, toPostJSON and toPutJSON produce request
 * bodies, and updateWithNewJsonProperties saves the server's reply through OnSightDbRepository.
 * Forms sort by name through compareTo, while equals and hashCode use name and objectId. The
 * owning Subscriber and the form's screens are loaded lazily and cached on the instance.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriberForm implements Comparable<SubscriberForm>{

    private Subscriber subscriber;

    public long id;
    public long objectId;
    public long subscriberId;
    public String name;
    public String status;
    public boolean requiresCustomer;
    public String modifiedAt;
    public String createdAt;
    public boolean forceGpsTracking;
    public boolean checked;

    /**
     * Cached by getScreens, loaded by this form's objectId on first use.
     */
    private List<SubscriberFormScreen> screens;

    public SubscriberForm() {
        checked = false;
    }

    /**
     * Columns are read by position, so the query's column order must match these indices and the
     * cursor must be on a row; columns 3 and 8 hold integers where nonzero means true.
     */
    public static SubscriberForm cursorToSubscriberForm(Cursor cursor) {

        SubscriberForm subscriberForm = new SubscriberForm();
        subscriberForm.id = cursor.getLong(0);
        subscriberForm.name = cursor.getString(1);
        subscriberForm.status = cursor.getString(2);
        subscriberForm.requiresCustomer = (cursor.getInt(3) != 0);
        subscriberForm.modifiedAt = cursor.getString(4);
        subscriberForm.createdAt = cursor.getString(5);
        subscriberForm.subscriberId = cursor.getLong(6);
        subscriberForm.objectId = cursor.getLong(7);
        subscriberForm.forceGpsTracking = (cursor.getInt(8) != 0);

        return subscriberForm;
    }


    /**
     * Orders by name alone with String.compareTo, so ordering is case-sensitive. Two forms with
     * the same name but different objectIds compare as 0 although equals says they differ, so a
     * sorted set keeps only one of them.
     */
    @Override
    public int compareTo(SubscriberForm another) {
        return getName().compareTo(another.getName());
    }

    /**
     * Forms are equal when both name and objectId match, in step with hashCode; a null name on
     * this side throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;

        if (!(o instanceof SubscriberForm))
            return false;

        SubscriberForm that = (SubscriberForm) o;

        /* Custom equality check here. */
        if (!this.name.equals(that.name)
                || this.objectId != that.objectId)
        {
            return false;
        }

        return true;
    }

    /**
     * Throws NullPointerException if name is null.
     */
    @Override
    public int hashCode() {

        /* Start with a non-zero constant. */
        int result = 17;
        /* Include a hash for each field used by equals. */
        result = 31 * result + (int) (objectId ^ (objectId >>> 32));

        result = 31 * result + name.hashCode();

        return result;
    }

    /**
     * The repository is queried only for a positive subscriberId, and only a non-null result is
     * cached; after a null result the next call queries again.
     */
    public Subscriber getSubscriber() {
        if (subscriberId > 0 && subscriber == null) {
            subscriber = OnSightDbRepository.getInstance().getSubscriberByObjectId(subscriberId);
        }
        return subscriber;
    }

    /**
     * Carries the same fields as toPutJSON minus objectId, with the flags sent as JSON booleans. A
     * JSONException makes the result null.
     */
    public JSONObject toPostJSON(){

        JSONObject result = new JSONObject();

        try {
            result.put("name", name);
            result.put("status", status);
            result.put("requiresCustomer", requiresCustomer);
            result.put("forceGpsTracking", forceGpsTracking);
            result.put("subscriberId", subscriberId);
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    public JSONObject toPutJSON(){

        JSONObject result = new JSONObject();

        try {
            result.put("objectId", objectId);
            result.put("name", name);
            result.put("status", status);
            result.put("requiresCustomer", requiresCustomer);
            result.put("forceGpsTracking", forceGpsTracking);
            result.put("subscriberId", subscriberId);
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    public String getName() {
        return name;
    }

    /**
     * Every key is read before the single repository call, so a missing key, a non-boolean flag or
     * a non-numeric id stores nothing; the error is logged and false is returned.
     */
    public static Boolean syncFromJson(JSONObject jsonObject) {
        try {
            long form_object_id = jsonObject.getInt("objectId");
            String name = jsonObject.getString("name");
            String status = jsonObject.getString("status");
            boolean requiresCustomer = jsonObject.getBoolean("requiresCustomer");
            boolean forceGpsTracking = jsonObject.getBoolean("forceGpsTracking");
            String modifiedAt = jsonObject.getString("modifiedAt");
            String createdAt = jsonObject.getString("createdAt");
            long subscriberId = jsonObject.getInt("subscriberId");
            OnSightDbRepository.getInstance().insertOrUpdateForm(form_object_id, name, status, requiresCustomer, modifiedAt, createdAt, subscriberId, forceGpsTracking);
            return true;
        } catch(Exception e) {
            Log.e("Entity Synchronization", "Error restoring subscriber form" + e.toString());
            return false;
        }
    }

    /**
     * Replies with a "message" key are ignored. Otherwise objectId, modifiedAt and createdAt are
     * set in order and the form is saved; a missing later key leaves earlier fields changed in
     * memory but unsaved.
     */
    public void updateWithNewJsonProperties(String newPropertiesJsonObjectString, boolean isFromServer) {

        try {
            JSONObject object = new JSONObject(newPropertiesJsonObjectString);
            if (!object.has("message")) {
                try {
                    long oldObjectId = objectId;
                    objectId = object.getLong("objectId");
                    modifiedAt = object.getString("modifiedAt");
                    createdAt = object.getString("createdAt");
                    OnSightDbRepository.getInstance().updateForm(this);
                } catch(Exception e) {
                    Log.e("Synchronization", String.format("An error occurred update form from server JSON for record with local id %d and object id %d", object.getLong("objectId"), objectId));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * The list is fetched once with the objectId current at that moment; if objectId changes
     * later, for example through updateWithNewJsonProperties, the cached screens are not reloaded.
     */
    public List<SubscriberFormScreen> getScreens() {
        if(screens == null) {
            screens = OnSightDbRepository.getInstance().getFormScreensByFormObjectId(objectId);
        }
        return screens;
    }
}
