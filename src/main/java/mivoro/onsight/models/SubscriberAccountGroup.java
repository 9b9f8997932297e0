/*
 * Maps a subscriber account group between a database row, JSON request bodies and server JSON. A
 * cursor or server record comes in, toPostJSON or toPutJSON goes out, and
 * updateWithNewJsonProperties stores the server's reply through OnSightDbRepository. It also
 * exposes the customers in the group, found by filtering the current user's accessible customers
 * on each customer's grouping string. The owning Subscriber and the customer view are each
 * computed once and cached on the instance. Equality and hashing use only name and objectId.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.Collection;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.services.AppSession;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriberAccountGroup {

    public long id;
    public long objectId;
    public long subscriberId;
    public String name;
    public String status;
    public String modifiedAt;
    public String createdAt;
    private Subscriber subscriber;


    /**
     * Built by getCustomersInGroup on first request and null until then.
     */
    private Collection<SubscriberAccount> customersInGroup;

    public SubscriberAccountGroup() {

    }

    /**
     * Computed once as a filtered view over the accessible customers, not a copy. The predicate
     * reads objectId on each evaluation, so later changes to objectId show up. A customer matches
     * when grouping contains objectId as a whole entry followed by "|". For example, 12 matches
     * "3|12|" but not "112|". grouping must be non-null.
     */
    public Collection<SubscriberAccount> getCustomersInGroup() {
        if(customersInGroup == null) {
            // The view stays bound to the collection the current user returned on the first call,
            // so switching the user in AppSession afterwards does not change which customers it
            // filters.
            customersInGroup = Collections2.filter(AppSession.getInstance().getCurrentUser().getAccessibleCustomers(), new Predicate<SubscriberAccount>() {
                public boolean apply(SubscriberAccount subscriberAccount) {
                    return ("|" + subscriberAccount.grouping).contains("|" + objectId + "|");
                }
            });
        }
        return customersInGroup;
    }

    /**
     * Columns are read by position, so the query must select id, name, status, modifiedAt,
     * createdAt, subscriberId and objectId in that order, and the cursor must be on a row.
     */
    public static SubscriberAccountGroup cursorToAccountGroup(Cursor cursor) {

        SubscriberAccountGroup accountGroup = new SubscriberAccountGroup();
        accountGroup.id = cursor.getLong(0);
        accountGroup.name = cursor.getString(1);
        accountGroup.status = cursor.getString(2);
        accountGroup.modifiedAt = cursor.getString(3);
        accountGroup.createdAt = cursor.getString(4);
        accountGroup.subscriberId = cursor.getLong(5);
        accountGroup.objectId = cursor.getLong(6);

        return accountGroup;
    }


    /**
     * Only name and objectId decide equality, consistent with hashCode; a null name on this side
     * throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;

        if (!(o instanceof SubscriberAccountGroup))
            return false;

        SubscriberAccountGroup that = (SubscriberAccountGroup) o;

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
     * The subscriber is looked up only when subscriberId is positive and none is cached; a null
     * lookup result is not cached, so later calls retry.
     */
    public Subscriber getSubscriber() {
        if (subscriberId > 0 && subscriber == null) {
            subscriber = OnSightDbRepository.getInstance().getSubscriberByObjectId(subscriberId);
        }
        return subscriber;
    }

    /**
     * The create body carries no objectId, while toPutJSON adds it for updates; both return null
     * if building the object throws.
     */
    public JSONObject toPostJSON(){

        JSONObject result = new JSONObject();

        try {
            result.put("name", name);
            result.put("status", status);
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
     * All keys are read before the repository write, so a missing key or a non-numeric id stores
     * nothing; any exception is logged and the result is false.
     */
    public static Boolean syncFromJson(JSONObject jsonObject) {
        try {
            long account_group_object_id = jsonObject.getInt("objectId");
            String name = jsonObject.getString("name");
            String status = jsonObject.getString("status");
            String modifiedAt = jsonObject.getString("modifiedAt");
            String createdAt = jsonObject.getString("createdAt");
            long subscriberId = jsonObject.getInt("subscriberId");
            OnSightDbRepository.getInstance().insertOrUpdateAccountGroup(account_group_object_id, name, status, modifiedAt, createdAt, subscriberId);
            return true;
        } catch(Exception e) {
            Log.e("Entity Synchronization", "Error restoring subscriber account group" + e.toString());
            return false;
        }
    }

    /**
     * Replies containing a "message" key are skipped. Otherwise objectId, modifiedAt and createdAt
     * are copied in that order and the group is saved; a missing later key leaves earlier fields
     * changed in memory but unsaved. Because the getCustomersInGroup predicate reads objectId
     * live, a new objectId also changes which customers match.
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
                    OnSightDbRepository.getInstance().updateAccountGroup(this);
                } catch(Exception e) {
                    Log.e("Synchronization", String.format("An error occurred update account group from server JSON for record with local id %d and object id %d", object.getLong("objectId"), objectId));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
