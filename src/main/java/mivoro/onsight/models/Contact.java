/*
 * Models a contact person and moves contact data between the local database, the server's JSON and
 * the UI. cursorToContact builds a Contact from a database row. syncFromJson stores a server
 * record through OnSightDbRepository. toPostJSON and toPutJSON build the upload body.
 * updateWithNewJsonProperties applies the server's reply to a local contact and, for a new
 * contact, repoints linked contacts and documents to the server's id. The related manager and
 * account are loaded lazily through the repository and cached on the instance.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import mivoro.onsight.db.OnSightDbRepository;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ordered by display name, see compareTo.
 */
public class Contact implements Comparable<Contact> {
    public int Id;
    public String name;
    public String surname;
    /**
     * Server-side id; Id is the local row id. The (name, surname, Id) constructor sets both to the
     * same value.
     */
    public long objectId;
    public String status;
    public long subscriberId;
    public String contactType;
    public String assistantName;

    public String assistantPhone;
    public String comment;
    public String department;
    public String email;



    public String dateOfBirth;
    public String jobTitle;
    public String mailingAddress1;
    public String mailingAddress2;

    public String mailingCity;
    public String mailingCountry;
    public String mailingPostalCode;
    public String mailingState;

    public String mobile;
    public String secondaryEmail;
    public String telephone;
    public String modifiedAt;
    public String createdAt;

    public long accountId;
    public long reportsToId;
    /**
     * Stored as an int column; no method here reads or writes it except cursorToContact.
     */
    public int isDeleted;
    public String uniqueId;
    public String accountUniqueId;
    /**
     * Held in the database as an integer and converted to boolean in cursorToContact: any non-zero
     * value counts as true.
     */
    public boolean isPrimary;

    /**
     * Cache for getReportsTo, filled on first successful lookup.
     */
    private Contact reportsTo;
    /**
     * Cache for getBelongsToAccount, looked up by accountUniqueId rather than accountId.
     */
    private SubscriberAccount belongsToAccount;


    public Contact(){}

    public Contact(String name,String surname,int Id){
        this.name=name;
        this.surname=surname;
        this.Id=Id;
        this.objectId = Id;
    }

    /**
     * Reads columns by position 0 to 30, so the query behind the cursor must list columns in
     * exactly this order. assistantName through telephone occupy positions 5 to 20.
     */
    public static Contact cursorToContact(Cursor cursor) {

        Contact contact = new Contact();

        contact.Id = (cursor.getInt(0));
        contact.name = (cursor.getString(1));
        contact.surname = (cursor.getString(2));
        contact.status = (cursor.getString(3));
        contact.contactType = (cursor.getString(4));
        contact.assistantName = (cursor.getString(5));
        contact.assistantPhone = (cursor.getString(6));
        contact.comment = (cursor.getString(7));
        contact.department = (cursor.getString(8));
        contact.email = (cursor.getString(9));
        contact.dateOfBirth = (cursor.getString(10));
        contact.jobTitle = (cursor.getString(11));
        contact.mailingAddress1 = (cursor.getString(12));
        contact.mailingAddress2 = (cursor.getString(13));
        contact.mailingCity = (cursor.getString(14));
        contact.mailingCountry = (cursor.getString(15));
        contact.mailingPostalCode = (cursor.getString(16));
        contact.mailingState = (cursor.getString(17));
        contact.mobile = (cursor.getString(18));
        contact.secondaryEmail = (cursor.getString(19));
        contact.telephone = (cursor.getString(20));
        contact.modifiedAt = (cursor.getString(21));
        contact.createdAt = (cursor.getString(22));
        contact.subscriberId = (cursor.getLong(23));
        contact.accountId = (cursor.getLong(24));
        contact.reportsToId = (cursor.getLong(25));
        contact.isDeleted = (cursor.getInt(26));
        contact.objectId = (cursor.getLong(27));
        contact.uniqueId = (cursor.getString(28));
        contact.accountUniqueId = cursor.getString(29);
        contact.isPrimary = (cursor.getInt(30) != 0);

        return contact;
    }

    @Override
    public String toString() {
        // Returns getName, so a list or adapter that shows contacts through toString displays
        // "name surname".
        return getName();
    }

    public Contact getReportsTo() {
        // The cache is only kept when the lookup returns non-null; a contact whose manager is not
        // in the database hits the repository again on every call.
        if(reportsTo == null) {
            reportsTo = OnSightDbRepository.getInstance().getContactByObjectId(this.reportsToId);
        }
        return reportsTo;
    }

    public SubscriberAccount getBelongsToAccount() {
        // Same caching as getReportsTo: a null result from the repository is not remembered, so
        // each call repeats the query.
        if(belongsToAccount == null) {
            belongsToAccount = OnSightDbRepository.getInstance().getSubscriberAccountByUniqueId(this.accountUniqueId);
        }
        return belongsToAccount;
    }

