package mivoro.onsight.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import mivoro.onsight.models.DownloadQueue;
import mivoro.onsight.models.LogQueueItem;
import mivoro.onsight.models.SubscriberFormQuestion;
import mivoro.onsight.models.SubscriberFormQuestionOption;
import mivoro.onsight.models.SyncQueue;
import mivoro.onsight.models.User;
import mivoro.onsight.services.AppConfiguration;

/**
 * Wraps one SQLiteDatabase. Read methods copy rows into model lists and close their cursor before
 * returning. fetchContactsBySubscriberAndAccount is the exception: it returns an open cursor that
 * the caller owns and must close.
 */
public class OnSightDbRepository {

    // Database fields
    private SQLiteDatabase database;

    public List<SubscriberFormQuestion> getFormQuestionsByFormScreenObjectId(long formScreenId) {

        List<SubscriberFormQuestion> formQuestions = new ArrayList<>();

        // Only Active questions are returned, ordered by position. An empty result gives an empty
        // list, never null.
        Cursor cursor = database.query("FormQuestion", FormQuestionTable.Columns, "form_screen_id = " + formScreenId + " and status = 'Active'", null, null, null, "position asc");

        //Loop through entity array
        if (cursor.moveToFirst()) {
            // moveToFirst returns false for an empty result, so the loop is skipped and the cursor
            // is still closed below.
            while (!cursor.isAfterLast()) {
                SubscriberFormQuestion formQuestion = SubscriberFormQuestion.cursorToSubscriberFormQuestion(cursor);
                formQuestions.add(formQuestion);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return formQuestions;

    }

    public List<SubscriberFormQuestionOption> getFormQuestionOptionsByFormQuestionObjectId(long formQuestionId) {

        List<SubscriberFormQuestionOption> formQuestionOptionsList = new ArrayList<>();

        // Options are not filtered by status, unlike questions and users, so every option of the
        // question is returned.
        Cursor cursor = database.query("FormQuestionOption", FormQuestionOptionTable.Columns, "form_question_id = " + formQuestionId, null, null, null, "position asc");

        //Loop through entity array
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                SubscriberFormQuestionOption formQuestionOption = SubscriberFormQuestionOption.cursorToSubscriberFormQuestionOption(cursor);
                formQuestionOptionsList.add(formQuestionOption);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return formQuestionOptionsList;

    }

    public List<User> getUsersBySubscriber(long subscriberId) {

        List<User> usersList = new ArrayList<>();

        // Only Active users are returned, sorted by first name.
        Cursor cursor = database.query("User", UserTable.Columns, "subscriber_id = " + subscriberId + " and status = 'Active'", null, null, null, "first_name asc");

        //Loop through entity array
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                User user = User.cursorToUser(cursor);
                usersList.add(user);
                cursor.moveToNext();

            }
        }
        cursor.close();

        return usersList;
    }

    public long countCustomerWithName(String accountName, long subscriberId) {
        String queryString = String.format("select count(*) from Account where subscriber_id = " + subscriberId + " and status = 'Active' and name like ?");
        // The name is bound as the LIKE pattern, so any % or _ in it acts as a wildcard. Without
        // wildcards, SQLite compares ASCII letters case-insensitively. A null name becomes the
        // text "null" through String.valueOf, not a SQL NULL.
        Cursor cur = database.rawQuery(queryString, new String[]{String.valueOf(accountName)});
        //noinspection ConstantConditions
        cur.moveToFirst();
        long count = cur.getLong(0);
        cur.close();
        return count;

    }

    public Cursor fetchContactsBySubscriberAndAccount(long subscriberId, long contactId, long accountId) {

        // The contact rows name their id column object_id, while the placeholder row calls it _id.
        // Both parts have the id at index 0 and the name at index 1. In SQLite, concatenating with
        // a NULL surname makes the whole name NULL.
        Cursor c = database.rawQuery("select object_id, \"name\" || ' ' || \"surname\" as name from Contact where subscriber_id = " + subscriberId + " and status = 'Active' and object_id != " + contactId + " and accountId = " + accountId + " order by name, surname", null);

        //Dummy cursor for picker defaulting
        String[] columns = new String[]{"_id", "name"};
        MatrixCursor selectDummy = new MatrixCursor(columns);
        // The placeholder is always the first row, so a picker defaults to it. An id of 0 marks
        // "no contact chosen".
        selectDummy.addRow(new String[]{"0", "[Select Contact]"});

        // Placeholder first, then the matching contacts; the contact passed as contactId is left
        // out.
        Cursor[] cursors = {selectDummy, c};

        Cursor extras = new MergeCursor(cursors);

        return extras;

    }

