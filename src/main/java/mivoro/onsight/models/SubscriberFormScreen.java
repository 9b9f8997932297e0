/*
 * Models a form screen, a named and positioned page within a form, built from cursor rows or
 * server JSON and serialised back to JSON. Its subscriber and its questions are fetched lazily
 * through the OnSightDbRepository singleton and cached on the instance. Equality and hashing
 * combine name and server objectId. Server replies are applied through
 * updateWithNewJsonProperties, which stores the returned id and timestamps and saves the record.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriberFormScreen {

    /**
     * Reads by fixed column position, so the query must select id, name, status, formId, position,
     * modifiedAt, createdAt, subscriberId and objectId in that order.
     */
    public static SubscriberFormScreen cursorToSubscriberFormScreen(Cursor cursor) {
        SubscriberFormScreen subscriberFormScreen = new SubscriberFormScreen();

        subscriberFormScreen.id = cursor.getLong(0);
        subscriberFormScreen.name = cursor.getString(1);
        subscriberFormScreen.status = cursor.getString(2);
        subscriberFormScreen.formId = cursor.getLong(3);
        subscriberFormScreen.position = cursor.getInt(4);
        subscriberFormScreen.modifiedAt = cursor.getString(5);
        subscriberFormScreen.createdAt = cursor.getString(6);
        subscriberFormScreen.subscriberId = cursor.getLong(7);
        subscriberFormScreen.objectId = cursor.getLong(8);

        return subscriberFormScreen;
    }

    public long id;

    public long objectId;

    public String name;

    public String status;

    public long formId;

    public long subscriberId;

    public int position;

    public String modifiedAt;

    public String createdAt;

    private Subscriber subscriber;

    private List<SubscriberFormQuestion> formQuestions;

    /**
     * Shows the position before the name; for example, position 3 and name "Details" give "3.
     * Details".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(Integer.toString(position));
        sb.append(". ");
        sb.append(name);
        return sb.toString();
    }
    /**
     * Two screens are equal when both name and objectId match; name must be non-null, or a
     * NullPointerException is thrown.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj instanceof SubscriberFormScreen) == false) {
            return false;
        }
        SubscriberFormScreen param = (SubscriberFormScreen) obj;
        return  this.name.equals(param.name) && this.objectId == param.objectId;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Folds the 64-bit objectId into an int by XOR-ing its two halves, as Long.hashCode does;
        // objectId 5 gives 31*17+5 = 532 before the name's hash is mixed in.
        result = 31 * result + (int) (objectId ^ (objectId >>> 32));
        result = 31  * result + name.hashCode();
        return result;
    }

    /**
     * Fetched once when subscriberId is positive; a null result is looked up again on the next
     * call.
     */
    public Subscriber getSubscriber() {
        if (this.subscriberId > 0 && subscriber == null) subscriber = OnSightDbRepository.getInstance().getSubscriberByObjectId(this.subscriberId);
        return subscriber;
    }

    /**
     * Creation payload without objectId; toPutJSON below adds it for updates. Both return null on
     * a JSONException.
     */
    public JSONObject toPostJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", this.name);
            json.put("status", this.status);
            json.put("formId", this.formId);
            json.put("position", this.position);
            json.put("subscriberId", this.subscriberId);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    public JSONObject toPutJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("objectId", this.objectId);
            json.put("name", this.name);
            json.put("status", this.status);
            json.put("formId", this.formId);
            json.put("position", this.position);
            json.put("subscriberId", this.subscriberId);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Stores a server record through insertOrUpdateFormScreen; any missing or mistyped key throws,
     * is logged and gives false. Ids are read as int and widened to Long.
     */
    public static Boolean syncFromJson(JSONObject json) {
        try {
            Long id = json.getInt("objectId") + 0L;
            String name = json.getString("name");
            String status = json.getString("status");
            Long formId = json.getInt("formId") + 0L;
            Integer position = json.getInt("position");
            String modifiedAt = json.getString("modifiedAt");
            String createdAt = json.getString("createdAt");
            Long subscriberId = json.getInt("subscriberId") + 0L;
            OnSightDbRepository.getInstance().insertOrUpdateFormScreen(id, name, status, formId, position, modifiedAt, createdAt, subscriberId);
            return true;
        } catch (Exception e) {
            Log.e("Entity Synchronization", "Error restoring subscriber form screen" + e.toString());
            return false;
        }
    }

    /**
     * A reply containing a message key is not applied; otherwise objectId and both timestamps are
     * taken from the server and the screen is saved. A body that is not valid JSON is only
     * printed.
     */
    public void updateWithNewJsonProperties(String jsonString, boolean updateQuestions) {
        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);
            if (!json.has("message")) {
                try {
                    long localId = this.objectId;
                    this.objectId = json.getLong("objectId");
                    this.modifiedAt = json.getString("modifiedAt");
                    this.createdAt = json.getString("createdAt");

                    OnSightDbRepository.getInstance().updateFormScreen(this);
                } catch (Exception e) {
                    Log.e("Synchronization", String.format("An error occurred update form from server JSON for record with local id %d and object id %d",json.getLong("objectId"), this.objectId));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loaded once by objectId and then kept, even when the result is empty.
     */
    public List<SubscriberFormQuestion> getFormQuestions() {
        if (formQuestions == null) {
                formQuestions = OnSightDbRepository.getInstance().getFormQuestionsByFormScreenObjectId(this.objectId);
        }
        return formQuestions;
    }
}
