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
import mivoro.onsight.models.ProductAccountGroup;
import mivoro.onsight.models.ProductCustomField;
import mivoro.onsight.models.ScheduledActivity;
import mivoro.onsight.models.ScheduledActivityForm;
import mivoro.onsight.models.ScheduledActivityInstance;
import mivoro.onsight.models.SubscriberAccountCustomField;
import mivoro.onsight.models.SubscriberAccountGroup;
import mivoro.onsight.models.SubscriberForm;
import mivoro.onsight.models.SubscriberFormQuestion;
import mivoro.onsight.models.SubscriberFormQuestionOption;
import mivoro.onsight.models.SubscriberFormQuestionOptionChoice;
import mivoro.onsight.models.SubscriberFormQuestionResponse;
import mivoro.onsight.models.SubscriberFormQuestionRow;
import mivoro.onsight.models.SubscriberFormResponse;
import mivoro.onsight.models.SubscriberFormScreen;
import mivoro.onsight.models.TaxType;

public class OnSightDbRepository {

    // Database fields
    private SQLiteDatabase database;

    /**
     * Overwrites every listed column of the row whose local _id equals the field's id. The update
     * count is ignored, so an id that matches no row changes nothing and reports nothing. A
     * constraint failure is logged and swallowed, and any other database exception reaches the
     * caller. The other update methods below follow the same pattern, each for its own table.
     */
    public void updateAccountCustomField(SubscriberAccountCustomField subscriberAccountCustomField) {

        ContentValues values = new ContentValues();
        values.put("name", subscriberAccountCustomField.name);
        values.put("subscriber_id", subscriberAccountCustomField.subscriberId);
        values.put("modified_at", subscriberAccountCustomField.modifiedAt);
        values.put("created_at", subscriberAccountCustomField.createdAt);
        values.put("object_id", subscriberAccountCustomField.objectId);
        values.put("value", subscriberAccountCustomField.value);
        values.put("to_be_deleted", subscriberAccountCustomField.toBeDeleted);
        values.put("account_id", subscriberAccountCustomField.accountId);
        try {
            database.update("AccountCustomField", values, "_id" + " = " + subscriberAccountCustomField.id, null);
        } catch (SQLiteConstraintException e) {
            Log.e("Database", "An exception occurred updating database " + e.getMessage());
        }
    }

    public void updateProductCustomField(ProductCustomField productCustomField) {

        ContentValues values = new ContentValues();
        values.put("name", productCustomField.name);
        values.put("subscriber_id", productCustomField.subscriberId);
        values.put("modified_at", productCustomField.modifiedAt);
        values.put("created_at", productCustomField.createdAt);
        values.put("object_id", productCustomField.objectId);
        values.put("value", productCustomField.value);
        values.put("to_be_deleted", productCustomField.toBeDeleted);
        values.put("product_id", productCustomField.productId);
        try {
            database.update("ProductCustomField", values, "_id" + " = " + productCustomField.id, null);
        } catch (SQLiteConstraintException e) {
            Log.e("Database", "An exception occurred updating database " + e.getMessage());
        }
    }

    public void updateProductAccountGroup(ProductAccountGroup productAccountGroup) {

        ContentValues values = new ContentValues();
        values.put("product_id", productAccountGroup.productId);
        values.put("group_id", productAccountGroup.groupId);
        values.put("available", productAccountGroup.available);
        values.put("price", productAccountGroup.price);
        values.put("discount_percentage", productAccountGroup.discountPercentage);
        values.put("status", productAccountGroup.status);
        values.put("subscriber_id", productAccountGroup.subscriberId);
        values.put("modified_at", productAccountGroup.modifiedAt);
        values.put("created_at", productAccountGroup.createdAt);
        values.put("object_id", productAccountGroup.objectId);
        try {
            database.update("ProductAccountGroup", values, "_id" + " = " + productAccountGroup.id, null);
        } catch (SQLiteConstraintException e) {
            Log.e("Database", "An exception occurred updating database " + e.getMessage());
        }
    }

