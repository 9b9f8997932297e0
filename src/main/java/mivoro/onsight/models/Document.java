/*
 * Models a sales document (such as a quote or sales order) and moves it between the local
 * database, the server's JSON and upload queues. cursorToDocument and syncFromJson bring rows in
 * from a cursor or from server JSON, denormalising account and contact names into the row.
 * toJSONString builds the upload payload with lines and embedded account and contact definitions,
 * and updateWithNewJsonProperties applies the server's reply, copying server object ids onto the
 * local document and its lines. Lines, account and contact are loaded lazily through
 * OnSightDbRepository and cached in fields, and queue methods register the document or its
 * signature for later upload.
 */
package mivoro.onsight.models;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.services.AppConfiguration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("DefaultFileTemplate")
public class Document extends BaseEntity{
    public int id;
    public double discountedSellingPrice;
    public double totalTaxes;
    public double taxableTotal;
    public double feeTotal;
    public double subTotal;
    public Boolean customerTaxable;
    /**
     * Cache filled only by getBelongsToAccount, looked up by accountUniqueId.
     */
    private SubscriberAccount subscriberAccount;
    public String emailed;
    public String paid;
    public String printed;
    public String complete;
    public long documentId;
    public long createdById;
    public long subscriberId;
    public String uniqueId;
    public String modifiedAt;
    public String createdAt;
    public String type;
    public String status;
    public String documentStatus;
    public String paymentMethod;
    public String referenceNo;
    public Calendar calDate;
    /**
     * Filled by resetDocLines or by the caller; toJSONString iterates it, so it must be non-null
     * before serialising.
     */
    public List<DocumentLine> docLines;
    public int year;
    public int month;
    public int day;
    public long accountId = 0;
    public String accountName;
    public String accountEmail;
    public long contactId;
    public String contactName;
    public String contactEmail;
    /**
     * Server-side id; resetDocLines treats -1 as not yet assigned and then looks lines up by the
     * local id instead.
     */
    public long objectId;
    public String accountUniqueId;
    public String contactUniqueId;
    public String accountRefNo;
    public String notes;
    public String requiredAt;
    public String deliveredAt;
    public double discountPercentage;
    public double discountValue;
    public double total;
    public String signatureLocation;
    public String signatureFile;
    public boolean resetDocument = false;
    public double orderValue;
    public Double totalUnits;
    public double unitValue;

    /**
     * Cache filled only by getBelongsToContact, looked up by contactUniqueId.
     */
    private Contact contact;

    /**
     * Columns are read by position 0 to 42, so the query's projection must keep this order; fields
     * not read here (docLines, calDate, the caches and order totals) keep their defaults.
     */
    static public Document cursorToDocument(Cursor cursor) {
        Document document = new Document();

        document.id = cursor.getInt(0);
        document.modifiedAt = cursor.getString(1);
        document.createdAt = cursor.getString(2);
        document.type = cursor.getString(3);
        document.status = cursor.getString(4);
        document.documentStatus = cursor.getString(5);
        document.paymentMethod = cursor.getString(6);
        document.referenceNo = cursor.getString(7);
        document.year = cursor.getInt(8);
        document.month = cursor.getInt(9);
        document.day = cursor.getInt(10);
        document.accountId = cursor.getLong(11);
        document.accountName = cursor.getString(12);
        document.accountEmail = cursor.getString(13);
        document.contactId = cursor.getLong(14);
        document.contactName = cursor.getString(15);
        document.contactEmail = cursor.getString(16);
        document.accountRefNo = cursor.getString(17);
        document.notes = cursor.getString(18);
        document.requiredAt = cursor.getString(19);
        document.deliveredAt = cursor.getString(20);
        document.documentId = cursor.getLong(21);
        document.complete = cursor.getString(22);
        document.printed = cursor.getString(23);
        document.paid = cursor.getString(24);
        document.emailed = cursor.getString(25);
        document.discountPercentage = cursor.getDouble(26);
        document.discountValue = cursor.getDouble(27);
        document.signatureLocation = cursor.getString(28);
        document.signatureFile = cursor.getString(29);
        document.subscriberId = cursor.getLong(30);
        document.createdById = cursor.getLong(31);
        document.objectId = cursor.getLong(32);
        document.uniqueId = cursor.getString(33);
        document.accountUniqueId = cursor.getString(34);
        document.contactUniqueId = cursor.getString(35);
        // Stored as an integer flag: 1, or any non-zero value, gives true and 0 gives false.
        document.customerTaxable = cursor.getInt(36) !=0;
        document.subTotal = cursor.getDouble(37);
        document.feeTotal = cursor.getDouble(38);
        document.taxableTotal = cursor.getDouble(39);
        document.totalTaxes = cursor.getDouble(40);
        document.total = cursor.getDouble(41);
        document.discountedSellingPrice = cursor.getDouble(42);

        return document;
    }

