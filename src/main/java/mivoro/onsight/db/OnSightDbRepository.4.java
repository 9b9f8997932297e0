package mivoro.onsight.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import java.util.Arrays;
import mivoro.onsight.models.AccountCreateModel;
import mivoro.onsight.models.AccountModelLight;
import mivoro.onsight.models.Contact;
import mivoro.onsight.models.ContactCreateModel;
import mivoro.onsight.models.ContactModelLight;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.models.SubscriberAccountGroup;

/**
 * Local SQLite access for scheduled activities, accounts, contacts and account groups. The upsert
 * methods find rows by the server-side object_id. The update methods find rows by the local _id
 * primary key. Only SQLiteConstraintException is caught. Any other SQLException reaches the
 * caller.
 */
public class OnSightDbRepository {

    // Database fields
    private SQLiteDatabase database;

    /**
     * Upsert keyed on object_id. It first checks whether a row with that object_id exists, then
     * updates every listed column on a match or inserts a new row otherwise. The check and the
     * write are separate statements. The id is a long, so the where clause is always a bare number
     * such as "object_id = 42". Booleans go into ContentValues as Boolean and SQLite stores them
     * as 1 or 0.
     */
    public void insertOrUpdateScheduledActivity(long objectId, String name, String status, boolean allCustomers,
                                                String startAt, String endAt, String startTime, String endTime, int frequency, int daysOfWeek, int weeklyInterval, int monthlyInterval,
                                                int occurences, int completionRules, int alertUser, String modifiedAt, String createdAt, long subscriberId,
                                                String customers, String customerGroups, boolean forceGpsTracking) {
        ContentValues values = new ContentValues();
        values.put("object_id", objectId);
        values.put("name", name);
        values.put("status", status);
        values.put("all_customers", allCustomers);
        values.put("start_at", startAt);
        values.put("end_at", endAt);
        values.put("frequency", frequency);
        values.put("days_of_week", daysOfWeek);
        values.put("weekly_interval", weeklyInterval);
        values.put("monthly_interval", monthlyInterval);
        values.put("occurences", occurences);
        values.put("completion_rules", completionRules);
        values.put("alert_user", alertUser);
        values.put("modified_at", modifiedAt);
        values.put("created_at", createdAt);
        values.put("subscriber_id", subscriberId);
        values.put("start_time", startTime);
        values.put("end_time", endTime);
        values.put("customers", customers);
        values.put("customer_groups", customerGroups);
        values.put("force_gps_tracking", forceGpsTracking);
        Cursor cursor = null;
        try {
            // Update the row if one with this object id exists, otherwise insert it
            cursor = database.query(
                    "ScheduledActivity",
                    ScheduledActivityTable.Columns,
                    "object_id = " + objectId,
                    null,
                    null,
                    null,
                    null);
            // moveToFirst is false on an empty result, which is the insert path. The columns
            // fetched are never read; the query only tests whether a row exists.
            if (cursor.moveToFirst()) {
                // The cursor is closed before the update so it is not held open during the write.
                // The finally block checks isClosed so it does not close it a second time.
                cursor.close();
                database.update("ScheduledActivity", values, "object_id = " + objectId, null);
            } else {
                // SQLiteDatabase.insert reports failure by returning -1 rather than throwing. A
                // failed insert here passes without a log entry, and only a constraint error
                // thrown by update reaches the catch.
                database.insert("ScheduledActivity", null, values);
            }
        } catch (SQLiteConstraintException ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Same upsert pattern as insertOrUpdateScheduledActivity, keyed on the instance's object_id
     * rather than on uniqueId or instance_key.
     */
    public void insertOrUpdateScheduledActivityInstance(long objectId, long scheduledActivityId, String name, String status, long userId, long accountId,
                                                        String dueDate, String startTime, String endTime, String startedAt, String completedAt, String completedLocation,
                                                        String modifiedAt, String createdAt, long subscriberId, boolean isComplete, String uniqueId, String instanceKey) {
        ContentValues values = new ContentValues();
        values.put("object_id", objectId);
        values.put("scheduled_activity_id", scheduledActivityId);
        values.put("name", name);
        values.put("status", status);
        values.put("user_id", userId);
        values.put("account_id", accountId);
        values.put("due_date", dueDate);
        values.put("start_time", startTime);
        values.put("end_time", endTime);
        values.put("started_at", startedAt);
        values.put("completed_at", completedAt);
        values.put("completed_location", completedLocation);
        values.put("modified_at", modifiedAt);
        values.put("created_at", createdAt);
        // forms is written as an empty string on every call, so an update here also clears
        // whatever forms value the row held.
        values.put("forms", "");
        values.put("subscriber_id", subscriberId);
        values.put("complete", isComplete);
        values.put("unique_id", uniqueId);
        values.put("instance_key", instanceKey);
        Cursor cursor = null;
        try {
            cursor = database.query(
                    "ScheduledActivityInstance",
                    ScheduledActivityInstanceTable.Columns,
                    "object_id = " + objectId,
                    null,
                    null,
                    null,
                    null);
            if (cursor.moveToFirst()) {
                cursor.close();
                database.update("ScheduledActivityInstance", values, "object_id = " + objectId, null);
            } else {
                database.insert("ScheduledActivityInstance", null, values);
            }
        } catch (SQLiteConstraintException ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Same upsert pattern, keyed on object_id. position and form_id are stored as given, with no
     * check against other forms of the same activity.
     */
    public void insertOrUpdateScheduledActivityForm(long objectId, String status, long scheduledActivityId, long formId,
                                                    int position, String modifiedAt, String createdAt, long subscriberId) {
        ContentValues values = new ContentValues();
        values.put("object_id", objectId);
        values.put("status", status);
        values.put("scheduled_activity_id", scheduledActivityId);
        values.put("form_id", formId);
        values.put("position", position);
        values.put("modified_at", modifiedAt);
        values.put("created_at", createdAt);
        values.put("subscriber_id", subscriberId);
        Cursor cursor = null;
        try {
            cursor = database.query(
                    "ScheduledActivityForm",
                    ScheduledActivityFormTable.Columns,
                    "object_id = " + objectId,
                    null,
                    null,
                    null,
                    null);
            if (cursor.moveToFirst()) {
                cursor.close();
                database.update("ScheduledActivityForm", values, "object_id = " + objectId, null);
            } else {
                database.insert("ScheduledActivityForm", null, values);
            }
        } catch (SQLiteConstraintException ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Returns the new row id on success. It returns 0 when a constraint such as a unique or
     * not-null column rejects the row, so a caller cannot tell that case from a real id without
     * checking for 0. Other insert errors throw out of this method.
     */
    public long insertAccount(AccountCreateModel accountCreateModel) {
        long insertedId = 0;
        ContentValues values = new ContentValues();
        values.put("name", accountCreateModel.name);
        values.put("status", accountCreateModel.status);
        values.put("modified_at", accountCreateModel.modifiedAt);
        values.put("created_at", accountCreateModel.createdAt);
        values.put("subscriber_id", accountCreateModel.subscriberId);
        values.put("parentAccountId", accountCreateModel.parentAccountId);
        values.put("email", accountCreateModel.email);
        values.put("billingAddress1", accountCreateModel.billingAddLine1);
        values.put("billingAddress2", accountCreateModel.billingAddLine2);
        values.put("billingCity", accountCreateModel.billingCity);
        values.put("billingCountry", accountCreateModel.billingCountry);
        values.put("billingPostalCode", accountCreateModel.billingCode);
        values.put("billingState", accountCreateModel.billingState);
        values.put("billingEmail", accountCreateModel.billingEmail);
        values.put("shippingAddress1", accountCreateModel.shippingAddLine1);
        values.put("shippingAddress2", accountCreateModel.shippingAddLine2);
        values.put("shippingCity", accountCreateModel.shippingCity);
        values.put("shippingCountry", accountCreateModel.shippingCountry);
        values.put("shippingPostalCode", accountCreateModel.shippingCode);
        values.put("shippingState", accountCreateModel.shippingState);
        values.put("mobile", accountCreateModel.mobile);
        values.put("telephone", accountCreateModel.telephone);
        values.put("comment", accountCreateModel.comment);
        values.put("industryCode", accountCreateModel.industryCode);
        values.put("website", accountCreateModel.website);
        values.put("taxNumber", accountCreateModel.taxNumber);
        values.put("allocatedTo", accountCreateModel.allocatedTo);
        values.put("object_id", accountCreateModel.objectId);
        values.put("uniqueId", accountCreateModel.uniqueId);
        values.put("applyDiscountPercentage", accountCreateModel.applyDiscountPercentage);
        values.put("discountPercentage", accountCreateModel.discountPercentage);
        values.put("allowUserOverrideDiscountPercentage", accountCreateModel.allowUserOverrideDiscountPercentage);
        values.put("maxAllowableDiscountPercentage", accountCreateModel.maxAllowableDiscountPercentage);
        values.put("groups", accountCreateModel.grouping);
        values.put("is_taxable", accountCreateModel.isTaxable);
        values.put("applicable_tax_ids", accountCreateModel.applicableTaxIds);
        values.put("gpsCoords", accountCreateModel.gpsCoords);
        values.put("image_location", accountCreateModel.imageLocation);
        values.put("primary_image", accountCreateModel.primaryImage);
        // Notes are stored in the comment column, replacing the comment put above
        values.put("comment", accountCreateModel.notes);
        try {
            // insertOrThrow is used here, not insert, so a constraint failure raises
            // SQLiteConstraintException instead of returning -1 silently.
            insertedId = database.insertOrThrow("Account", null, values);
        } catch (SQLiteConstraintException ex) {
            Log.e("Database", "An exception occurred updating database " + Arrays.toString(ex.getStackTrace()));
        }

        return insertedId;
    }

    /**
     * Returns the new Contact row id, or 0 when a constraint rejects the row. Both accountId and
     * account_uniqueId are stored, so the link to the account is kept by local id and by unique
     * id.
     */
    public long insertContact(ContactCreateModel contactCreateModel) {
        long insertedId = 0;
        ContentValues values = new ContentValues();
        values.put("name", contactCreateModel.name);
        values.put("surname", contactCreateModel.surname);
        values.put("accountId", contactCreateModel.accountId);
        values.put("reportsToId", contactCreateModel.reportsToId);
        values.put("subscriber_id", contactCreateModel.subscriberId);
        values.put("telephone", contactCreateModel.telephone);
        values.put("mobile", contactCreateModel.mobile);
        values.put("email", contactCreateModel.email);
        values.put("secondaryEmail", contactCreateModel.secondaryEmail);
        values.put("status", contactCreateModel.status);
        values.put("contactType", contactCreateModel.contactType);
        values.put("dateOfBirth", contactCreateModel.dateOfBirth);
        values.put("jobTitle", contactCreateModel.jobTitle);
        values.put("mailingAddress1", contactCreateModel.mailingAddLine1);
        values.put("mailingAddress2", contactCreateModel.mailingAddLine2);
        values.put("mailingCity", contactCreateModel.mailingCity);
        values.put("mailingCountry", contactCreateModel.mailingCountry);
        values.put("mailingPostalCode", contactCreateModel.mailingCode);
        values.put("mailingState", contactCreateModel.mailingState);
        values.put("object_id", contactCreateModel.objectId);
        values.put("uniqueId", contactCreateModel.uniqueId);
        values.put("account_uniqueId", contactCreateModel.accountUniqueId);
        values.put("isPrimary", contactCreateModel.isPrimary);

        try {
            insertedId = database.insertOrThrow("Contact", null, values);
        } catch (SQLiteConstraintException ex) {
            Log.e("Database", "An exception occurred updating database " + Arrays.toString(ex.getStackTrace()));
        }

        return insertedId;
    }

    /**
     * Overwrites the contact row whose _id equals contactModelLight.id. object_id and created_at
     * are not in this set, so they keep their stored values. If no row has that _id, update
     * changes nothing and the row count is discarded.
     */
    public void updateContactEntity(ContactModelLight contactModelLight) {
        ContentValues values = new ContentValues();
        values.put("subscriber_id", contactModelLight.subscriberId);
        values.put("name", contactModelLight.name);
        values.put("surname", contactModelLight.surname);
        values.put("accountId", contactModelLight.accountId);
        values.put("reportsToId", contactModelLight.reportsToId);
        values.put("telephone", contactModelLight.telephone);
        values.put("mobile", contactModelLight.mobile);
        values.put("email", contactModelLight.email);
        values.put("secondaryEmail", contactModelLight.secondaryEmail);
        values.put("status", contactModelLight.status);
        values.put("contactType", contactModelLight.contactType);
        values.put("dateOfBirth", contactModelLight.dateOfBirth);
        values.put("jobTitle", contactModelLight.jobTitle);
        values.put("mailingAddress1", contactModelLight.mailingAddLine1);
        values.put("mailingAddress2", contactModelLight.mailingAddLine2);
        values.put("mailingCity", contactModelLight.mailingCity);
        values.put("mailingCountry", contactModelLight.mailingCountry);
        values.put("mailingPostalCode", contactModelLight.mailingCode);
        values.put("mailingState", contactModelLight.mailingState);
        values.put("modified_at", contactModelLight.modifiedAt);
        values.put("uniqueId", contactModelLight.uniqueId);
        values.put("account_uniqueId", contactModelLight.accountUniqueId);
        values.put("isPrimary", contactModelLight.isPrimary);

        try {
            database.update("Contact", values, "_id = " + contactModelLight.id, null);
        } catch (SQLiteConstraintException ex) {
            Log.e("Database", "An exception occurred updating database " + Arrays.toString(ex.getStackTrace()));
        }
    }

    /**
     * Rewrites the row whose _id equals contact.Id, including object_id. The update's row count is
     * ignored, so a missing row passes unnoticed.
     */
    public void updateContact(Contact contact) {
        ContentValues values = new ContentValues();
        values.put("subscriber_id", contact.subscriberId);
        values.put("name", contact.name);
        values.put("surname", contact.surname);
        values.put("accountId", contact.accountId);
        values.put("reportsToId", contact.reportsToId);
        values.put("telephone", contact.telephone);
        values.put("mobile", contact.mobile);
        values.put("email", contact.email);
        values.put("secondaryEmail", contact.secondaryEmail);
        values.put("status", contact.status);
        values.put("contactType", contact.contactType);
        values.put("dateOfBirth", contact.dateOfBirth);
        values.put("jobTitle", contact.jobTitle);
        values.put("mailingAddress1", contact.mailingAddress1);
        values.put("mailingAddress2", contact.mailingAddress2);
        values.put("mailingCity", contact.mailingCity);
        values.put("mailingCountry", contact.mailingCountry);
        values.put("mailingPostalCode", contact.mailingPostalCode);
        values.put("mailingState", contact.mailingState);
        values.put("modified_at", contact.modifiedAt);
        // ContentValues keeps only the last value put for a key, so this put replaces the
        // modifiedAt put just above and modified_at ends up holding contact.createdAt.
        values.put("modified_at", contact.createdAt);
        values.put("uniqueId", contact.uniqueId);
        values.put("account_uniqueId", contact.accountUniqueId);
        values.put("object_id", contact.objectId);
        values.put("isPrimary", contact.isPrimary);

        try {
            database.update("Contact", values, "_id = " + contact.Id, null);
        } catch (SQLiteConstraintException ex) {
            // Unlike the other methods, this logs only the exception message, not the stack trace.
            Log.e("Database", "An exception occurred updating contact " + ex.getMessage());
        }
    }

    /**
     * Updates the Account row by local _id. object_id and created_at are not written, so a row
     * keeps the values it got when it was inserted.
     */
    public void updateAccountEntity(AccountModelLight accountModelLight) {
        ContentValues values = new ContentValues();
        values.put("name", accountModelLight.name);
        values.put("status", accountModelLight.status);
        values.put("subscriber_id", accountModelLight.subscriberId);
        values.put("parentAccountId", accountModelLight.parentAccountId);
        values.put("email", accountModelLight.email);
        values.put("billingAddress1", accountModelLight.billingAddLine1);
        values.put("billingAddress2", accountModelLight.billingAddLine2);
        values.put("billingCity", accountModelLight.billingCity);
        values.put("billingCountry", accountModelLight.billingCountry);
        values.put("billingPostalCode", accountModelLight.billingCode);
        values.put("billingState", accountModelLight.billingState);
        values.put("shippingAddress1", accountModelLight.shippingAddLine1);
        values.put("shippingAddress2", accountModelLight.shippingAddLine2);
        values.put("shippingCity", accountModelLight.shippingCity);
        values.put("shippingCountry", accountModelLight.shippingCountry);
        values.put("shippingPostalCode", accountModelLight.shippingCode);
        values.put("shippingState", accountModelLight.shippingState);
        values.put("mobile", accountModelLight.mobile);
        values.put("telephone", accountModelLight.telephone);
        values.put("comment", accountModelLight.comment);
        values.put("industryCode", accountModelLight.industryCode);
        values.put("website", accountModelLight.website);
        values.put("taxNumber", accountModelLight.taxNumber);
        values.put("modified_at", accountModelLight.modifiedAt);
        values.put("allocatedTo", accountModelLight.allocatedTo);
        values.put("uniqueId", accountModelLight.uniqueId);
        values.put("applyDiscountPercentage", accountModelLight.applyDiscountPercentage);
        values.put("discountPercentage", accountModelLight.discountPercentage);
        values.put("allowUserOverrideDiscountPercentage", accountModelLight.allowUserOverrideDiscountPercentage);
        values.put("maxAllowableDiscountPercentage", accountModelLight.maxAllowableDiscountPercentage);
        values.put("groups", accountModelLight.grouping);
        values.put("gpsCoords", accountModelLight.gpsCoords);
        values.put("is_taxable", accountModelLight.isTaxable);
        values.put("applicable_tax_ids", accountModelLight.applicableTaxIds);
        values.put("image_location", accountModelLight.imageLocation);
        values.put("primary_image", accountModelLight.primaryImage);
        // The comment column takes notes here, overriding the put for accountModelLight.comment
        // earlier in this method.
        values.put("comment", accountModelLight.notes);
        values.put("billingEmail", accountModelLight.billingEmail);

        try {
            database.update("Account", values, "_id = " + accountModelLight.id, null);
        } catch (SQLiteConstraintException ex) {
            Log.e("Database", "An exception occurred updating database " + Arrays.toString(ex.getStackTrace()));
        }
    }

    /**
     * Unlike updateAccountEntity, this writes object_id and created_at. It leaves is_taxable,
     * applicable_tax_ids, image_location and primary_image untouched, so those keep whatever the
     * row already held.
     */
    public void updateAccount(SubscriberAccount account) {
        ContentValues values = new ContentValues();
        values.put("name", account.name);
        values.put("status", account.status);
        values.put("subscriber_id", account.subscriberId);
        values.put("parentAccountId", account.parentAccountId);
        values.put("email", account.email);
        values.put("billingAddress1", account.billingAddress1);
        values.put("billingAddress2", account.billingAddress2);
        values.put("billingCity", account.billingCity);
        values.put("billingCountry", account.billingCountry);
        values.put("billingPostalCode", account.billingPostalCode);
        values.put("billingState", account.billingState);
        values.put("shippingAddress1", account.shippingAddress1);
        values.put("shippingAddress2", account.shippingAddress2);
        values.put("shippingCity", account.shippingCity);
        values.put("shippingCountry", account.shippingCountry);
        values.put("shippingPostalCode", account.shippingPostalCode);
        values.put("shippingState", account.shippingState);
        values.put("mobile", account.mobile);
        values.put("telephone", account.telephone);
        values.put("comment", account.comment);
        values.put("industryCode", account.industryCode);
        values.put("website", account.website);
        values.put("taxNumber", account.taxNumber);
        values.put("modified_at", account.modifiedAt);
        values.put("created_at", account.createdAt);
        values.put("allocatedTo", account.allocatedTo);
        values.put("uniqueId", account.uniqueId);
        values.put("object_id", account.objectId);
        values.put("applyDiscountPercentage", account.applyDiscountPercentage);
        values.put("discountPercentage", account.discountPercentage);
        values.put("allowUserOverrideDiscountPercentage", account.allowUserOverrideDiscountPercentage);
        values.put("maxAllowableDiscountPercentage", account.maxAllowableDiscountPercentage);
        values.put("groups", account.grouping);
        values.put("gpsCoords", account.gpsCoords);
        // This second put for "comment" replaces the account.comment put earlier. The column ends
        // up holding account.notes, as in insertAccount.
        values.put("comment", account.notes);
        values.put("billingEmail", account.billingEmail);

        try {
            database.update("Account", values, "_id = " + account.id, null);
        } catch (SQLiteConstraintException ex) {
            Log.e("Database", "An exception occurred updating database " + ex.getMessage());
        }
    }

    /**
     * Rewrites name, status, timestamps and object_id of the AccountGroup row whose _id equals
     * accountGroup.id. Nothing is inserted when no row matches.
     */
    public void updateAccountGroup(SubscriberAccountGroup accountGroup) {
        ContentValues values = new ContentValues();
        values.put("name", accountGroup.name);
        values.put("status", accountGroup.status);
        values.put("subscriber_id", accountGroup.subscriberId);
        values.put("modified_at", accountGroup.modifiedAt);
        values.put("created_at", accountGroup.createdAt);
        values.put("object_id", accountGroup.objectId);

        try {
            database.update("AccountGroup", values, "_id = " + accountGroup.id, null);
        } catch (SQLiteConstraintException ex) {
            Log.e("Database", "An exception occurred updating database " + ex.getMessage());
        }
    }

}