    /**
     * The columns requiresCustomer and forceGpsTracking are camelCase here, while
     * ScheduledActivity uses force_gps_tracking. Each key must match the column name of its own
     * table exactly.
     */
    public void updateForm(SubscriberForm subscriberForm) {

        ContentValues values = new ContentValues();
        values.put("name", subscriberForm.name);
        values.put("status", subscriberForm.status);
        values.put("requiresCustomer", subscriberForm.requiresCustomer);
        values.put("forceGpsTracking", subscriberForm.forceGpsTracking);
        values.put("subscriber_id", subscriberForm.subscriberId);
        values.put("modified_at", subscriberForm.modifiedAt);
        values.put("created_at", subscriberForm.createdAt);
        values.put("object_id", subscriberForm.objectId);
        try {
            database.update("Form", values, "_id" + " = " + subscriberForm.id, null);
        } catch (SQLiteConstraintException e) {
            Log.e("Database", "An exception occurred updating database " + e.getMessage());
        }
    }

    public void updateFormScreen(SubscriberFormScreen subscriberFormScreen) {

        ContentValues values = new ContentValues();
        values.put("name", subscriberFormScreen.name);
        values.put("status", subscriberFormScreen.status);
        values.put("form_id", subscriberFormScreen.formId);
        values.put("position", subscriberFormScreen.position);
        values.put("subscriber_id", subscriberFormScreen.subscriberId);
        values.put("modified_at", subscriberFormScreen.modifiedAt);
        values.put("created_at", subscriberFormScreen.createdAt);
        values.put("object_id", subscriberFormScreen.objectId);
        try {
            database.update("FormScreen", values, "_id" + " = " + subscriberFormScreen.id, null);
        } catch (SQLiteConstraintException e) {
            Log.e("Database", "An exception occurred updating database " + e.getMessage());
        }
    }

    public void updateFormQuestion(SubscriberFormQuestion subscriberFormQuestion) {

        ContentValues values = new ContentValues();
        values.put("form_screen_id", subscriberFormQuestion.formScreenId);
        values.put("status", subscriberFormQuestion.status);
        values.put("required", subscriberFormQuestion.required);
        values.put("inactive_products_included", subscriberFormQuestion.inactiveProductsIncluded);
        values.put("question_type", subscriberFormQuestion.questionType);
        // The lowestCategoryId field is stored in the column named lowest_category.
        values.put("lowest_category", subscriberFormQuestion.lowestCategoryId);
        values.put("position", subscriberFormQuestion.position);
        values.put("question_text", subscriberFormQuestion.questionText);
        values.put("subscriber_id", subscriberFormQuestion.subscriberId);
        values.put("modified_at", subscriberFormQuestion.modifiedAt);
        values.put("created_at", subscriberFormQuestion.createdAt);
        values.put("object_id", subscriberFormQuestion.objectId);
        values.put("rows", subscriberFormQuestion.rows);
        try {
            database.update("FormQuestion", values, "_id" + " = " + subscriberFormQuestion.id, null);
        } catch (SQLiteConstraintException e) {
            Log.e("Database", "An exception occurred updating database " + e.getMessage());
        }
    }

    public void updateFormQuestionRow(SubscriberFormQuestionRow subscriberFormQuestionRow) {

        ContentValues values = new ContentValues();
        values.put("form_question_id", subscriberFormQuestionRow.formQuestionId);
        values.put("status", subscriberFormQuestionRow.status);
        values.put("name", subscriberFormQuestionRow.name);
        values.put("position", subscriberFormQuestionRow.position);
        values.put("subscriber_id", subscriberFormQuestionRow.subscriberId);
        values.put("modified_at", subscriberFormQuestionRow.modifiedAt);
        values.put("created_at", subscriberFormQuestionRow.createdAt);
        values.put("object_id", subscriberFormQuestionRow.objectId);
        try {
            database.update("FormQuestionRow", values, "_id" + " = " + subscriberFormQuestionRow.id, null);
        } catch (SQLiteConstraintException e) {
            Log.e("Database", "An exception occurred updating database " + e.getMessage());
        }
    }

