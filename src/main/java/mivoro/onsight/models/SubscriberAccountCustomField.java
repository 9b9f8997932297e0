/*
 * Maps one subscriber account custom field between a database row, JSON bodies for create and
 * update requests, and a server JSON record. cursorToAccountCustomField builds an instance from a
 * cursor, and toPostJSON and toPutJSON produce request bodies. updateWithNewJsonProperties folds
 * the server's reply back in and writes it through OnSightDbRepository. syncFromJson sends a
 * server record straight to the repository without building an instance. Equality and hashing use
 * only name and objectId, and the owning Subscriber is loaded lazily on first request.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import mivoro.onsight.db.OnSightDbRepository;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriberAccountCustomField{

    public long id;
    public long objectId;
    public long subscriberId;
    public long accountId;
    public String name;
    public String modifiedAt;
    public String createdAt;
    public String value;
    public boolean toBeDeleted;

    private Subscriber subscriber;

    public SubscriberAccountCustomField() {

    }


    /**
     * Columns are read by position, so the cursor must already be on a row and its query must
     * select columns in exactly this order; any nonzero value in column 7 becomes true.
     */
    public static SubscriberAccountCustomField cursorToAccountCustomField(Cursor cursor) {

        SubscriberAccountCustomField accountCustomField = new SubscriberAccountCustomField();
        accountCustomField.id = cursor.getLong(0);
        accountCustomField.name = cursor.getString(1);
        accountCustomField.modifiedAt = cursor.getString(2);
        accountCustomField.createdAt = cursor.getString(3);
        accountCustomField.subscriberId = cursor.getLong(4);
        accountCustomField.objectId = cursor.getLong(5);
        accountCustomField.value = cursor.getString(6);
        accountCustomField.toBeDeleted = (cursor.getInt(7) != 0);
        accountCustomField.accountId = cursor.getLong(8);
        return accountCustomField;
    }


    /**
     * Two fields match when name and objectId agree; value, accountId and the other fields are
     * ignored, in step with hashCode. A null name on this side throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;

        if (!(o instanceof SubscriberAccountCustomField))
            return false;

        SubscriberAccountCustomField that = (SubscriberAccountCustomField) o;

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
     * The repository is queried only when subscriberId is positive and nothing is cached yet; if
     * the lookup returns null, the next call queries again.
     */
    public Subscriber getSubscriber() {
        if (subscriberId > 0 && subscriber == null) {
            subscriber = OnSightDbRepository.getInstance().getSubscriberByObjectId(subscriberId);
        }
        return subscriber;
    }

    /**
     * The create body leaves out objectId, which toPutJSON adds; value and accountId are sent by
     * neither body. A JSONException yields null, so callers must check for it.
     */
    public JSONObject toPostJSON(){

        JSONObject result = new JSONObject();

        try {
            result.put("name", name);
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
     * Every key is read before the single repository write, so a missing or mistyped key fails
     * before anything is stored; the exception is logged and the result is false.
     */
    public static Boolean syncFromJson(JSONObject jsonObject) {
        try {
            long account_custom_field_object_id = jsonObject.getInt("objectId");
            String name = jsonObject.getString("name");
            String modifiedAt = jsonObject.getString("modifiedAt");
            String createdAt = jsonObject.getString("createdAt");
            long subscriberId = jsonObject.getInt("subscriberId");
            String value = jsonObject.getString("value");
            Boolean toBeDeleted = jsonObject.getBoolean("toBeDeleted");
            long accountId = jsonObject.getInt("accountId");
            OnSightDbRepository.getInstance().insertOrUpdateAccountCustomField(account_custom_field_object_id, name, modifiedAt, createdAt, subscriberId, value, toBeDeleted, accountId);
            return true;
        } catch(Exception e) {
            Log.e("Entity Synchronization", "Error restoring subscriber account custom field" + e.toString());
            return false;
        }
    }

    /**
     * A reply containing a "message" key changes nothing. Otherwise the three fields are assigned
     * in order and then saved; if a later key is missing, the earlier assignments stay in memory
     * but are not written. Unparseable input is only printed.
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
                    OnSightDbRepository.getInstance().updateAccountCustomField(this);
                } catch(Exception e) {
                    Log.e("Synchronization", String.format("An error occurred update account group from server JSON for record with local id %d and object id %d", object.getLong("objectId"), objectId));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
