/*
 * Records one answer given to a form question option, tied to a subscriber and optionally to a
 * product, a row and a form response. New answers are made from a PlaceHolder with a random
 * uniqueId, the current time and objectId 0, and are serialised to JSON for sending. syncFromJson
 * stores server JSON back through the repository singleton and also queues file links for
 * download. The related question, option, subscriber, product and form response are loaded lazily
 * from the repository and cached. Two responses are equal when they point at the same subscriber,
 * question, option, product and row, whatever their value.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ordering is by optionValue, but equality ignores optionValue, so equal responses can compare as
 * non-zero and responses that compare as 0 need not be equal.
 */
public class SubscriberFormQuestionResponse implements Comparable<SubscriberFormQuestionResponse>  {
    public long id;
    public long objectId;
    public String uniqueId;
    public String modifiedAt;
    public String createdAt;
    public String status;
    public String optionValue;
    public String optionData;
    /**
     * Product objectId, or 0 when there is none; hasProduct and getProduct treat values of 0 or
     * less as absent.
     */
    public long productId;
    public long formQuestionOptionId;
    public long formQuestionId;
    public long subscriberId;
    /**
     * Row objectId, or 0 when the PlaceHolder had no row.
     */
    public long rowId;
    public long formResponseId;

    private SubscriberFormQuestion formQuestion;
    private SubscriberFormQuestionOption formQuestionOption;
    private Subscriber subscriber;
    private Product product;
    private SubscriberFormResponse subscriberFormResponse;

    /**
     * Columns are read by position and column 10 is not read. The query must keep this layout: id,
     * status, modifiedAt, createdAt, subscriberId, optionValue, optionData, uniqueId, productId,
     * formResponseId, an unread column, formQuestionId, formQuestionOptionId, objectId, rowId.
     */
    public static SubscriberFormQuestionResponse cursorToSubscriberFormQuestionResponse(Cursor cursor) {
        SubscriberFormQuestionResponse option = new SubscriberFormQuestionResponse();
        option.id = cursor.getLong(0);
        option.status = cursor.getString(1);
        option.modifiedAt = cursor.getString(2);
        option.createdAt = cursor.getString(3);
        option.subscriberId = cursor.getLong(4);
        option.optionValue = cursor.getString(5);
        option.optionData = cursor.getString(6);
        option.uniqueId = cursor.getString(7);
        option.productId = cursor.getLong(8);
        option.formResponseId = cursor.getLong(9);
        option.formQuestionId = cursor.getLong(11);
        option.formQuestionOptionId = cursor.getLong(12);
        option.objectId = cursor.getLong(13);
        option.rowId = cursor.getLong(14);
        return option;
    }
    /**
     * Unlike the other lookups this one has no id check, so it queries the repository on every
     * call while the result stays null, including when formQuestionId is 0.
     */
    public SubscriberFormQuestion getFormQuestion()
    {
        if(formQuestion == null)
        {
            formQuestion =  OnSightDbRepository.getInstance().getSubscriberFormQuestionByObjectId(formQuestionId);
        }
        return formQuestion;
    }
    public SubscriberFormQuestionOption getFormQuestionOption()
    {
        if(formQuestionOption == null)
        {
            formQuestionOption = OnSightDbRepository.getInstance().getSubscriberFormQuestionOptionByObjectId(formQuestionOptionId);
        }
        return formQuestionOption;
    }

