/*
 * Holds a named custom value attached to a product and moves it between a database cursor, server
 * JSON and the OnSightDbRepository singleton. syncFromJson stores an incoming server record
 * directly. toPostJSON and toPutJSON build request bodies, and updateWithNewJsonProperties copies
 * the server-assigned objectId and timestamps back into this object and saves it. Equality and
 * hashing use name together with objectId, and the owning Subscriber is loaded on first use and
 * cached.
 */
package mivoro.onsight.models;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.Date;

import mivoro.onsight.db.OnSightDbRepository;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductCustomField  {

    /**
     * Local row id from column 0, distinct from the server objectId.
     */
    public long id;
	public String name;
	public String modifiedAt;
	public String createdAt;
	public long subscriberId;
	public long objectId;
    public String value;
    public boolean toBeDeleted;
    public long productId;
    public boolean shouldBold;
    private Subscriber subscriber;

    /**
     * Column order is fixed. Column 7 is stored as an integer, and any non-zero value reads as
     * toBeDeleted true. shouldBold is not read from the cursor and stays false.
     */
    public static ProductCustomField cursorToProductCustomField(Cursor cursor) {
        ProductCustomField productCustomField = new ProductCustomField();
        productCustomField.id = cursor.getLong(0);
        productCustomField.name = cursor.getString(1);
        productCustomField.modifiedAt = cursor.getString(2);
        productCustomField.createdAt = cursor.getString(3);
        productCustomField.subscriberId = cursor.getLong(4);
        productCustomField.objectId = cursor.getLong(5);
        productCustomField.value = cursor.getString(6);
        productCustomField.toBeDeleted = cursor.getInt(7) != 0;
        productCustomField.productId = cursor.getLong(8);

        return productCustomField;
    }




    /**
     * Both objects need a non-null name, since name.equals is called unguarded. The instanceof
     * test lets instances of subclasses compare equal to this class.
     */
    @Override
    public boolean equals(Object customFieldObj) {
        if (this == customFieldObj)
        {
            return true;
        }
        if(!(customFieldObj instanceof ProductCustomField))
            return false;


        ProductCustomField customField = (ProductCustomField) customFieldObj;
        return this.name.equals(customField.name) && this.objectId == customField.objectId;
    }

    /**
     * Combines objectId and the name hash, the same two fields equals checks, so a null name
     * throws here as well.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + (int) (objectId ^ (objectId >>> 32));
        result = 31 * result + name.hashCode();
        return result;
    }

    /**
     * the Subscriber associated with this productCustomField
     * @return subscriber
     */
    public Subscriber getSubscriber(){
        // Looks up only for a positive subscriberId. A null lookup result is retried on each call;
        // a found subscriber is kept.
        if(subscriberId > 0 && subscriber == null){
            subscriber = OnSightDbRepository.getInstance().getSubscriberByObjectId(subscriberId);
        }
        return subscriber;
    }


    /**
     * Create the expected JSON object for a POST request
     *
     * @return JSON object compatible with API
     */
    public JSONObject toPostJSON() {
        // Sends only name and subscriberId, with no objectId or value. Returns null on
        // JSONException, so callers must handle null.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", this.name);
            jsonObject.put("subscriberId", this.subscriberId);
            return jsonObject;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

        }

    /**
     * Adds objectId to the POST fields; value, productId and toBeDeleted are sent by neither body.
     */
    public JSONObject toPutJSON() {
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("objectId", this.objectId);
            jsonObject.put("name", this.name);
            jsonObject.put("subscriberId", this.subscriberId);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Get the display name for the item
     * @return Display name for the item
     */
    public String getName() {
        return this.name;
    }

    /**
     * Every listed key is required, and ids are read as int and widened. Because the repository
     * call comes after all reads, a missing key is logged and reported as false with nothing
     * stored.
     */
    public static Boolean syncFromJson(JSONObject jsonObject,Context context)
    {
        try {
            long objectId = jsonObject.getInt("objectId");
            String name = jsonObject.getString("name");
            String modifiedAt = jsonObject.getString("modifiedAt");
            String createdAt = jsonObject.getString("createdAt");
            long subscriberId = jsonObject.getInt("subscriberId");
            String value = jsonObject.getString("value");
            Boolean toBeDeleted = jsonObject.getBoolean("toBeDeleted");
            long productId = jsonObject.getInt("productId");

            OnSightDbRepository.getInstance().insertOrUpdateProductCustomField(objectId,name,modifiedAt,createdAt,subscriberId,value,toBeDeleted,productId);

            return true;
        }
        catch (Exception ex)
        {
            Log.e("Entity Synchronization","Error restoring product custom field" + ex.toString());
            return false;
        }
    }

    /**
     * Update and store item properties when new JSON received from server
     * @param jsonString JSON from server for item
     */
    public void updateWithNewJsonProperties(String jsonString, Context context, boolean isPost){
        // A body containing a "message" key is treated as an error reply and ignored. Otherwise
        // only objectId, modifiedAt and createdAt are taken from the reply, and then the whole
        // object is written with updateProductCustomField; name and value keep their local values.
        // A failure part way leaves earlier fields changed in memory but not saved.
        try {
            // Create JSON object
            JSONObject jsonObject = new JSONObject(jsonString);

            // Skip if error returned
            if (!jsonObject.has("message")) {

                try {
                    // Update values from JSON object
                    long localId = this.objectId;
                    this.objectId = jsonObject.getLong("objectId");
                    this.modifiedAt = jsonObject.getString("modifiedAt");
                    this.createdAt = jsonObject.getString("createdAt");


                    // save changes to database
                    OnSightDbRepository.getInstance().updateProductCustomField(this);
                } catch (Exception e) {
                    // If objectId itself is missing, this getLong throws again, and the
                    // JSONException goes to the outer handler instead of being logged here.
                    Log.e("Synchronization", String.format("An error occurred update account group from server JSON for record with local id %d and object id %d", jsonObject.getLong("objectId"), this.objectId));
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills placeholder values with -1 ids. The timestamps come from Date.toString, not from the
     * record date format used by the sync code.
     */
    public void setDummyData()
    {
        this.id = -1;
        this.objectId = -1;
        this.name = "Dummy";
        this.modifiedAt = new Date().toString();
        this.createdAt = new Date().toString();
        this.subscriberId = 1;
        this.value = "Value Dummy";
        this.toBeDeleted = false;
        this.productId = -1;
        this.shouldBold = false;
    }
}