    public void updateFormQuestionOption(SubscriberFormQuestionOption subscriberFormQuestionOption) {

        ContentValues values = new ContentValues();
        values.put("form_question_id", subscriberFormQuestionOption.formQuestionId);
        values.put("position", subscriberFormQuestionOption.position);
        values.put("question_option_type", subscriberFormQuestionOption.questionOptionType);
        values.put("name", subscriberFormQuestionOption.name);
        values.put("value", subscriberFormQuestionOption.value);
        values.put("subscriber_id", subscriberFormQuestionOption.subscriberId);
        values.put("modified_at", subscriberFormQuestionOption.modifiedAt);
        values.put("created_at", subscriberFormQuestionOption.createdAt);
        values.put("object_id", subscriberFormQuestionOption.objectId);
        try {
            database.update("FormQuestionOption", values, "_id" + " = " + subscriberFormQuestionOption.id, null);
        } catch (SQLiteConstraintException e) {
            Log.e("Database", "An exception occurred updating database " + e.getMessage());
        }
    }

    public void updateFormQuestionOptionChoice(SubscriberFormQuestionOptionChoice subscriberFormQuestionOptionChoice) {

        ContentValues values = new ContentValues();
        values.put("form_question_option_id", subscriberFormQuestionOptionChoice.formQuestionOptionId);
        values.put("position", subscriberFormQuestionOptionChoice.position);
        values.put("name", subscriberFormQuestionOptionChoice.name);
        values.put("subscriber_id", subscriberFormQuestionOptionChoice.subscriberId);
        values.put("modified_at", subscriberFormQuestionOptionChoice.modifiedAt);
        values.put("created_at", subscriberFormQuestionOptionChoice.createdAt);
        values.put("object_id", subscriberFormQuestionOptionChoice.objectId);
        values.put("status", subscriberFormQuestionOptionChoice.status);
        try {
            database.update("FormQuestionOptionChoice", values, "_id" + " = " + subscriberFormQuestionOptionChoice.id, null);
        } catch (SQLiteConstraintException e) {
            Log.e("Database", "An exception occurred updating database " + e.getMessage());
        }
    }

    public void updateFormResponse(SubscriberFormResponse subscriberFormResponse) {

        ContentValues values = new ContentValues();
        values.put("object_id", subscriberFormResponse.objectId);
        values.put("modified_at", subscriberFormResponse.modifiedAt);
        values.put("created_at", subscriberFormResponse.createdAt);
        values.put("unique_id", subscriberFormResponse.uniqueId);
        values.put("subscriber_id", subscriberFormResponse.subscriberId);
        values.put("account_id", subscriberFormResponse.accountId);
        values.put("contact_id", subscriberFormResponse.contactId);
        values.put("form_id", subscriberFormResponse.formId);
        values.put("location", subscriberFormResponse.location);
        values.put("created_by", subscriberFormResponse.createdBy);
        // The form response is linked to a scheduled activity instance by its instance key, not by
        // its row id.
        values.put("scheduled_activity_instance_key", subscriberFormResponse.scheduledActivityInstanceKey);
        try {
            database.update("FormResponse", values, "_id" + " = " + subscriberFormResponse.id, null);
        } catch (SQLiteConstraintException e) {
            Log.e("Database", "An exception occurred updating database " + e.getMessage());
        }
    }

    public void updateFormQuestionResponse(SubscriberFormQuestionResponse subscriberFormQuestionResponse) {

        ContentValues values = new ContentValues();
        values.put("object_id", subscriberFormQuestionResponse.objectId);
        values.put("modified_at", subscriberFormQuestionResponse.modifiedAt);
        values.put("created_at", subscriberFormQuestionResponse.createdAt);
        values.put("unique_id", subscriberFormQuestionResponse.uniqueId);
        values.put("option_value", subscriberFormQuestionResponse.optionValue);
        values.put("option_data", subscriberFormQuestionResponse.optionData);
        values.put("subscriber_id", subscriberFormQuestionResponse.subscriberId);
        values.put("product_id", subscriberFormQuestionResponse.productId);
        values.put("form_response_id", subscriberFormQuestionResponse.formResponseId);
        values.put("form_question_id", subscriberFormQuestionResponse.formQuestionId);
        values.put("form_question_option_id", subscriberFormQuestionResponse.formQuestionOptionId);
        values.put("row_id", subscriberFormQuestionResponse.rowId);
        try {
            database.update("FormQuestionResponse", values, "_id" + " = " + subscriberFormQuestionResponse.id, null);
        } catch (SQLiteConstraintException e) {
            Log.e("Database", "An exception occurred updating database " + e.getMessage());
        }
    }

