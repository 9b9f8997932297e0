/*
 * Holds one answer option of a form question, filled either from a local database row by column
 * position or from server JSON. It is sent back as one of two JSON shapes, one without objectId
 * and one with it. syncFromJson stores server records through the repository singleton.
 * updateWithNewJsonProperties copies the server-assigned objectId and timestamps onto an existing
 * instance and saves it. Related choices and the owning subscriber are looked up lazily through
 * the same repository and cached in fields, while equality and hashing use the pair of name and
 * objectId.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ordering follows name only, while equality uses name plus objectId, so two options with the same
 * name but different objectIds compare as 0 yet are not equal.
 */
public class SubscriberFormQuestionOption implements Comparable<SubscriberFormQuestionOption> {
    public long id;
    public long formQuestionId;
    public int position;
    public String questionOptionType;
    public String name;
    public String value;
    public String modifiedAt;
    public String createdAt;
    public long subscriberId;
    public long objectId;
    /**
     * Cache built by getChoices from the choices field; it stays null until the first call.
     */
    public List<SubscriberFormQuestionOptionChoice> subscriberFormQuestionOptionChoices;
    private Subscriber subscriber;
    /**
     * Pipe-separated list of choice objectIds, set only from cursor column 10.
     */
    private String choices = "";


    /**
     * Columns are read by position, so the query must select id, formQuestionId, position,
     * questionOptionType, name, value, modifiedAt, createdAt, subscriberId, objectId, choices in
     * that order.
     */
    public static SubscriberFormQuestionOption cursorToSubscriberFormQuestionOption(Cursor cursor) {
        SubscriberFormQuestionOption option = new SubscriberFormQuestionOption();
        option.id = cursor.getLong(0);
        option.formQuestionId = cursor.getLong(1);
        option.position = cursor.getInt(2);
        option.questionOptionType = cursor.getString(3);
        option.name = cursor.getString(4);
        option.value = cursor.getString(5);
        option.modifiedAt = cursor.getString(6);
        option.createdAt = cursor.getString(7);
        option.subscriberId = cursor.getLong(8);
        option.objectId = cursor.getLong(9);
        option.choices = cursor.getString(10);
        return option;
    }
    /**
     * Loads every choice of this subscriber from the repository and keeps those whose objectId
     * appears in choices; for choices "4|9" the choices with objectId 4 and 9 are kept and one
     * with objectId 7 is dropped. The list is rebuilt whenever the cache is null or non-empty, so
     * a cached empty list is returned without a new query.
     */
    public List<SubscriberFormQuestionOptionChoice> getChoices() {

        if(subscriberFormQuestionOptionChoices == null || subscriberFormQuestionOptionChoices.size() > 0)
        {
            subscriberFormQuestionOptionChoices = new ArrayList<SubscriberFormQuestionOptionChoice>();
            // An objectId of -1 skips the repository lookup and yields an empty list.
            if(objectId != -1 ) {
                OnSightDbRepository repo = OnSightDbRepository.getInstance();
                List<SubscriberFormQuestionOptionChoice> choiceList = repo.getSubscriberFormQuestionOptionChoicesBySubscriber(this.subscriberId);

                // choices holds the selected choice object ids separated by '|'
                String[] choiceIds = choices.split("\\|");
                for(SubscriberFormQuestionOptionChoice choice : choiceList)
                {
                    // Matching compares decimal strings, so ids in choices only match when written
                    // exactly as Long.toString writes them, with no padding or spaces.
                    if(Arrays.asList(choiceIds).contains(Long.toString(choice.objectId)))
                        subscriberFormQuestionOptionChoices.add(choice);
                }
            }else
            {
              subscriberFormQuestionOptionChoices = new ArrayList<SubscriberFormQuestionOptionChoice>();
            }
        }
        return subscriberFormQuestionOptionChoices;
    }


    public SubscriberFormQuestionOption() {
    }

