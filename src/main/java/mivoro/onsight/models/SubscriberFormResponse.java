/*
 * Models one filled-in form response: a local record that is read from database cursors, links
 * lazily to its subscriber, account, contact, form and scheduled activity through the
 * OnSightDbRepository singleton, and moves to and from server JSON. Its question answers are
 * loaded on demand, by server objectId once one exists and otherwise by the local row id. Outgoing
 * data is built with toPostJSON (new record, answers nested) or toPutJSON (existing record, no
 * answers). Server replies go through updateWithNewJsonProperties, which stores the server ids and
 * timestamps, copies them onto matching answers and can queue photo uploads.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.services.AppConfiguration;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ordering, equality and hashing use only uniqueId, so two instances with different local ids but
 * the same uniqueId count as the same response; uniqueId must be non-null before any of them is
 * called, or a NullPointerException is thrown.
 */
public class SubscriberFormResponse implements Comparable<SubscriberFormResponse> {

    /**
     * Lexicographic order of the uniqueId strings, which keeps ordering consistent with equals.
     */
    @Override
    public int compareTo(SubscriberFormResponse o) {
        String thisUniqueId = this.uniqueId;
        String scannedUniqueId = o.uniqueId;
        return thisUniqueId.compareTo(scannedUniqueId);
    }