    /**
     * Hashes only uniqueId to stay consistent with equals; a null uniqueId gives 31 * 1 + 0 = 31.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((uniqueId == null) ? 0 : uniqueId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;

        // Exact class match, so an instance of a subclass never equals a plain Document.
        if (getClass() != obj.getClass())
            return false;

        Document other = (Document) obj;
        // Identity is uniqueId alone; two documents that both have a null uniqueId count as equal.
        if (uniqueId == null) {
            if (other.uniqueId != null)
                return false;
        } else if (!uniqueId.equals(other.uniqueId))
            return false;

        return true;
    }

    /**
     * Every key is read with a strict getter, so a missing or mistyped key throws JSONException,
     * which the catch turns into a false result before anything is written.
     */
    static public Boolean syncFromJson(JSONObject jsonObject) {
        boolean success = true;
        try {
            String modifiedAt = jsonObject.getString("modifiedAt");
            // Drops the UTC marker, so 10:15:00Z becomes 10:15:00; replace removes every Z in the
            // string, not only the last one.
            modifiedAt = modifiedAt.replace("Z", "");

            String createdAt = jsonObject.getString("createdAt");
            createdAt = createdAt.replace("Z", "");

            String type = jsonObject.getString("type");
            String status = jsonObject.getString("status");
            String documentStatus = jsonObject.getString("documentStatus");
            String paymentMethod = jsonObject.getString("paymentMethod");
            String referenceNo = jsonObject.getString("referenceNo");
            int year = jsonObject.getInt("year");
            int month = jsonObject.getInt("month");
            int day = jsonObject.getInt("day");
            long accountId = jsonObject.getLong("accountId");
            long contactId = jsonObject.getLong("contactId");
            String accountRefNo = jsonObject.getString("accountRefNo");
            String notes = jsonObject.getString("notes");

            String requiredAt = jsonObject.getString("requiredAt");
            requiredAt = requiredAt.replace("Z", "");

            String deliveredAt = jsonObject.getString("deliveredAt");
            deliveredAt = deliveredAt.replace("Z", "");

            long documentId = jsonObject.getLong("documentId");
            String complete = jsonObject.getString("complete");

            String printed = jsonObject.getString("printed");
            String paid = jsonObject.getString("paid");
            String emailed = jsonObject.getString("emailed");
            Double discountPercentage = jsonObject.getDouble("discountPercentage");
            double discountValue = jsonObject.getDouble("discountValue");
            String signatureLocation = jsonObject.getString("signatureLocation");
            String signatureFile = jsonObject.getString("signatureFile");
            long subscriberId = jsonObject.getLong("subscriberId");
            long createdById = jsonObject.getLong("createdById");
            long objectId = jsonObject.getLong("objectId");
            String uniqueId = jsonObject.getString("uniqueId");
            String accountUniqueId = jsonObject.getString("accountUniqueId");
            String contactUniqueId = jsonObject.getString("contactUniqueId");
            boolean customerTaxable = jsonObject.getBoolean("customerTaxable");

            Double subTotal = jsonObject.getDouble("subTotal");
            Double feeTotal = jsonObject.getDouble("feeTotal");
            Double taxableTotal = jsonObject.getDouble("taxableTotal");
            Double totalTaxes = jsonObject.getDouble("totalTaxes");
            Double total = jsonObject.getDouble("total");
            Double discountedSellingPrice = jsonObject.getDouble("discountedSellingPrice");

            // The account is found by its server object id, and its name and email are copied into
            // the document row.
            SubscriberAccount subscriberAccount = OnSightDbRepository.getInstance().getSubscriberAccountByObjectId(accountId);
            String contactName = "";
            String contactEmail = "";

            // A contactId of 0 means no contact, and the stored contact name and email stay empty
            // strings.
            if (contactId != 0) {
                Contact contact = OnSightDbRepository.getInstance().getContactByObjectId(contactId);
                contactName = contact.getName();
                contactEmail = contact.email;
            }

            OnSightDbRepository.getInstance().insertOrUpdateDocument(
                    modifiedAt,
                    createdAt,
                    type,
                    status,
                    documentStatus,
                    paymentMethod,
                    referenceNo,
                    year,
                    month,
                    day,
                    accountId,
                    subscriberAccount.name,
                    subscriberAccount.email,
                    contactId,
                    contactName,
                    contactEmail,
                    accountRefNo,
                    notes,
                    requiredAt,
                    deliveredAt,
                    documentId,
                    complete,
                    printed,
                    paid,
                    emailed,
                    discountPercentage,
                    discountValue,
                    signatureLocation,
                    signatureFile,
                    subscriberId,
                    createdById,
                    objectId,
                    uniqueId,
                    accountUniqueId,
                    contactUniqueId,
                    customerTaxable,
                    subTotal,
                    feeTotal,
                    taxableTotal,
                    totalTaxes,
                    total,
                    discountedSellingPrice);

            // A signature download is queued only when both location and file name are non-empty.
            if (signatureFile != null && signatureLocation != null && signatureFile.length() > 0 && signatureLocation.length() > 0) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);

                // Creation and expiration are both set to the current time in
                // AppConfiguration.PreferredRecordDateFormat.
                String createDateStr = simpleDateFormat.format(new Date());
                String expirationDateStr = createDateStr;

                if (signatureLocation != null && !signatureLocation.equals("") && signatureFile != null && !signatureFile.equals("")) {
                    // With location sig, objectId 42 and file a.png this gives sig/42/a.png on a
                    // platform whose separator is a slash.
                    String fullPath = signatureLocation + File.separator + objectId + File.separator + signatureFile;
                    OnSightDbRepository.getInstance().insertDownloadQueue(objectId, fullPath, createDateStr, expirationDateStr, "Signature");
                }
            }
        } catch (Exception e) {
            // Any exception lands here, so a failure in the signature step can still return false
            // after the document row was written.
            Log.e("Entity Synchronization", "Error restoring document " + e.getStackTrace().toString());

            success = false;
        }

        return success;
    }

    /**
     * Builds the upload payload; requiredAt must be non-null for the replace below, and docLines
     * must already be loaded.
     */
    public String toJSONString() throws JSONException {
        boolean contactSet = getHasContact();

        // Puts the ISO T separator in place of the space, so a value shaped yyyy-MM-dd HH:mm:ss is
        // sent as yyyy-MM-ddTHH:mm:ss.
        String requiredAtStr = requiredAt.replace(" ", "T");

        JSONObject j = new JSONObject();

        j.put("paymentMethod", paymentMethod);
        j.put("year", year);
        j.put("month", month);
        j.put("day", day);
        j.put("accountId", accountId);
        j.put("contactId", contactId);
        j.put("contactSet", contactSet);
        j.put("accountRefNo", accountRefNo);
        j.put("documentId", documentId);
        j.put("notes", notes);
        j.put("requiredAt", requiredAtStr);
        j.put("subscriberId", subscriberId);
        j.put("createdById", createdById);

        // A null is replaced by an empty string so the key is always present, since org.json's put
        // with null removes the key.
        if (signatureFile != null) {
            j.put("signatureFile", signatureFile);
        } else {
            j.put("signatureFile", "");
        }

        j.put("discountPercentage", discountPercentage);
        j.put("discountValue", discountValue);
        j.put("uniqueId", uniqueId);
        j.put("type", type);
        j.put("createdAt", createdAt);
        j.put("modifiedAt", modifiedAt);
        j.put("customerTaxable", customerTaxable);

        j.put("subTotal", subTotal);
        j.put("feeTotal", feeTotal);
        j.put("taxableTotal", taxableTotal);
        j.put("totalTaxes", totalTaxes);
        j.put("total", total);
        j.put("discountedSellingPrice", discountedSellingPrice);

        JSONArray jLines = new JSONArray();

        // Lines are sent in list order, each serialised by DocumentLine.toJSON.
        for(int i = 0; i < docLines.size(); i++){
            DocumentLine l = docLines.get(i);

            jLines.put(l.toJSON());
        }

        j.put("lines", jLines);

        // The lookup is cached on first success, so later calls reuse the same account object.
        SubscriberAccount a = getBelongsToAccount();

        if(a != null){
            JSONObject aj = a.toPostJSON();

            if(aj != null){
                j.put("accountDefinition", aj);
            }
        }

        // Checked first so no contact lookup runs with a null or empty contactUniqueId.
        if(getHasContact()){
            Contact c = getBelongsToContact();

            if(c != null){
                JSONObject cj = c.toPostJSON();

                if(cj != null){
                    j.put("contactDefinition", cj);
                }
            }
        }

        return j.toString();
    }

    /**
     * Parses createdAt; if parsing fails the result holds the current time.
     */
    public Calendar getDate() {
        return calFromString(this.createdAt);
    }

    /**
     * Turns the first T into a space before parsing with AppConfiguration.PreferredDateFormat. On
     * a ParseException the calendar keeps the current time from Calendar.getInstance(); a null
     * string throws, since only ParseException is caught.
     */
    public Calendar calFromString(String strDate) {
        Calendar result = Calendar.getInstance();

        strDate = strDate.replaceFirst("T", " ");
        SimpleDateFormat sdf = new SimpleDateFormat(AppConfiguration.PreferredDateFormat);

        try {
            Date date = sdf.parse(strDate);
            result.setTime(date);
        } catch (ParseException ex) {
            Log.v("Document", "Exception occurred " + ex.getStackTrace().toString());
        }

        return result;
    }

    /**
     * Applies the server's reply after a push: the stored row takes the server's values, but local
     * account and contact names, emails and unique ids are kept. With updateLines the local lines
     * receive their server ids, and with loadSignature a signature upload is queued.
     */
    public void updateWithNewJsonProperties(String jsonContent, Context context, boolean updateLines, boolean loadSignature){
        try {
            JSONObject jsonObject = new JSONObject(jsonContent);

            // Accepts the document either at the top level or wrapped in a Data object.
            if(jsonObject.has("Data")){
                jsonObject = jsonObject.getJSONObject("Data");
            }

            String modifiedAt = convertDateFormat(jsonObject.getString("modifiedAt"));
            String createdAt = convertDateFormat(jsonObject.getString("createdAt"));
            String type = jsonObject.getString("type");
            String status = jsonObject.getString("status");
            String documentStatus = jsonObject.getString("documentStatus");
            String paymentMethod = jsonObject.getString("paymentMethod");
            String referenceNo = jsonObject.getString("referenceNo");
            int year = jsonObject.getInt("year");
            int month = jsonObject.getInt("month");
            int day = jsonObject.getInt("day");
            long accountId = jsonObject.getLong("accountId");
            long contactId = jsonObject.getLong("contactId");
            String accountRefNo = jsonObject.getString("accountRefNo");
            String notes = jsonObject.getString("notes");
            String requiredAt = convertDateFormat(jsonObject.getString("requiredAt"));
            String deliveredAt = convertDateFormat(jsonObject.getString("deliveredAt"));
            long documentId = jsonObject.getLong("documentId");
            String complete = jsonObject.getString("complete");
            String printed = jsonObject.getString("printed");
            String paid = jsonObject.getString("paid");
            String emailed = jsonObject.getString("emailed");
            Double discountPercentage = jsonObject.getDouble("discountPercentage");
            double discountValue = jsonObject.getDouble("discountValue");
            String signatureLocation = jsonObject.getString("signatureLocation");
            String signatureFile = jsonObject.getString("signatureFile");
            long subscriberId = jsonObject.getLong("subscriberId");
            long createdById = jsonObject.getLong("createdById");
            // Assigned to the field before the database update, so lines and logs below use the
            // server id.
            this.objectId = jsonObject.getLong("objectId");
            String uniqueId = jsonObject.getString("uniqueId");

            try {
                OnSightDbRepository.getInstance().updateDocument(
                        this.id,
                        modifiedAt,
                        createdAt,
                        type,
                        status,
                        documentStatus,
                        paymentMethod,
                        referenceNo,
                        year,
                        month,
                        day,
                        accountId,
                        this.accountName,
                        this.accountEmail,
                        contactId,
                        this.contactName,
                        this.contactEmail,
                        accountRefNo,
                        notes,
                        requiredAt,
                        deliveredAt,
                        documentId,
                        complete,
                        printed,
                        paid,
                        emailed,
                        discountPercentage,
                        discountValue,
                        signatureLocation,
                        signatureFile,
                        subscriberId,
                        createdById,
                        this.objectId,
                        uniqueId,
                        this.accountUniqueId,
                        this.contactUniqueId,
                        0);

                // Each local line takes the objectId of the first JSON line with the same
                // productId, and its documentId becomes this document's server objectId. A line
                // with no match is written back unchanged, and two local lines with one productId
                // both get the first match's objectId.
                if(updateLines) {
                    //Update the document lines
                    JSONArray jLines = jsonObject.getJSONArray("lines");
                    // Loaded by local id, since the server ids are only now being assigned.
                    List<DocumentLine> docLines = OnSightDbRepository.getInstance().documentLinesByDocumentId(this.id);

                    for(int l = 0; l < docLines.size(); l++){
                        DocumentLine line = docLines.get(l);

                        for(int jl = 0; jl < jLines.length(); jl++){
                            JSONObject jline = jLines.getJSONObject(jl);

                            if(jline.getLong("productId") == line.productId){
                                line.documentId = this.objectId;
                                line.objectId = jline.getLong("objectId");

                                break;
                            }
                        }

                        OnSightDbRepository.getInstance().updateDocumentLine(line.id,
                                line.modifiedAt,
                                line.createdAt,
                                line.quantity,
                                line.invoicedQuantity,
                                line.unitCost,
                                line.lineItemUnitCost,
                                line.discountPercentage,
                                line.discountUnitCost,
                                line.lineTotal,
                                line.totalTax,
                                line.description,
                                line.productId,
                                line.documentId,
                                line.subscriberId,
                                line.objectId,
                                line.position,
                                line.notes,
                                line.lineTaxable);
                    }
                }

                // A JSON null here is skipped, so the account is refreshed only when the server
                // sent a real object.
                if(jsonObject.has("accountDefinition")) {
                    Object o = jsonObject.get("accountDefinition");
                    if(o != JSONObject.NULL ){
                        JSONObject jAccount = (JSONObject)o;

                        if(jAccount != null){
                            SubscriberAccount a = getBelongsToAccount();

                            if(a != null){
                                a.updateWithNewJsonProperties(jAccount, true);
                            }
                        }
                    }
                }

                // Same handling as the account block, applied to the linked contact.
                if(jsonObject.has("contactDefinition")) {
                    Object o = jsonObject.get("contactDefinition");
                    if(o != JSONObject.NULL ){
                        JSONObject jContact= (JSONObject)o;

                        if(jContact != null){
                            Contact ct = getBelongsToContact();

                            if(ct != null){
                                ct.updateWithNewJsonProperties(jContact, true);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("Synchronization", String.format("Push of document %d to server failed with error %s", this.objectId, e.toString()));
            }
        } catch (Exception e) {
            Log.e("Synchronization", String.format("Push of document %d to server failed with error %s", this.id, e.toString()));
            return;
        }

        try {
            // Uses the signatureFile field, which this method does not change, so it follows the
            // signature held before the reply.
            if(loadSignature) {
                createSignatureUploadSyncQueueItem();
            }
        } catch (Exception e) {
            Log.e("Synchronization", String.format("Push of document %d to server failed with error %s", this.id, e.toString()));
        }
    }

    /**
     * Gives the same result as getHasContact.
     */
    public boolean hasContact(){
        return this.contactUniqueId != null && !this.contactUniqueId.isEmpty();
    }

    /**
     * True only for the exact, case-sensitive status Draft.
     */
    public boolean isDraft() {
        return this.documentStatus != null && this.documentStatus.equals("Draft");
    }

    public boolean isQuote() {
        return this.documentStatus != null && this.type.equals("Quote");
    }

    public boolean isSalesOrder() {
        return this.documentStatus != null && this.type.equals("SalesOrder");
    }

    public boolean hasSignature() {
        return signatureFile != null && !signatureFile.equals("");
    }

    /**
     * Keyed by the local id with status New and a 0 argument; createdAt is passed for both date
     * arguments.
     */
    public void createDocumentUploadSyncQueueItem() {
        Log.d("Synchronization", String.format("Creating document sync record for document %d", this.id));

        OnSightDbRepository.getInstance().insertOrUpdateSyncQueue(this.id,
                "New",
                0,
                SyncRecordType.Document.getValue(),
                this.createdAt,
                this.createdAt);
    }

    /**
     * Does nothing without a signature file; otherwise queues a Signature record keyed by the
     * local id, with modifiedAt for both dates.
     */
    public void createSignatureUploadSyncQueueItem() {
        if (hasSignature()) {
            Log.d("Synchronization", String.format("Creating signature sync record for document %d", this.id));

            OnSightDbRepository.getInstance().insertOrUpdateSyncQueue(this.id,
                    "New",
                    0,
                    SyncRecordType.Signature.getValue(),
                    this.modifiedAt,
                    this.modifiedAt);
        }
    }

    /**
     * Loads lines only while docLines is null, so an existing list is returned as is. If loading
     * throws, the error is logged and null is returned.
     */
    public List<DocumentLine> resetDocLines() {
        if (docLines == null) {
            try {
                if (objectId == -1) {
                    docLines = OnSightDbRepository.getInstance().documentLinesByDocumentId(id);
                } else {
                    docLines = OnSightDbRepository.getInstance().documentLinesByDocumentObjectId(objectId);
                }
            } catch (Exception e) {
                Log.d("DocumentView", String.format("Error loading document lines for document with id %d with error %s", this.objectId, e.toString()));
            }
        }

        return docLines;
    }

    /**
     * A null lookup result is not cached, so the lookup runs again on the next call.
     */
    public SubscriberAccount getBelongsToAccount(){
        if(this.subscriberAccount == null){
            this.subscriberAccount = OnSightDbRepository.getInstance().getSubscriberAccountByUniqueId(this.accountUniqueId);
        }

        return this.subscriberAccount;
    }

    public boolean getHasContact(){
        return this.contactUniqueId != null && !this.contactUniqueId.equals("");
    }

    /**
     * Same lazy pattern as getBelongsToAccount; a null result is looked up again on the next call.
     */
    public Contact getBelongsToContact(){
        if(this.contact == null){
            this.contact = OnSightDbRepository.getInstance().getContactByUniqueId(this.contactUniqueId);
        }

        return this.contact;
    }
}