    /**
     * placeHolder.questionOption must be non-null because its objectId and formQuestionId are
     * copied. Product and row are optional and become 0 when absent, and the subscriber comes from
     * the current AppSession.
     */
    public SubscriberFormQuestionResponse(PlaceHolder placeHolder, String selectedOptionValue, String formFolderId)
    {
        this.objectId = 0;
        this.uniqueId = UUID.randomUUID().toString();
        // Both timestamps take the same formatted current time, using the app-wide record date
        // format.
        this.modifiedAt = this.createdAt =  new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat).format(new Date());
        this.status = "Active";
        this.optionValue = selectedOptionValue;
        // optionData holds the value passed in as formFolderId.
        this.optionData = formFolderId;
        this.productId = placeHolder.product != null? placeHolder.product.objectId : 0;
        this.formQuestionOptionId = placeHolder.questionOption.objectId;
        this.formQuestionId = placeHolder.questionOption.formQuestionId;
        this.subscriberId = AppSession.getInstance().subscriberId;
        this.rowId = placeHolder.row != null? placeHolder.row.objectId : 0;
    }
    /**
     * Same as the other constructor, but it also copies formResponse.id into formResponseId, so
     * formResponse must be non-null.
     */
    public SubscriberFormQuestionResponse(PlaceHolder placeHolder, String selectedOptionValue, String formFolderId, SubscriberFormResponse formResponse)
    {
        this.objectId = 0;
        this.uniqueId = UUID.randomUUID().toString();
        this.modifiedAt = this.createdAt =  new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat).format(new Date());
        this.status = "Active";
        this.optionValue = selectedOptionValue;
        this.optionData = formFolderId;
        this.formResponseId = formResponse.id;
        this.productId = placeHolder.product != null? placeHolder.product.objectId : 0;
        this.formQuestionOptionId = placeHolder.questionOption.objectId;
        this.formQuestionId = placeHolder.questionOption.formQuestionId;
        this.subscriberId = AppSession.getInstance().subscriberId;
        this.rowId = placeHolder.row != null? placeHolder.row.objectId : 0;
    }
    public SubscriberFormQuestionResponse() {
    }

    @Override
    public int compareTo(SubscriberFormQuestionResponse option) {
        return this.optionValue.compareTo(option.optionValue);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof SubscriberFormQuestionResponse))
            return false;
        SubscriberFormQuestionResponse other = (SubscriberFormQuestionResponse) obj;
        // Compares only the five link ids; objectId, uniqueId, optionValue and formResponseId take
        // no part, so a stored answer and a new one for the same subscriber, question, option,
        // product and row are equal.
        if(this.subscriberId == other.subscriberId
                && this.formQuestionId == other.formQuestionId
                && this.formQuestionOptionId == other.formQuestionOptionId
                && this.productId ==  other.productId
                && this.rowId == other.rowId)
            return  true;
        else
            return false;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Hashes exactly the five ids used by equals, each folded from 64 to 32 bits by XORing its
        // halves, so equal responses hash alike.
        result = 31 * result + ((int) (this.productId ^ (this.productId >>> 32)));
        result = 31 * result + ((int) (this.rowId ^ (this.rowId >>> 32)));
        result = 31 * result + ((int) (this.subscriberId ^ (this.subscriberId >>> 32)));
        result = 31 * result + ((int) (this.formQuestionId ^ (this.formQuestionId >>> 32)));
        result = 31 * result + ((int) (this.formQuestionOptionId ^ (this.formQuestionOptionId >>> 32)));
        return result;
    }

    public Subscriber getSubscriber() {
        if(subscriberId > 0 && subscriber == null) {
            OnSightDbRepository db = OnSightDbRepository.getInstance();
            subscriber = db.getSubscriberByObjectId(subscriberId);
        }

        return subscriber;
    }
    public boolean hasProduct()
    {
        return productId > 0;
    }
    /**
     * Fetches only for a positive productId and caches the result once it is non-null.
     */
    public Product getProduct() {
        if(productId > 0 && product == null) {
            OnSightDbRepository db = OnSightDbRepository.getInstance();
            product = db.getProductByObjectId(productId);
        }

        return product;
    }
    public SubscriberFormResponse getSubscriberFormResponse() {
        if(formResponseId > 0 && subscriberFormResponse == null) {
            OnSightDbRepository db = OnSightDbRepository.getInstance();
            subscriberFormResponse = db.getSubscriberFormResponseByObjectId(formResponseId);
        }

        return subscriberFormResponse;
    }
    /**
     * Leaves out objectId and the timestamps; returns null if the JSON library rejects a value.
     */
    public JSONObject toPostJSON()
    {
        JSONObject object = new JSONObject();
        try
        {
            object.put("uniqueId", this.uniqueId);
            object.put("status", this.status);
            object.put("subscriberId", this.subscriberId);
            object.put("optionValue", optionValue);
            object.put("optionData", optionData);
            object.put("formResponseId", this.formResponseId);
            object.put("productId", this.productId);
            object.put("formQuestionId", this.formQuestionId);
            object.put("formQuestionOptionId", this.formQuestionOptionId);
            object.put("rowId", this.rowId);
        }catch (JSONException jex)
        {
            jex.printStackTrace();
            return null;
        }
        return object;
    }
    /**
     * Same fields as toPostJSON with objectId added; returns null on JSONException.
     */
    public JSONObject toPutJSON()
    {
        JSONObject object = new JSONObject();
        try
        {
            object.put("objectId", this.objectId);
            object.put("uniqueId", this.uniqueId);
            object.put("status", this.status);
            object.put("subscriberId", this.subscriberId);
            object.put("optionValue", this.optionValue);
            object.put("optionData", optionData);
            object.put("formResponseId", this.formResponseId);
            object.put("productId", this.productId);
            object.put("formQuestionId", this.formQuestionId);
            object.put("formQuestionOptionId", this.formQuestionOptionId);
            object.put("rowId", this.rowId);
        }catch (JSONException jex)
        {
            jex.printStackTrace();
            return null;
        }
        return object;
    }
    /**
     * Reads all fields from server JSON and inserts or updates the local record. Any missing key
     * or type error is logged and turns into false.
     */
    public static Boolean syncFromJson(JSONObject jsonObject) {
        try
        {
            long objectId = jsonObject.getInt("objectId");
            String modifiedAt = jsonObject.getString("modifiedAt");
            String createdAt = jsonObject.getString("createdAt");
            String status = jsonObject.getString("status");
            String uniqueId = jsonObject.getString("uniqueId");
            String optionValue = jsonObject.getString("optionValue");
            String optionData = jsonObject.getString("optionData");
            long subscriberId = jsonObject.getLong("subscriberId");
            long productId = jsonObject.getLong("productId");
            long formResponseId = jsonObject.getLong("formResponseId");
            long formQuestionId = jsonObject.getLong("formQuestionId");
            long optionId = jsonObject.getLong("formQuestionOptionId");
            long rowId = jsonObject.getLong("rowId");

           OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(objectId, modifiedAt, createdAt, status, uniqueId,optionValue,optionData,subscriberId,productId,formResponseId,formQuestionId,optionId,rowId);
           // responses pointing at uploaded files are queued for download
           if(optionValue != null && !optionValue.equals("") && optionValue.toLowerCase().contains("https://web.vendor.example/cloud/formresponses")) {
               SimpleDateFormat dateFormat = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);
               // One formatted timestamp fills both time fields of the queue entry, which carries
               // the response objectId, the link and the entity name FormQuestionResponse.
               String currentDatetime = dateFormat.format(new Date());
               OnSightDbRepository.getInstance().insertDownloadQueue(objectId, optionValue,currentDatetime, currentDatetime,"FormQuestionResponse");
           }

          return true;
        }catch (Exception ex)
        {
            Log.e("Entity Synchronization","Error restoring subscriber form question response" + ex.toString());
            return false;
        }
    }
    /**
     * Ignores replies carrying a message key. Otherwise it takes only optionValue from the reply
     * and saves this instance through the repository, leaving objectId and the timestamps as they
     * were.
     */
    public void updateWithNewJsonProperties(String jsonData) {

        try
        {
            JSONObject jsonObject  = new JSONObject(jsonData);
            if (!jsonObject.has("message"))
            {
                try
                {
                    long previousObjectId = objectId;
                   optionValue = jsonObject.getString("optionValue");
                   OnSightDbRepository.getInstance().updateFormQuestionResponse(this);
                }catch (Exception ex)
                {
                    Log.e("Synchronization", String.format("An error occurred update form question response from server JSON for record with local id %d and object id %d",jsonObject.getLong("objectId"),this.objectId));
                }
            }
        }catch (JSONException jex)
        {
            jex.printStackTrace();
        }
    }

    /**
     * Only blankness is checked: null, empty or all-space values give false, and any other text
     * gives true.
     */
    public boolean isValidPhotoUrl()
    {
        return  optionValue != null && !optionValue.trim().equals("");
    }
}
