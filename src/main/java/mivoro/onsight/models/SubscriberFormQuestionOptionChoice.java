/*
 * Holds one selectable choice belonging to a form question option, built from a database cursor by
 * column position or stored from server JSON through the repository singleton. Equality and
 * hashing use name and objectId, ordering uses name, and the owning subscriber is looked up lazily
 * and cached.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import mivoro.onsight.db.OnSightDbRepository;

import org.json.JSONObject;

public class SubscriberFormQuestionOptionChoice implements Comparable<SubscriberFormQuestionOptionChoice>  {
    public long id;
    public long formQuestionOptionId;
    public int position;
    public String name;
    public String modifiedAt;
    public String createdAt;
    public long subscriberId;
    public long objectId;
    public String status;
    private Subscriber subscriber;

    public SubscriberFormQuestionOptionChoice() {
    }

    /**
     * Sets id and objectId to the same value and leaves the other fields at their defaults.
     */
    public SubscriberFormQuestionOptionChoice(String name, int objectId)
    {
        this.id = this.objectId  = objectId;
        this.name = name;
    }

    /**
     * Columns are read by position in the order id, formQuestionOptionId, position, name,
     * modifiedAt, createdAt, subscriberId, objectId, status, so the query must select them in that
     * order.
     */
    public static SubscriberFormQuestionOptionChoice cursorToSubscriberFormQuestionOptionChoice(Cursor cursor) {
        SubscriberFormQuestionOptionChoice option = new SubscriberFormQuestionOptionChoice();
        option.id = cursor.getLong(0);
        option.formQuestionOptionId = cursor.getLong(1);
        option.position = cursor.getInt(2);
        option.name = cursor.getString(3);
        option.modifiedAt = cursor.getString(4);
        option.createdAt = cursor.getString(5);
        option.subscriberId = cursor.getLong(6);
        option.objectId = cursor.getLong(7);
        option.status = cursor.getString(8);
        return option;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(SubscriberFormQuestionOptionChoice option) {
        return this.getName().compareTo(option.getName());
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(!(obj instanceof SubscriberFormQuestionOptionChoice))
            return false;
        SubscriberFormQuestionOptionChoice other = (SubscriberFormQuestionOptionChoice)obj;
        // Requires a non-null name on this instance, otherwise a NullPointerException is thrown.
        return this.name.equals(other.name) && this.objectId == other.objectId;
    }

    @Override
    public int hashCode()
    {
        int result = 17;
        // XORing the high and low halves of objectId keeps both in a 32-bit hash; equal objects
        // share name and objectId, so they hash alike.
        result = 31 * result + ((int)(this.objectId ^ (this.objectId >>> 32)));
        result = 31 * result + this.name.hashCode();
        return result;
    }
    public Subscriber getSubscriber() {
        // A subscriber is fetched only for positive ids; while the lookup returns null it is
        // repeated on each call.
        if(subscriberId > 0 && subscriber == null) {
            OnSightDbRepository db = OnSightDbRepository.getInstance();
            subscriber = db.getSubscriberByObjectId(subscriberId);
        }

        return subscriber;
    }

    public String getName() {
        return this.name;
    }
    /**
     * Any missing key or type mismatch is caught, logged and reported as false, so callers get a
     * status instead of an exception.
     */
    public static Boolean syncFromJson(JSONObject jsonObject) {
        try
        {
            long objectId = jsonObject.getInt("objectId");
            long formQuestionOptionId =  jsonObject.getLong("formQuestionOptionId");
            int position = jsonObject.getInt("position");
            String name = jsonObject.getString("name");
            String modifiedAt = jsonObject.getString("modifiedAt");
            String createdAt = jsonObject.getString("createdAt");
            long subscriberId = jsonObject.getInt("subscriberId");
            String status = jsonObject.getString("status");
            OnSightDbRepository.getInstance().insertOrUpdateFormQuestionOptionChoice(objectId, formQuestionOptionId, position, name, modifiedAt, createdAt,subscriberId,status);
            return true;
        }catch (Exception ex)
        {
            Log.e("Entity Synchronization","Error restoring subscriber form question option" + ex.toString());
            return false;
        }
    }
}