    /**
     * The customerIds and customerGroupIds fields are written to the customers and customer_groups
     * columns.
     */
    public void updateScheduledActivity(ScheduledActivity scheduledActivity) {

        ContentValues values = new ContentValues();
        values.put("name", scheduledActivity.name);
        values.put("status", scheduledActivity.status);
        values.put("all_customers", scheduledActivity.allCustomers);
        values.put("start_at", scheduledActivity.startAt);
        values.put("end_at", scheduledActivity.endAt);
        values.put("frequency", scheduledActivity.frequency);
        values.put("days_of_week", scheduledActivity.daysOfWeek);
        values.put("weekly_interval", scheduledActivity.weeklyInterval);
        values.put("monthly_interval", scheduledActivity.monthlyInterval);
        values.put("occurences", scheduledActivity.occurences);
        values.put("completion_rules", scheduledActivity.completionRules);
        values.put("alert_user", scheduledActivity.alertUser);
        values.put("subscriber_id", scheduledActivity.subscriberId);
        values.put("modified_at", scheduledActivity.modifiedAt);
        values.put("created_at", scheduledActivity.createdAt);
        values.put("object_id", scheduledActivity.objectId);
        values.put("start_time", scheduledActivity.startTime);
        values.put("end_time", scheduledActivity.endTime);
        values.put("customers", scheduledActivity.customerIds);
        values.put("customer_groups", scheduledActivity.customerGroupIds);
        values.put("force_gps_tracking", scheduledActivity.forceGpsTracking);
        try {
            database.update("ScheduledActivity", values, "_id" + " = " + scheduledActivity.id, null);
        } catch (SQLiteConstraintException e) {
            Log.e("Database", "An exception occurred updating database " + e.getMessage());
        }
    }

    /**
     * Inserts the instance and, if the insert breaks a table constraint, updates the existing row
     * that has the same instance_key instead. On the insert path, the id field is set to the new
     * row id. On the update path, the id field is left as it was passed in. In both cases the same
     * object is returned.
     */
    public ScheduledActivityInstance saveOrUpdateScheduledActivityInstance(ScheduledActivityInstance scheduledActivityInstance) {

        ContentValues values = new ContentValues();
        values.put("scheduled_activity_id", scheduledActivityInstance.scheduledActivityId);
        values.put("name", scheduledActivityInstance.name);
        values.put("status", scheduledActivityInstance.status);
        values.put("user_id", scheduledActivityInstance.userId);
        values.put("account_id", scheduledActivityInstance.accountId);
        values.put("due_date", scheduledActivityInstance.dueDate);
        values.put("start_time", scheduledActivityInstance.startTime);
        values.put("end_time", scheduledActivityInstance.endTime);
        values.put("started_at", scheduledActivityInstance.startedAt);
        values.put("completed_at", scheduledActivityInstance.completedAt);
        values.put("completed_location", scheduledActivityInstance.completedLocation);
        values.put("subscriber_id", scheduledActivityInstance.subscriberId);
        values.put("modified_at", scheduledActivityInstance.modifiedAt);
        values.put("created_at", scheduledActivityInstance.createdAt);
        values.put("forms", scheduledActivityInstance.forms);
        values.put("object_id", scheduledActivityInstance.objectId);
        values.put("complete", scheduledActivityInstance.complete);
        values.put("unique_id", scheduledActivityInstance.uniqueId);
        values.put("instance_key", scheduledActivityInstance.instanceKey);
        // insertOrThrow is used rather than insert because insert reports a constraint failure by
        // returning -1, while insertOrThrow throws SQLiteConstraintException. That exception is
        // the only way into the update path below.
        try {
            // The new row id is assigned to the instance when the insert succeeds.
            scheduledActivityInstance.id = database.insertOrThrow("ScheduledActivityInstance", null, values);
        } catch (SQLiteConstraintException e) {
            // The fallback looks up the row by instance_key. If the constraint that failed was on
            // another column and no row has this key, the query finds nothing and nothing is
            // written.
            String[] keyArgs = new String[] { String.valueOf(scheduledActivityInstance.instanceKey) };
            Cursor cursor = database.query("ScheduledActivityInstance",
                    ScheduledActivityInstanceTable.Columns,
                    "instance_key = ?", keyArgs, null, null, null);

            // The update runs only when a row with this instance_key exists. It rewrites every
            // column in values, including unique_id and object_id, with the incoming values.
            if (cursor.moveToFirst()) {
                cursor.close();

                // Object already existed, so it will be updated instead.
                database.update("ScheduledActivityInstance", values, "instance_key = ?", keyArgs);
            }
        }
        // Exceptions other than SQLiteConstraintException, from either the insert or the fallback,
        // reach the caller.
        return scheduledActivityInstance;
    }

