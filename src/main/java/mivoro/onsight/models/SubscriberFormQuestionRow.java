/*
 * Holds one row of a form question, read from a database cursor by column position, stored from
 * server JSON via syncFromJson, or updated in place from a server reply via
 * updateWithNewJsonProperties. Persistence goes through the repository singleton, and the owning
 * subscriber is looked up lazily. Equality and hashing use name and objectId.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import mivoro.onsight.db.OnSightDbRepository;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriberFormQuestionRow  {
    public long id;
    public long formQuestionId;
    public long objectId;
    public String status;
    public String name;
    public int position;
    public String modifiedAt;
    public String createdAt;
    public long subscriberId;
   private Subscriber subscriber;



    public SubscriberFormQuestionRow() {
    }


    /**
     * Reads columns by position in the order id, formQuestionId, status, name, position,
     * modifiedAt, createdAt, subscriberId, objectId, so the query must select them in that order.
     */
    public static SubscriberFormQuestionRow cursorToSubscriberFormQuestionRow(Cursor cursor) {
        SubscriberFormQuestionRow option = new SubscriberFormQuestionRow();
        option.id = cursor.getLong(0);
        option.formQuestionId = cursor.getLong(1);
        option.status = cursor.getString(2);
        option.name = cursor.getString(3);
        option.position = cursor.getInt(4);
        option.modifiedAt = cursor.getString(5);
        option.createdAt = cursor.getString(6);
        option.subscriberId = cursor.getLong(7);
        option.objectId = cursor.getLong(8);
        return option;
    }


    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(!(obj instanceof SubscriberFormQuestionRow))
            return false;
        SubscriberFormQuestionRow other = (SubscriberFormQuestionRow)obj;
        // name must be non-null here or a NullPointerException is thrown; rows with the same
        // objectId but different names are not equal.
        return this.name.equals(other.name) && this.objectId == other.objectId;
    }

    @Override
    public int hashCode()
    {
        int result = 17;
        // The high and low 32 bits of objectId are XORed before mixing; for objectId 3 the result
        // is 31*17+3 = 530 before the name's hash is added.
        result = 31 * result + ((int)(this.objectId ^ (this.objectId >>> 32)));
        result = 31 * result + this.name.hashCode();
        return result;
    }
    public Subscriber getSubscriber() {
        // Only positive ids are looked up, and a null result is not cached, so the query repeats
        // on later calls.
        if(subscriberId > 0 && subscriber == null) {
            OnSightDbRepository db = OnSightDbRepository.getInstance();
            subscriber = db.getSubscriberByObjectId(subscriberId);
        }

        return subscriber;
    }
    public String getName()
    {
        return this.name;
    }
    /**
     * Returns false after logging when any key is missing or has the wrong type, so one bad record
     * does not throw to the caller.
     */
    public static Boolean syncFromJson(JSONObject jsonObject) {
        try
        {
            long objectId = jsonObject.getInt("objectId");
            long formQuestionId = jsonObject.getInt("formQuestionId");
            String status =jsonObject.getString("status");
            String name =jsonObject.getString("name");
            int position = jsonObject.getInt("position");
            String modifiedAt = jsonObject.getString("modifiedAt");
            String createdAt = jsonObject.getString("createdAt");
            long subscriberId = jsonObject.getInt("subscriberId");
            OnSightDbRepository.getInstance().insertOrUpdateFormQuestionRow(objectId, formQuestionId,status, name, position,modifiedAt,createdAt,subscriberId);
            return true;
        }catch (Exception ex)
        {
            Log.e("Entity Synchronization","Error restoring subscriber form question" + ex.toString());
            return false;
        }
    }

    /**
     * A reply with a message key is skipped. Otherwise objectId and both timestamps are copied
     * from it and the row is saved. A parse failure is printed, and later failures are logged.
     */
    public void updateWithNewJsonProperties(String jsonData, boolean isPostBack) {

        try
        {
            JSONObject jsonObject  = new JSONObject(jsonData);
            if (!jsonObject.has("message"))
            {
                try
                {
                    long previousObjectId = objectId;
                    objectId = jsonObject.getLong("objectId");
                    modifiedAt = jsonObject.getString("modifiedAt");
                    createdAt = jsonObject.getString("createdAt");
                    OnSightDbRepository.getInstance().updateFormQuestionRow(this);
                }catch (Exception ex)
                {
                    Log.e("Synchronization", String.format("An error occurred update form from server JSON for record with local id %d and object id %d",jsonObject.getLong("objectId"),this.objectId));
                }
            }
        }catch (JSONException jex)
        {
            jex.printStackTrace();
        }
    }

}