    //------Custom Inserts-------/

    public void insertOrUpdateContact(long object_id, String name, String surname, String status, String contactType, String assistantname,
                                      String assistantPhone, String comment, String department, String email, String dob, String jobTitle,
                                      String mailingAddress1, String mailingAddress2, String mailingCity, String mailingCountry, String mailingPostalCode,
                                      String mailingState, String mobile, String secondaryEmail, String telephone, String modifiedAt,
                                      String createdAt, long subscriber_id, long accountId, long reportsToId, boolean isPrimary,
                                      String uniqueId, String accountUniqueId) {

        // Upsert keyed on object_id: if a row exists it is updated, otherwise a new row is
        // inserted. Every column is overwritten on update, created_at included.
        ContentValues cv = new ContentValues();

        cv.put("object_id", object_id);
        cv.put("name", name);
        cv.put("surname", surname);
        cv.put("status", status);
        cv.put("contactType", contactType);
        cv.put("assistantName", assistantname);
        cv.put("assistantPhone", assistantPhone);
        cv.put("comment", comment);
        cv.put("department", department);
        cv.put("email", email);
        cv.put("dateOfBirth", dob);
        cv.put("jobTitle", jobTitle);
        cv.put("mailingAddress1", mailingAddress1);
        cv.put("mailingAddress2", mailingAddress2);
        cv.put("mailingCity", mailingCity);
        cv.put("mailingCountry", mailingCountry);
        cv.put("mailingPostalCode", mailingPostalCode);
        cv.put("mailingState", mailingState);
        cv.put("mobile", mobile);
        cv.put("secondaryEmail", secondaryEmail);
        cv.put("telephone", telephone);
        cv.put("modified_at", modifiedAt);
        cv.put("created_at", createdAt);
        cv.put("subscriber_id", subscriber_id);
        cv.put("accountId", accountId);
        cv.put("reportsToId", reportsToId);
        // ContentValues stores the boolean as 1 or 0 in SQLite.
        cv.put("isPrimary", isPrimary);
        cv.put("uniqueId", uniqueId);
        cv.put("account_uniqueId", accountUniqueId);

        Cursor cur = null;
        try {
            cur = database.query("Contact", ContactTable.Columns, "object_id = " + object_id, null, null, null, null);

            //Update existing contact
            if (cur.moveToFirst()) {
                // Closed early on the update path. On the insert path the cursor stays open until
                // the finally block closes it.
                cur.close();

                database.update("Contact", cv, "object_id = " + object_id, null);

            }
            //Insert new contact
            else {
                database.insertOrThrow("Contact", null, cv);
            }
        } catch (SQLiteConstraintException ex) {
            Log.e("Database", "An exception occurred updating database " + Arrays.toString(ex.getStackTrace()));
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

    }

    public void insertOrUpdateTaxType(long object_id, long subscriber_id, String name, String charge_type, String status, String value,
                                      String created_at, String modified_at, String cap_value, long tax_type_id) {

        ContentValues cv = new ContentValues();
        cv.put("object_id", object_id);
        cv.put("subscriber_id", subscriber_id);
        cv.put("name", name);
        cv.put("charge_type", charge_type);
        cv.put("status", status);
        cv.put("value", value);
        cv.put("created_at", created_at);
        cv.put("modified_at", modified_at);
        cv.put("cap_value", cap_value);
        cv.put("tax_type_id", tax_type_id);

        Cursor cur = null;
        try {
            // Same upsert-by-object_id pattern as Contact, but failures are printed instead of
            // logged.
            cur = database.query("TaxType", TaxTypeTable.Columns, "object_id = " + object_id, null, null, null, null);
            //Update existing tax type
            if (cur.moveToFirst()) {
                cur.close();
                database.update("TaxType", cv, "object_id = " + object_id, null);
            }
            //Insert new tax type
            else {
                cur.close();
                database.insertOrThrow("TaxType", null, cv);
            }
        } catch (SQLiteConstraintException ex) {
            ex.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
    }

    /**
     * The order here is the reverse of the Contact and TaxType methods. It inserts first, and only
     * a constraint failure triggers a lookup by object_id and an update. If the conflict comes
     * from a different unique column and no row has this object_id, nothing is written and no
     * error reaches the caller.
     */
    public void insertOrUpdateDeletedEntity(long object_id, long subscriber_id, String entity_type, long entity_id,
                                            String created_at, String modified_at) {

        ContentValues cv = new ContentValues();
        cv.put("object_id", object_id);
        cv.put("subscriber_id", subscriber_id);
        cv.put("entity_type", entity_type);
        cv.put("entity_id", entity_id);
        cv.put("created_at", created_at);
        cv.put("modified_at", modified_at);


        Cursor cur = null;
        try {

            // On success no cursor is opened, so cur stays null and the finally block does
            // nothing.
            database.insertOrThrow("DeletedEntity", null, cv);
        } catch (SQLiteConstraintException ex) {
            //Update existing deleted entity
            cur = database.query("DeletedEntity", DeletedEntityTable.Columns, "object_id = " + object_id, null, null, null, null);
            if (cur.moveToFirst()) {

                cur.close();
                database.update("DeletedEntity", cv, "object_id = " + object_id, null);
            }
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
    }

    /**
     * Same insert-first pattern as DeletedEntity. Note that subscriber_id arrives here as an int,
     * while the other methods take a long.
     */
    public void insertOrUpdateProductImage(long object_id, long product_id, String source, String imagelocation,
                                           String caption, String status, String created_at, String modified_at, int subscriber_id) {

        ContentValues cv = new ContentValues();
        cv.put("object_id", object_id);
        cv.put("product_id", product_id);
        cv.put("source", source);
        cv.put("imagelocation", imagelocation);
        cv.put("caption", caption);
        cv.put("status", status);
        cv.put("created_at", created_at);
        cv.put("modified_at", modified_at);
        cv.put("subscriber_id", subscriber_id);

        Cursor cur = null;
        try {

            database.insertOrThrow("ProductImage", null, cv);
        } catch (SQLiteConstraintException ex) {

            //Update existing product image
            cur = database.query("ProductImage", ProductImageTable.Columns, "object_id = " + object_id, null, null, null, null);
            if (cur.moveToFirst()) {
                cur.close();
                database.update("ProductImage", cv, "object_id = " + object_id, null);
            }
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

    }

    /**
     * Despite its name, this method always inserts and never updates. Every exception is logged
     * and swallowed, so a failed enqueue is invisible to the caller.
     */
    public void insertOrUpdateSyncQueue(long object_id, String action, int retry_count, int type, String date_added, String wait_until) {

        ContentValues cv = new ContentValues();
        cv.put("action", action);
        cv.put("object_id", object_id);
        cv.put("retry_count", 0);
        cv.put("type", type);
        cv.put("date_added", date_added);
        cv.put("wait_until", wait_until);

        //Insert new entry into SyncQueue
        try {
            database.insertOrThrow("SyncQueue", null, cv);
        } catch (SQLiteConstraintException ex) {
            Log.e("Database", "An exception occurred updating database " + Arrays.toString(ex.getStackTrace()));
        } catch (Exception e) {
            Log.e("Database", "An exception occurred updating database " + Arrays.toString(e.getStackTrace()));
        }


    }

    //---------Custom Getters---------//

    public List<SyncQueue> getSyncQueueData() {

        List<SyncQueue> syncQueueList = new ArrayList<>();

        // Rows whose retry_count has reached AppConfiguration.MaximumSyncQueueRetryAttempts are
        // left out. For example, with a maximum of 3, only rows with counts 0, 1 and 2 come back.
        // Results are sorted by ascending type, so lower types are handled first.
        Cursor cursor = database.query("SyncQueue", SyncQueueTable.Columns, "retry_count < " + AppConfiguration.MaximumSyncQueueRetryAttempts, null, null, null, "type");
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                SyncQueue syncQueue = SyncQueue.cursorToSyncQueue(cursor);
                syncQueueList.add(syncQueue);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return syncQueueList;

    }

    public List<LogQueueItem> getLogQueueData() {

        List<LogQueueItem> logQueueList = new ArrayList<>();

        // With no filter or ORDER BY, rows come back in whatever order SQLite returns them.
        Cursor cursor = database.query("LogQueue", LogQueueTable.Columns, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                LogQueueItem logQueueItem = LogQueueItem.cursorToLogQueueItem(cursor);
                logQueueList.add(logQueueItem);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return logQueueList;
    }

    public List<DownloadQueue> getDownloadQueueData() {

        List<DownloadQueue> downloadQueueList = new ArrayList<>();

        // Unfiltered and unordered, like the log queue.
        Cursor cursor = database.query("DownloadQueue", DownloadQueueTable.Columns, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                DownloadQueue downloadQueueItem = DownloadQueue.cursorToDownloadQueue(cursor);
                downloadQueueList.add(downloadQueueItem);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return downloadQueueList;

    }

    //---------Create, Update and Delete---------//

    public void insertOrUpdateDocumentLine(String modifiedAt, String createdAt, Double quantity, Double invoicedQuantity, double unitCost,
                                           double lineItemUnitCost, double discountPercentage, double discountUnitCost, double lineTotal, double totalTax,
                                           String  description, long productId, long documentId, long subscriberId, long objectId, String imagePath, String productCode, int position, String notes, Boolean lineTaxable)
    {
        // Upsert of a DocumentLine by object_id. Only the insert's constraint failure is caught;
        // exceptions from the query or update propagate, and the finally block still closes the
        // cursor.
        ContentValues cv = new ContentValues();
        cv.put("modified_at", modifiedAt);
        cv.put("created_at", createdAt);
        cv.put("quantity", quantity);
        cv.put("invoiced_quantity", invoicedQuantity);
        cv.put("unit_cost", unitCost);
        cv.put("line_item_unit_cost", lineItemUnitCost);
        cv.put("discount_percentage", discountPercentage);
        cv.put("discount_unit_cost", discountUnitCost);
        cv.put("line_total", lineTotal);
        cv.put("total_tax", totalTax);
        cv.put("description", description);
        cv.put("product_id", productId);
        cv.put("document_id", documentId);
        cv.put("subscriber_id", subscriberId);
        cv.put("object_id", objectId);
        cv.put("image", imagePath);
        cv.put("product_code", productCode);
        cv.put("position", position);
        cv.put("notes", notes);
        // A null Boolean or Double is stored as SQL NULL rather than as 0.
        cv.put("line_taxable", lineTaxable);

        Cursor cur = null;
        try {

                cur = database.query("DocumentLine", DocumentLineTable.Columns, "object_id = " + objectId, null, null, null, null);

                //Update existing document line
                if (cur.moveToFirst()) {

                    cur.close();
                    database.update("DocumentLine", cv, "object_id = " + objectId, null);

                }
                //Insert new Document line
                else {
                    try {
                        database.insertOrThrow("DocumentLine", null, cv);
                    } catch (SQLiteConstraintException ex) {
                        Log.e("Database", "An exception occurred updating database " + Arrays.toString(ex.getStackTrace()));
                    }
                }

        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }


    }

    /**
     * Insert only. Unlike insertOrUpdateDocumentLine, this writes no image or product_code
     * columns, and position is a long here.
     */
    public void createDocumentLine(String modifiedAt, String createdAt, Double quantity, Double invoicedQuantity, double unitCost,
                                   double lineItemUnitCost, double discountPercentage, double discountUnitCost, double lineTotal, double totalTax,
                                   String  description, long productId, long documentId, long subscriberId, long objectId, long position, String notes, Boolean lineTaxable)
    {
        ContentValues cv = new ContentValues();
        cv.put("modified_at", modifiedAt);
        cv.put("created_at", createdAt);
        cv.put("quantity", quantity);
        cv.put("invoiced_quantity", invoicedQuantity);
        cv.put("unit_cost", unitCost);
        cv.put("line_item_unit_cost", lineItemUnitCost);
        cv.put("discount_percentage", discountPercentage);
        cv.put("discount_unit_cost", discountUnitCost);
        cv.put("line_total", lineTotal);
        cv.put("total_tax", totalTax);
        cv.put("description", description);
        cv.put("product_id", productId);
        cv.put("document_id", documentId);
        cv.put("subscriber_id", subscriberId);
        cv.put("object_id", objectId);
        cv.put("position", position);
        cv.put("notes", notes);
        cv.put("line_taxable", lineTaxable);

        try {
            database.insertOrThrow("DocumentLine", null, cv);
        } catch (SQLiteConstraintException ex) {
            Log.e("Database", "An exception occurred updating database " + Arrays.toString(ex.getStackTrace()));
        }
    }

    /**
     * Keyed on the local _id rather than object_id. _id is written back with its own value, and if
     * no row has that _id nothing changes. Exceptions are not caught.
     */
    public void updateDocumentLine(int id, String modifiedAt, String createdAt, Double quantity, Double invoicedQuantity, double unitCost,
                                   double lineItemUnitCost, double discountPercentage, double discountUnitCost, double lineTotal, double totalTax,
                                   String  description, long productId, long documentId, long subscriberId, long objectId,  int position, String notes, Boolean lineTaxable)
    {
        Cursor cur = null;

        ContentValues cv = new ContentValues();

        cv.put("_id", id);
        cv.put("modified_at", modifiedAt);
        cv.put("created_at", createdAt);
        cv.put("quantity", quantity);
        cv.put("invoiced_quantity", invoicedQuantity);
        cv.put("unit_cost", unitCost);
        cv.put("line_item_unit_cost", lineItemUnitCost);
        cv.put("discount_percentage", discountPercentage);
        cv.put("discount_unit_cost", discountUnitCost);
        cv.put("line_total", lineTotal);
        cv.put("total_tax", totalTax);
        cv.put("description", description);
        cv.put("product_id", productId);
        cv.put("document_id", documentId);
        cv.put("subscriber_id", subscriberId);
        cv.put("object_id", objectId);
        cv.put("position", position);
        cv.put("notes", notes);
        cv.put("line_taxable", lineTaxable);

        cur = database.query("DocumentLine", DocumentLineTable.Columns, "_id = " + id, null, null, null, null);
        //Update existing document line
        if (cur.moveToFirst()) {
            cur.close();
            database.update("DocumentLine", cv, "_id = " + id, null);

        } else {
            // Closed on both branches, since this method has no finally block.
            cur.close();
        }

    }

    /**
     * Inserts only, with no update path. The return value is the SQLite rowid that insertOrThrow
     * hands back, not the objectId argument. It stays 0 when a constraint rejects the row, so
     * callers can test for 0 to detect a failed insert.
     */
    public long createDocument(String modifiedAt, String createdAt, String type, String status, String documentStatus,
                               String paymentMethod, String referenceNumber, int year, int month, int day, long accountId,
                               String accountName, String accountEmail, long contactId, String contactName, String contactEmail,
                               String accountRefNumber, String notes, String requiredAt, String deliveredAt, long documentId,
                               String complete, String printed, String paid, String emailed, double discountPercentage,
                               double discountValue, String signatureLocation, String signatureFile, long subscriberId,
                               long createdById, long objectId, String uniqueId, String accountUniqueId, String contactUniqueId, boolean customerTaxable,
                               double subTotal, double feeTotal, double taxableTotal, double totalTaxes, double total, double discountedSellingPrice, int device_created) {

        ContentValues cv = new ContentValues();
        cv.put("modified_at", modifiedAt);
        cv.put("created_at", createdAt);
        cv.put("type", type);
        cv.put("status", status);
        cv.put("documentStatus", documentStatus);
        cv.put("paymentMethod", paymentMethod);
        cv.put("referenceNo", referenceNumber);
        cv.put("year", year);
        cv.put("month", month);
        cv.put("day", day);
        cv.put("accountId", accountId);
        cv.put("accountName", accountName);
        cv.put("accountEmail", accountEmail);
        cv.put("contactId", contactId);
        cv.put("contactName", contactName);
        cv.put("contactEmail", contactEmail);
        cv.put("accountRefNo", accountRefNumber);
        cv.put("notes", notes);
        cv.put("requiredAt", requiredAt);
        cv.put("deliveredAt", deliveredAt);
        cv.put("documentId", documentId);
        cv.put("complete", complete);
        cv.put("printed", printed);
        cv.put("paid", paid);
        cv.put("emailed", emailed);
        cv.put("discountPercentage", discountPercentage);
        cv.put("discountValue", discountValue);
        cv.put("signatureLocation", signatureLocation);
        cv.put("signatureFile", signatureFile);
        cv.put("subscriber_id", subscriberId);
        cv.put("createdById", createdById);
        cv.put("object_id", objectId);
        cv.put("uniqueId", uniqueId);
        cv.put("account_uniqueId", accountUniqueId);
        cv.put("contact_uniqueId", contactUniqueId);
        cv.put("customer_taxable", customerTaxable);
        cv.put("sub_total", subTotal);
        cv.put("fee_total", feeTotal);
        cv.put("taxable_total", taxableTotal);
        cv.put("total_taxes", totalTaxes);
        cv.put("total", total);
        cv.put("discounted_selling_price", discountedSellingPrice);
        // Stored as given; this method never derives or checks it.
        cv.put("device_created", device_created);

        long documentObjectId = 0;

        try {

            documentObjectId = database.insertOrThrow("Document", null, cv);

        } catch (SQLiteConstraintException e) {
            Log.e("Database", "An exception occurred updating database " + Arrays.toString(e.getStackTrace()));
        }

        return documentObjectId;

    }


}