    public void updateScheduledActivityForm(ScheduledActivityForm scheduledActivityForm) {

        ContentValues values = new ContentValues();
        values.put("status", scheduledActivityForm.status);
        values.put("scheduled_activity_id", scheduledActivityForm.scheduledActivityId);
        values.put("form_id", scheduledActivityForm.formId);
        values.put("position", scheduledActivityForm.position);
        values.put("subscriber_id", scheduledActivityForm.subscriberId);
        values.put("modified_at", scheduledActivityForm.modifiedAt);
        values.put("created_at", scheduledActivityForm.createdAt);
        values.put("object_id", scheduledActivityForm.objectId);
        try {
            database.update("ScheduledActivityForm", values, "_id" + " = " + scheduledActivityForm.id, null);
        } catch (SQLiteConstraintException e) {
            Log.e("Database", "An exception occurred updating database " + e.getMessage());
        }
    }

    /**
     * Moves every Account whose parentAccountId equals oldParentId under newParentId in one
     * statement. If no account has that parent, nothing changes. On a constraint failure, the log
     * holds the stack trace rather than the message.
     */
    public void updateChildAccounts(long oldParentId, long newParentId){
        ContentValues values = new ContentValues();
        try {
            values.put("parentAccountId", newParentId);
            database.update("Account", values, "parentAccountId" + " = " + oldParentId, null);
        } catch (SQLiteConstraintException e) {
            Log.e("Database", "An exception occurred updating database " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Finds contacts by the text key in account_uniqueId and writes the numeric newAccountId into
     * accountId. The account_uniqueId column is not changed, so a second call with the same
     * oldAccountId matches the same rows again. String.valueOf on a null String gives the text
     * "null", and that text is then used as the match value.
     */
    public void updateContactsLinkedToAccounts(String oldAccountId, long newAccountId){
        ContentValues values = new ContentValues();
        try {
            values.put("accountId", newAccountId);
            database.update("Contact", values, "account_uniqueId" + " = ?", new String[] { String.valueOf(oldAccountId) });
        } catch (SQLiteConstraintException e) {
            Log.e("Database", "An exception occurred updating database " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Does the same re-pointing as the contact method, for Document rows. It matches on
     * account_uniqueId and sets accountId.
     */
    public void updateDocumentsLinkedToAccounts(String oldAccountId, long newAccountId) {
        ContentValues values = new ContentValues();
        try {
            //   Update Document Table
            values.put("accountId", newAccountId);
            database.update("Document", values, "account_uniqueId" + " = ?", new String[] { String.valueOf(oldAccountId) });
            values.clear();

        } catch (SQLiteConstraintException e) {
            Log.e("Database", "An exception occurred updating database " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Does the same re-pointing for CustomerCheckIn. This table uses the snake_case columns
     * account_unique_id and account_id.
     */
    public void updateCheckInsLinkedToAccounts(String oldAccountId, long newAccountId) {
        ContentValues values = new ContentValues();
        try {
            //   Update CustomerCheckIn Table
            values.put("account_id", newAccountId);
            database.update("CustomerCheckIn", values, "account_unique_id" + " = ?", new String[] { String.valueOf(oldAccountId) });
            values.clear();

        } catch (SQLiteConstraintException e) {
            Log.e("Database", "An exception occurred updating database " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Re-points documents from a contact's text key in contact_uniqueId to the numeric
     * newContactId in contactId.
     */
    public void updateDocumentsLinkedToContacts(String oldContactId, long newContactId) {
        ContentValues values = new ContentValues();
        try {
            //   Update Document Table
            values.put("contactId", newContactId);
            database.update("Document", values, "contact_uniqueId" + " = ?", new String[] { String.valueOf(oldContactId) });
            values.clear();

        } catch (SQLiteConstraintException e) {
            Log.e("Database", "An exception occurred updating database " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Moves every contact that reports to oldContactId so that it reports to newContactId. The
     * match is on the numeric reportsToId, not on a text key.
     */
    public void updateLinkedContacts(long oldContactId, long newContactId){
        ContentValues values = new ContentValues();
        try {
            values.put("reportsToId", newContactId);
            database.update("Contact", values, "reportsToId" + " = " + oldContactId, null);
            values.clear();
        } catch (SQLiteConstraintException e) {
            Log.e("Database", "An exception occurred updating database " + Arrays.toString(e.getStackTrace()));
        }
        }

    /**
     * Returns a cursor for an account picker. The first row is a placeholder, followed by this
     * subscriber's Active accounts sorted by name. The caller owns the returned cursor and must
     * close it, which also closes both inner cursors.
     */
    public Cursor fetchAccountsBySubscriber(long subscriberId) {
            String and = " and ";
            Cursor accountCursor =
                database.query("Account",
                        new String[] { "object_id", "name" },
                        "status" + " = 'Active'" + and + "subscriber_id" + " = " + subscriberId
                        , null, null, null, "name");

            // Placeholder row shown before the actual accounts
            MatrixCursor matrixCursor = new MatrixCursor(new String[] {"_id", "name" });
            // The placeholder and account rows line up by position, not by name. Column 0 is "_id"
            // in the placeholder but "object_id" in the account rows, and MergeCursor reports the
            // column names of whichever cursor the current row comes from. Reading columns by
            // index gives the id and name for every row.
            matrixCursor.addRow(new String[] {"0", "[Select Account]"});
            // Order matters here: the placeholder cursor comes first, so the placeholder is always
            // at position 0, even when the subscriber has no active accounts.
            Cursor[] cursors = {matrixCursor, accountCursor};
            return new MergeCursor(cursors);


        }

        /**
         * Returns this subscriber's Active account groups sorted by name ascending. No match gives
         * an empty list, never null.
         */
        public List<SubscriberAccountGroup> getAccountGroupsBySubscriber(long subscriberId) {
            List<SubscriberAccountGroup> subscriberAccountGroups = new ArrayList<>();

            Cursor cursor = database.query("AccountGroup",
                    AccountGroupTable.Columns,
                    "subscriber_id" + " = " + subscriberId + " and " + "status" + " = 'Active'", null, null, null,
                    "name" + " asc");

            // On an empty cursor, moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs. The same holds for every list method below. Each model is built
            // from the current row before the cursor moves on, and the cursor is closed before the
            // list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SubscriberAccountGroup subscriberAccountGroup = SubscriberAccountGroup.cursorToAccountGroup(cursor);
                subscriberAccountGroups.add(subscriberAccountGroup);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
            return subscriberAccountGroups;
        }

        /**
         * Returns this subscriber's Active tax types sorted by name. An empty list means none
         * matched.
         */
        public List<TaxType> getTaxTypesBySubscriber(long subscriberId) {
            List<TaxType> taxTypes = new ArrayList<>();

            Cursor cursor = database.query("TaxType",
                    TaxTypeTable.Columns,
                    "subscriber_id" + " = " + subscriberId + " and " + "status" + " = 'Active'", null, null, null,
                    "name" + " asc");

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TaxType taxType = TaxType.cursorToTaxType(cursor);
                taxTypes.add(taxType);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
            return taxTypes;
        }

        /**
         * Matches on form_response_id_local, which is the local form response key, even though the
         * parameter is named objectId. The rows are not filtered by status and are returned in
         * ascending _id order.
         */
        public List<SubscriberFormQuestionResponse> getFormQuestionResponsesByLocalFormResponseId(long objectId) {
            List<SubscriberFormQuestionResponse> subscriberFormQuestionResponses = new ArrayList<>();

            Cursor cursor = database.query("FormQuestionResponse",
                    FormQuestionResponseTable.Columns,
                    "form_response_id_local" + " = " + objectId, null, null, null,
                    "_id" + " asc");

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SubscriberFormQuestionResponse formQuestionResponse = SubscriberFormQuestionResponse.cursorToSubscriberFormQuestionResponse(cursor);
                subscriberFormQuestionResponses.add(formQuestionResponse);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
            return subscriberFormQuestionResponses;
        }

    /**
     * Matches on form_response_id rather than the local column used above. Despite its name, the
     * parameter is compared against form_response_id. The results are not filtered by status and
     * are ordered by _id.
     */
    public List<SubscriberFormQuestionResponse> getFormQuestionResponsesByObjectId(long formResponseId) {
        List<SubscriberFormQuestionResponse> subscriberFormQuestionResponses = new ArrayList<>();

        Cursor cursor = database.query("FormQuestionResponse",
                FormQuestionResponseTable.Columns,
                "form_response_id" + " = " + formResponseId, null, null, null,
                "_id" + " asc");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SubscriberFormQuestionResponse formQuestionResponse = SubscriberFormQuestionResponse.cursorToSubscriberFormQuestionResponse(cursor);
            subscriberFormQuestionResponses.add(formQuestionResponse);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return subscriberFormQuestionResponses;
    }
    /**
     * Returns this subscriber's Active forms sorted by name. Their screens, questions and options
     * are not loaded here.
     */
    public List<SubscriberForm> getFormsBySubscriber(long subscriberId) {
            List<SubscriberForm> forms = new ArrayList<>();

            Cursor cursor = database.query("Form",
                    FormTable.Columns,
                    "subscriber_id" + " = " + subscriberId + " and " + "status" + " = 'Active'", null, null, null,
                    "name" + " asc");

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SubscriberForm subscriberForm = SubscriberForm.cursorToSubscriberForm(cursor);
                forms.add(subscriberForm);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
            return forms;
        }

        /**
         * Returns the Active question rows for all of the subscriber's questions in one list,
         * ordered only by position. Rows from different questions with equal positions are mixed
         * together, so callers must group them by form_question_id.
         */
        public List<SubscriberFormQuestionRow> getSubscriberFormQuestionRowsBySubscriber(long subscriberId) {
            List<SubscriberFormQuestionRow> subscriberFormQuestionRows = new ArrayList<>();

            Cursor cursor = database.query("FormQuestionRow",
                    FormQuestionRowTable.Columns,
                    "subscriber_id" + " = " + subscriberId + " and " + "status" + " = 'Active'", null, null, null,
                    "position"  + " asc");

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SubscriberFormQuestionRow subscriberFormQuestionRow = SubscriberFormQuestionRow.cursorToSubscriberFormQuestionRow(cursor);
                subscriberFormQuestionRows.add(subscriberFormQuestionRow);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
            return subscriberFormQuestionRows;
        }

        /**
         * Returns the Active option choices across all options of the subscriber, ordered by
         * position alone. Callers must group them by form_question_option_id to get each option's
         * own order.
         */
        public List<SubscriberFormQuestionOptionChoice> getSubscriberFormQuestionOptionChoicesBySubscriber(long subscriberId) {
            List<SubscriberFormQuestionOptionChoice> subscriberFormQuestionOptionChoices = new ArrayList<>();

            Cursor cursor = database.query("FormQuestionOptionChoice",
                    FormQuestionOptionChoiceTable.Columns,
                    "subscriber_id" + " = " + subscriberId + " and " + "status" + " = 'Active'", null, null, null,
                    "position"  + " asc");

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SubscriberFormQuestionOptionChoice subscriberFormQuestionOptionChoice = SubscriberFormQuestionOptionChoice.cursorToSubscriberFormQuestionOptionChoice(cursor);
                subscriberFormQuestionOptionChoices.add(subscriberFormQuestionOptionChoice);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
            return subscriberFormQuestionOptionChoices;
        }
    /**
     * Returns the Active screens whose form_id equals formId, in ascending position order. A form
     * with no active screens gives an empty list.
     */
    public List<SubscriberFormScreen> getFormScreensByFormObjectId(long formId) {
        List<SubscriberFormScreen> subscriberFormScreens = new ArrayList<>();

        Cursor cursor = database.query("FormScreen",
                FormScreenTable.Columns,
                "form_id" + " = " + formId + " and " + "status" + " = 'Active'", null, null, null,
                "position"  + " asc");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SubscriberFormScreen subscriberFormScreen = SubscriberFormScreen.cursorToSubscriberFormScreen(cursor);
            subscriberFormScreens.add(subscriberFormScreen);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return subscriberFormScreens;
    }

    }