    /**
     * Columns are read by position, so the query must select them in exactly this order: id,
     * modifiedAt, createdAt, subscriberId, formId, objectId, uniqueId, accountId, contactId,
     * location, createdBy, scheduledActivityInstanceKey. Linked objects and answers are not loaded
     * here; the getters fetch them on first use.
     */
    public static SubscriberFormResponse cursorToSubscriberFormResponse(Cursor cursor) {
        SubscriberFormResponse subscriberFormResponse = new SubscriberFormResponse();

        subscriberFormResponse.id = cursor.getLong(0);
        subscriberFormResponse.modifiedAt = cursor.getString(1);
        subscriberFormResponse.createdAt = cursor.getString(2);
        subscriberFormResponse.subscriberId = cursor.getLong(3);
        subscriberFormResponse.formId = cursor.getLong(4);
        subscriberFormResponse.objectId = cursor.getLong(5);
        subscriberFormResponse.uniqueId = cursor.getString(6);
        subscriberFormResponse.accountId = cursor.getLong(7);
        subscriberFormResponse.contactId = cursor.getLong(8);
        subscriberFormResponse.location = cursor.getString(9);
        subscriberFormResponse.createdBy = cursor.getLong(10);
        subscriberFormResponse.scheduledActivityInstanceKey = cursor.getString(11);

        return subscriberFormResponse;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj instanceof SubscriberFormResponse) == false) {
            return false;
        }
        SubscriberFormResponse param = (SubscriberFormResponse) obj;
        return  this.uniqueId.equals(param.uniqueId);
    }

    /**
     * Derived from uniqueId alone so it agrees with equals; for example a uniqueId whose hashCode
     * is 5 gives 31*17+5 = 532.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + uniqueId.hashCode();
        return result;
    }

    public long id;

    /**
     * Server-side id; 0 means the server has not assigned one yet, which makes
     * getFormQuestionResponses look answers up by the local id instead.
     */
    public long objectId;

    public String modifiedAt;

    public String createdAt;

    public long createdBy;

    public String uniqueId;

    public long subscriberId;

    public long accountId;

    public long contactId;

    public String location;

    public  long formId;

    public String scheduledActivityInstanceKey;

    private Subscriber subscriber;

    private SubscriberAccount subscriberAccount;

    private Contact contact;

    private SubscriberForm subscriberForm;

    public ScheduledActivityInstance scheduledActivityInstance;

    /**
     * Set to true to force the next getFormQuestionResponses call to query the repository again;
     * the getter clears it after reloading.
     */
    public boolean reloadRequired;

    public SubscriberFormResponse(){}

    /**
     * Builds a response that has not been uploaded yet: objectId is 0, both timestamps are the
     * current time formatted with AppConfiguration.PreferredRecordDateFormat, and uniqueId is a
     * fresh random UUID that later ties this record to the server's copy.
     */
    public SubscriberFormResponse(long subscriberId,
                                  long createdBy,
                                  long accountId,
                                  long contactId,
                                  long formId,
                                  String location,
                                  String scheduledActivityInstanceKey){
        SimpleDateFormat sdFormat = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);
        Date curDate = new Date();
        String gmtDateString = sdFormat.format(curDate);

        objectId = 0;
        modifiedAt = gmtDateString;
        createdAt = gmtDateString;
        this.createdBy = createdBy;
        uniqueId = UUID.randomUUID().toString();
        this.subscriberId = subscriberId;
        this.accountId = accountId;
        this.contactId = contactId;
        this.location = location;
        this.formId = formId;
        this.scheduledActivityInstanceKey = scheduledActivityInstanceKey;
    }

    private List<SubscriberFormQuestionResponse> formQuestionResponses;

    public List<SubscriberFormQuestionResponse> getFormQuestionResponses() {
        // Refetches when nothing is cached, when the cached list is empty, or when reloadRequired
        // is set, so a response with no answers queries the repository on every call.
        if (formQuestionResponses == null || formQuestionResponses.size() == 0 || reloadRequired) {
            // Once the server id is known, answers are looked up by it; before that they are found
            // through the local row id.
            if (objectId != 0) {
                formQuestionResponses =  OnSightDbRepository.getInstance().getFormQuestionResponsesByObjectId(this.objectId);
            } else {
                formQuestionResponses = OnSightDbRepository.getInstance().getFormQuestionResponsesByLocalFormResponseId(this.id);
            }
            reloadRequired = false;
        }
        return formQuestionResponses;
    }

    /**
     * Collects cached answers whose subscriberId, formQuestionId and formQuestionOptionId all
     * equal those of the given answer, so the argument itself is included if it is in the list.
     * Returns a new list, which is empty when nothing matches.
     */
    public List<SubscriberFormQuestionResponse> getMatchingFormQuestionResponses(SubscriberFormQuestionResponse formQuestionResponse) {
        List<SubscriberFormQuestionResponse> matchingResponses = new ArrayList<>();
        for (SubscriberFormQuestionResponse response : getFormQuestionResponses()) {
            if (response.subscriberId == formQuestionResponse.subscriberId &&
                    response.formQuestionId == formQuestionResponse.formQuestionId &&
                    response.formQuestionOptionId == formQuestionResponse.formQuestionOptionId) {
                matchingResponses.add(response);
            }
        }
        return matchingResponses;
    }

    /**
     * The linked getters share one pattern: a non-positive id means no link and null is returned;
     * otherwise the record is fetched once and cached. If the repository returns null, the lookup
     * is repeated on the next call.
     */
    public Subscriber getSubscriber() {
        if (this.subscriberId > 0 && subscriber == null) subscriber = OnSightDbRepository.getInstance().getSubscriberByObjectId(this.subscriberId);
        return subscriber;
    }

    public boolean hasSubscriberAccount() {
        return this.accountId > 0;
    }

    public boolean hasContact() {
        return this.contactId > 0;
    }

    public SubscriberAccount getSubscriberAccount() {
        if (this.accountId > 0 && subscriberAccount == null) subscriberAccount = OnSightDbRepository.getInstance().getSubscriberAccountByObjectId(this.accountId);
        return subscriberAccount;
    }

    public Contact getContact() {
        if (this.contactId > 0 && contact == null) contact = OnSightDbRepository.getInstance().getContactByObjectId(this.contactId);
        return contact;
    }

    public SubscriberForm getSubscriberForm() {
        if (this.formId > 0 && subscriberForm == null) subscriberForm = OnSightDbRepository.getInstance().getSubscriberFormByObjectId(this.formId);
        return subscriberForm;
    }

    /**
     * Looks up by instance key only when the key is non-empty and nothing is cached yet; with no
     * key it returns whatever the public field already holds. Repository exceptions propagate to
     * the caller.
     */
    public ScheduledActivityInstance getScheduledActivityInstance() throws Exception {
        if (this.scheduledActivityInstanceKey != null && !this.scheduledActivityInstanceKey.isEmpty() && scheduledActivityInstance == null)
            scheduledActivityInstance = OnSightDbRepository.getInstance().getScheduledActivityInstanceByInstanceKey(this.scheduledActivityInstanceKey);
        return scheduledActivityInstance;
    }
    /**
     * Payload for creating the response on the server: it has no objectId, and the answers are
     * nested under formQuestionResponses through each answer's own toPostJSON. Returns null if a
     * JSONException occurs.
     */
    public JSONObject toPostJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("uniqueId", this.uniqueId);
            json.put("subscriberId", this.subscriberId);
            json.put("accountId", this.accountId);
            json.put("contactId", this.contactId);
            json.put("formId", this.formId);
            json.put("location", this.location);
            // Joda's DateTime.parse expects ISO-8601 text; a value it cannot parse raises
            // IllegalArgumentException, which the JSONException handler below does not catch.
            json.put("createdAt", DateTime.parse(this.createdAt).toDateTimeISO());
            json.put("modifiedAt", DateTime.parse(this.modifiedAt).toDateTimeISO());
            JSONArray jsonResponses = new JSONArray();
            // The getter is called on each pass, but after the first load it returns the cached
            // list, so the loop walks a single list.
            for (int i = 0; i < getFormQuestionResponses().size(); i++) {
                jsonResponses.put(getFormQuestionResponses().get(i).toPostJSON());
            }
            json.put("formQuestionResponses", jsonResponses);
            json.put("scheduledActivityInstanceKey", this.scheduledActivityInstanceKey);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Payload for updating an existing server record: it includes objectId but leaves out the
     * answers. Returns null on a JSONException.
     */
    public JSONObject toPutJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("objectId", this.objectId);
            json.put("uniqueId", this.uniqueId);
            json.put("subscriberId", this.subscriberId);
            json.put("accountId", this.accountId);
            json.put("contactId", this.contactId);
            json.put("formId", this.formId);
            json.put("location", this.location);
            json.put("scheduledActivityInstanceKey", this.scheduledActivityInstanceKey);
            json.put("createdAt", DateTime.parse(this.createdAt).toDateTimeISO());
            json.put("modifiedAt", DateTime.parse(this.modifiedAt).toDateTimeISO());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Writes a server record straight to the local database through insertOrUpdateFormResponse
     * without building an object. A missing or mistyped key throws before the repository is
     * called; that, like any repository exception, is logged and gives false. Numeric ids are read
     * as int and widened to Long, while createdBy is read as a long.
     */
    public static Boolean syncFromJson(JSONObject json) {
        try {
            Long objectId = json.getInt("objectId") + 0L;
            String modifiedAt = json.getString("modifiedAt");
            String createdAt = json.getString("createdAt");
            String uniqueId = json.getString("uniqueId");
            String address = json.getString("location");
            Long subscriberId = json.getInt("subscriberId") + 0L;
            Long accountId = json.getInt("accountId") + 0L;
            Long contactId = json.getInt("contactId") + 0L;
            Long formId = json.getInt("formId") + 0L;
            Long createdBy = json.getLong("createdBy");
            String scheduledActivityInstanceKey = json.getString("scheduledActivityInstanceKey");
            OnSightDbRepository.getInstance().insertOrUpdateFormResponse(objectId,
                                                                        modifiedAt,
                                                                        createdAt,
                                                                        uniqueId,
                                                                        subscriberId,
                                                                        accountId,
                                                                        contactId,
                                                                        formId,
                                                                        address,
                                                                        createdBy,
                                                                        scheduledActivityInstanceKey);
            return true;
        } catch (Exception e) {
            Log.e("Entity Synchronization", "Error restoring subscriber form response" + e.toString());
            return false;
        }
    }

    /**
     * Applies the server's reply after an upload. A reply carrying a message key is ignored.
     * Otherwise the server's objectId, timestamps and createdBy replace the local ones and the
     * record is saved. With updateResponses, each local answer takes the server data from the
     * entry in the responses array that shares its uniqueId, and with syncPhotos eligible answers
     * are queued for photo upload. A body that is not valid JSON is only printed.
     */
    public void updateWithNewJsonProperties(String jsonString, boolean updateResponses, boolean syncPhotos) {
        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);
            if (!json.has("message")) {
                try {
                    long localId = this.objectId;
                    // From here on objectId is the server id, so later answer lookups in this call
                    // go by that id.
                    this.objectId = json.getLong("objectId");
                    this.modifiedAt = json.getString("modifiedAt");
                    this.createdAt = json.getString("createdAt");
                    this.createdBy = json.getLong("createdBy");

                    // Saved before the answers are touched, so the record keeps its server id even
                    // if processing the responses array fails.
                    OnSightDbRepository.getInstance().updateFormResponse(this);
                    if (updateResponses) {
                        try {
                            JSONArray jsonResponses = json.getJSONArray("responses");
                            // Cached answers are used if present; otherwise, because objectId was
                            // just replaced, they are fetched by the new server id rather than the
                            // local id.
                            List<SubscriberFormQuestionResponse> responses = getFormQuestionResponses();
                            for (int i = 0; i < responses.size(); i++) {
                                SubscriberFormQuestionResponse response = responses.get(i);
                                // Copy the server ids and timestamps onto the local response with the same unique id
                                for (int j = 0; j < jsonResponses.length(); j++) {
                                    JSONObject jsonResponse = jsonResponses.getJSONObject(j);
                                    String jsonResponseUniqueId = jsonResponse.getString("uniqueId");
                                    if (jsonResponseUniqueId.equals(response.uniqueId)) {
                                        response.formResponseId = this.objectId;
                                        response.objectId = jsonResponse.getLong("objectId");
                                        response.createdAt = jsonResponse.getString("createdAt");
                                        response.modifiedAt = jsonResponse.getString("modifiedAt");
                                        break;
                                    }
                                }
                                // Saved whether or not a matching server entry was found, so
                                // answers absent from the reply are written back unchanged.
                                OnSightDbRepository.getInstance().updateFormQuestionResponse(response);
                                // Queued per answer after it is saved; an exception here or for
                                // any answer jumps to the catch below and skips the remaining
                                // answers.
                                if (syncPhotos) createPhotoUploadSyncQueueItem(response);
                            }
                        } catch (Exception e) {
                            Log.e("Synchronization", String.format("An error occurred update form response from server JSON for record with local id %d and object id %d",json.getLong("objectId"), this.objectId));
                        }
                    }

                } catch (Exception e) {
                    Log.e("Synchronization", String.format("An error occurred update form response from server JSON for record with local id %d and object id %d",json.getLong("objectId"), this.objectId));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds a sync queue entry for an answer whose question is of Photo or Draw type, or whose
     * chosen option is of Photo type, and only when isValidPhotoUrl passes.
     */
    public void createPhotoUploadSyncQueueItem(SubscriberFormQuestionResponse response) {
        // Because of short-circuiting, getFormQuestionOption is consulted only when the question
        // type is neither Photo nor Draw.
        if ((response.getFormQuestion().questionType.equals("Photo") ||
                response.getFormQuestion().questionType.equals("Draw") ||
                response.getFormQuestionOption().questionOptionType.equals("Photo")) &&
                response.isValidPhotoUrl()) {
            // The entry is keyed by the answer's local id, with action "New", type
            // FormPhotoResponse (code 8), and the answer's modifiedAt passed for both date
            // arguments.
            OnSightDbRepository.getInstance().insertOrUpdateSyncQueue(response.id,
                    "New",
                    0,
                    SyncRecordType.FormPhotoResponse.getValue(),
                    response.modifiedAt,
                    response.modifiedAt);
        }
    }

}