    /**
     * Parses the string and delegates to the JSONObject overload; if the text is not valid JSON,
     * the stack trace is printed and the contact is left unchanged.
     */
    public void updateWithNewJsonProperties(String json, boolean isNew) {
        try {
            JSONObject jsonContact = new JSONObject(json);
            this.updateWithNewJsonProperties(jsonContact, isNew);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the server's reply to this contact. A reply that contains a "message" key is ignored
     * entirely. Otherwise objectId and both timestamps are taken from the reply and saved through
     * updateContact. Any error after that point is logged, not rethrown.
     */
    public void updateWithNewJsonProperties(JSONObject json, boolean isNew) {
        try {

            if(!json.has("message")){

                try {
                    // The old id has to be captured before it is overwritten, because
                    // updateLinkedContacts needs it to find contacts that still point at the
                    // pre-sync id.
                    long oldObjectId = this.objectId;
                    this.objectId = json.getLong("objectId");
                    this.modifiedAt = json.getString("modifiedAt");
                    this.createdAt =  json.getString("createdAt");

                    // The contact row is saved with its new objectId before linked records are
                    // repointed to it.
                    OnSightDbRepository.getInstance().updateContact(this);

                    // Only for a newly created contact: references held under the old local id,
                    // and documents linked by uniqueId, are moved to the server-issued objectId.
                    if(isNew){
                        OnSightDbRepository.getInstance().updateLinkedContacts(oldObjectId, json.getLong("objectId"));
                        OnSightDbRepository.getInstance().updateDocumentsLinkedToContacts(this.uniqueId, json.getLong("objectId"));
                    }

                    if(json.has("accountDefinition")) {
                        Object o  = json.get("accountDefinition");

                        // A JSON null for accountDefinition is skipped; any other non-object value
                        // makes the cast fail and lands in the catch below.
                        if(o != JSONObject.NULL) {
                            JSONObject accountJSON = (JSONObject) o;
                            if(accountJSON != null) {
                                // The account comes from the cached or lazily loaded lookup by
                                // accountUniqueId, not from the id in the reply.
                                SubscriberAccount account = this.getBelongsToAccount();
                                if(account != null) {
                                    account.updateWithNewJsonProperties(accountJSON, true);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // This message reads objectId from the JSON again; if that read throws, the
                    // JSONException escapes to the outer catch and only a stack trace is printed.
                    Log.e("Synchronization", String.format("An error occurred update contact from server JSON for record with local id %d and object id %d", json.getLong("objectId"), this.objectId));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every key read here is required except reportsToId. If any of them is missing or has the
     * wrong type, the exception is caught, logged, and false is returned without a write. On
     * success the whole record goes to insertOrUpdateContact and true is returned.
     */
    public static Boolean syncFromJson(JSONObject json) {
        try {


            long objectId = json.getInt("objectId");
            String name = json.getString("name");
            String surname = json.getString("surname");
            String status = json.getString("status");
            String contactType = json.getString("contactType");
            String assistantName = json.getString("assistantName");
            String assistantPhone = json.getString("assistantPhone");
            String comment = json.getString("comment");
            String department = json.getString("department");
            String email = json.getString("email");
            String dateOfBirth = json.getString("dateOfBirth");
            String jobTitle = json.getString("jobTitle");
            String mailingAddress1 = json.getString("mailingAddress1");
            String mailingAddress2 = json.getString("mailingAddress2");
            String mailingCity = json.getString("mailingCity");
            String mailingCountry = json.getString("mailingCountry");
            String mailingPostalCode = json.getString("mailingPostalCode");
            String mailingState = json.getString("mailingState");
            String mobile = json.getString("mobile");
            String secondaryEmail = json.getString("secondaryEmail");
            String telephone = json.getString("telephone");
            String modifiedAt = json.getString("modifiedAt");
            String createdAt = json.getString("createdAt");
            String uniqueId =  json.getString("uniqueId");
            String accountUniqueId = json.getString("accountUniqueId");
            boolean isPrimary = json.getBoolean("isPrimary");

            long subscriberId = json.getLong("subscriberId");
            long accountId = json.getLong("accountId");

            // reportsToId is optional; a missing value leaves it at 0
            long reportsTo = 0;
            try {
                reportsTo = json.getInt("reportsToId");
            }catch (JSONException ex){
            }


            // Argument order must match the repository signature: after the address fields come
            // modifiedAt, createdAt, subscriberId, accountId, reportsTo, isPrimary, uniqueId and
            // accountUniqueId.
            OnSightDbRepository.getInstance().insertOrUpdateContact(objectId, name, surname, status, contactType, assistantName, assistantPhone,
                    comment, department, email, dateOfBirth, jobTitle, mailingAddress1, mailingAddress2, mailingCity, mailingCountry,
                    mailingPostalCode, mailingState, mobile, secondaryEmail, telephone, modifiedAt, createdAt, subscriberId, accountId, reportsTo, isPrimary, uniqueId, accountUniqueId);

            return true;
        } catch (Exception ex) {
            Log.e("Entity Synchronization", "Error restoring contact " + ex.getStackTrace().toString());
            return false;
        }
    }

    /**
     * Builds the upload body from the contact's own fields. The assistant fields, comment,
     * department and timestamps are not included. When the linked account can be loaded and
     * serialised, it is nested under "accountDefinition". Returns null if any put throws
     * JSONException.
     */
    public JSONObject toPostJSON() {

        JSONObject dataObj = new JSONObject();

        try {
            dataObj.put("objectId", this.objectId);
            dataObj.put("name", this.name);
            dataObj.put("surname", this.surname);
            dataObj.put("contactType", this.contactType);
            dataObj.put("status", this.status);
            dataObj.put("email", this.email);
            dataObj.put("dateOfBirth", this.dateOfBirth);
            dataObj.put("jobTitle", this.jobTitle);
            dataObj.put("mailingAddress1", this.mailingAddress1);
            dataObj.put("mailingAddress2", this.mailingAddress2);
            dataObj.put("mailingCity", this.mailingCity);
            dataObj.put("mailingCountry", this.mailingCountry);
            dataObj.put("mailingPostalCode", this.mailingPostalCode);
            dataObj.put("mailingState", this.mailingState);
            dataObj.put("mobile", this.mobile);
            dataObj.put("secondaryEmail", this.secondaryEmail);
            dataObj.put("telephone", this.telephone);
            dataObj.put("subscriberId", this.subscriberId);
            dataObj.put("accountId", this.accountId);
            dataObj.put("reportsToId", this.reportsToId);
            dataObj.put("uniqueId", this.uniqueId);
            dataObj.put("isPrimary", this.isPrimary);

            // May trigger a database query if the account has not been loaded yet.
            SubscriberAccount account = this.getBelongsToAccount();

            if(account != null) {

                JSONObject accountJson = account.toPostJSON();

                if (accountJson != null) {
                    dataObj.put("accountDefinition", accountJson);
                }
            }

            return dataObj;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Produces the same keys as toPostJSON, including the nested account built by the account's
     * toPostJSON.
     */
    public JSONObject toPutJSON() {

        JSONObject dataObj = new JSONObject();

        try {
            dataObj.put("objectId", this.objectId);
            dataObj.put("name", this.name);
            dataObj.put("surname", this.surname);
            dataObj.put("contactType", this.contactType);
            dataObj.put("status", this.status);
            dataObj.put("email", this.email);
            dataObj.put("dateOfBirth", this.dateOfBirth);
            dataObj.put("jobTitle", this.jobTitle);
            dataObj.put("mailingAddress1", this.mailingAddress1);
            dataObj.put("mailingAddress2", this.mailingAddress2);
            dataObj.put("mailingCity", this.mailingCity);
            dataObj.put("mailingCountry", this.mailingCountry);
            dataObj.put("mailingPostalCode", this.mailingPostalCode);
            dataObj.put("mailingState", this.mailingState);
            dataObj.put("mobile", this.mobile);
            dataObj.put("secondaryEmail", this.secondaryEmail);
            dataObj.put("telephone", this.telephone);
            dataObj.put("subscriberId", this.subscriberId);
            dataObj.put("accountId", this.accountId);
            dataObj.put("reportsToId", this.reportsToId);
            dataObj.put("uniqueId", this.uniqueId);
            dataObj.put("isPrimary", this.isPrimary);

            SubscriberAccount account = this.getBelongsToAccount();

            if(account != null) {

                JSONObject accountJson = account.toPostJSON();

                if (accountJson != null) {
                    dataObj.put("accountDefinition", accountJson);
                }
            }

            return dataObj;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Compares the strings from getName, so ordering is case-sensitive and depends on the padding
     * spaces. For example, a contact with only surname "Smith" yields " Smith", which sorts before
     * "Ann Lee" because a space comes before any letter.
     */
    @Override
    public int compareTo(Contact contact) {
        getName();
        contact.getName();
        getName().compareTo(contact.getName());
        return getName().compareTo(contact.getName());
    }

    /**
     * Never returns null, and the result always contains a space. Both null gives " ", name "Ann"
     * with surname null gives "Ann ", and surname "Lee" with name null gives " Lee".
     */
    public String getName() {
        if(this.name == null && this.surname == null) {
            return " ";
        } else if(this.name == null) {
            return " " + this.surname;
        } else if(this.surname == null) {
            return this.name + " ";
        } else {
            return this.name + " " + this.surname;
        }
    }
}