    /**
     * Sets both id and objectId to the given value and leaves every other field at its default,
     * which is enough for equals and hashCode since they use only name and objectId.
     */
    public SubscriberFormQuestionOption(String name, int objectId)
    {
        this.id = this.objectId  = objectId;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(SubscriberFormQuestionOption option) {
        return this.getName().compareTo(option.getName());
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(!(obj instanceof SubscriberFormQuestionOption))
            return false;
        SubscriberFormQuestionOption other = (SubscriberFormQuestionOption)obj;
        // name must be non-null on this instance, or a NullPointerException is thrown.
        return this.name.equals(other.name) && this.objectId == other.objectId;
    }

    @Override
    public int hashCode()
    {
        int result = 17;
        // Folds the 64-bit objectId into 32 bits by XORing its high and low halves; for objectId 5
        // this gives 5, so result becomes 31*17+5 = 532 before the name's hash is mixed in.
        result = 31 * result + ((int)(this.objectId ^ (this.objectId >>> 32)));
        result = 31 * result + this.name.hashCode();
        return result;
    }
    public Subscriber getSubscriber() {
        // Looks up only for positive ids and caches a found subscriber; while the lookup returns
        // null it is repeated on each call.
        if(subscriberId > 0 && subscriber == null) {
            OnSightDbRepository db = OnSightDbRepository.getInstance();
            subscriber = db.getSubscriberByObjectId(subscriberId);
        }

        return subscriber;
    }
    /**
     * Leaves out objectId and the timestamps; returns null instead of a partial object if the JSON
     * library rejects a value.
     */
    public JSONObject toPostJSON()
    {
        JSONObject object = new JSONObject();
        try
        {

            object.put("name",this.name);
            object.put("value", this.value);
            object.put("formQuestionId", this.formQuestionId);
            object.put("position",this.position);
            object.put("questionOptionType",this.questionOptionType);
            object.put("name", this.name);
            object.put("subscriberId", this.subscriberId);
        }catch (JSONException jex)
        {
            jex.printStackTrace();
            return null;
        }
        return object;
    }
    /**
     * Same fields as toPostJSON plus objectId; returns null on JSONException.
     */
    public JSONObject toPutJSON()
    {
        JSONObject object = new JSONObject();
        try
        {
            object.put("objectId", this.objectId);
            object.put("formQuestionId",this.formQuestionId);
            object.put("position", this.position);
            object.put("questionOptionType",this.questionOptionType);
            object.put("name", this.name);
            object.put("value", this.value);
            object.put("subscriberId", this.subscriberId);
        }catch (JSONException jex)
        {
            jex.printStackTrace();
            return null;
        }
        return object;
    }
    public String getName() {
        return this.name;
    }
    /**
     * Reads every field from server JSON and hands them to the repository to insert or update. Any
     * missing key or wrong type lands in the catch, which logs and returns false instead of
     * throwing.
     */
    public static Boolean syncFromJson(JSONObject jsonObject) {
        try
        {
            long objectId = jsonObject.getInt("objectId");
            long formQuestionId = jsonObject.getLong("formQuestionId");
            int position = jsonObject.getInt("position");
            String questionOptionType = jsonObject.getString("questionOptionType");
            String name = jsonObject.getString("name");
            String value = jsonObject.getString("value");
            String modifiedAt = jsonObject.getString("modifiedAt");
            String createdAt = jsonObject.getString("createdAt");
            long subscriberId = jsonObject.getInt("subscriberId");
            String choices = jsonObject.getString("choices");
            OnSightDbRepository.getInstance().insertOrUpdateFormQuestionOption(objectId, formQuestionId, position, questionOptionType, name, value, modifiedAt, createdAt, subscriberId, choices);

            return true;
        }catch (Exception ex)
        {
            Log.e("Entity Synchronization","Error restoring subscriber form question option" + ex.toString());
            return false;
        }
    }
    /**
     * Does nothing when the reply has a message key. Otherwise it copies objectId, modifiedAt and
     * createdAt from the reply and saves this whole instance through the repository. A parse
     * failure is printed, and failures after parsing are logged.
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
                    OnSightDbRepository.getInstance().updateFormQuestionOption(this);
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
