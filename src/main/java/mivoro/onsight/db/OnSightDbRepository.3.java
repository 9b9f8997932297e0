package mivoro.onsight.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import mivoro.onsight.models.SubscriberFormQuestionResponse;

/**
 * Upsert helpers for the form tables. Each method matches rows by the server object id rather than
 * the local _id, so calling one twice with the same object id updates the existing row instead of
 * adding another.
 */
public class OnSightDbRepository {
  /**
   * Every method uses this handle without a null check, so it must be set and open before any
   * call.
   */
  private SQLiteDatabase database;

  /**
   * Writes one form question, updating every row that already has this object id or inserting a
   * new row when none does.
   */
  public void insertOrUpdateFormQuestion(
    long objectId,
    long formScreenId,
    String status,
    boolean required,
    boolean inactiveProductsIncluded,
    String questionType,
    long lowestCategory,
    int position,
    String questionText,
    String modifiedAt,
    String createdAt,
    long subscriberId,
    String rows) {

    ContentValues values = new ContentValues();

    values.put("object_id", objectId);
    values.put("form_screen_id", formScreenId);
    values.put("status", status);
    // ContentValues stores a boolean as an integer, so SQLite holds 1 for true and 0 for false.
    values.put("required", required);
    values.put("inactive_products_included", inactiveProductsIncluded);
    values.put("question_type", questionType);
    values.put("lowest_category", lowestCategory);
    values.put("position", position);
    values.put("question_text", questionText);
    values.put("modified_at", modifiedAt);
    values.put("created_at", createdAt);
    values.put("subscriber_id", subscriberId);
    values.put("rows", rows);

    Cursor cursor = null;

    try {
      // The cursor only answers whether a matching row exists; its columns are never read.
      cursor = database.query("FormQuestion", FormQuestionTable.Columns, "object_id = " + objectId, null, null, null, null);
      if (cursor.moveToFirst()) {
        // The cursor is closed before the write, and the isClosed check in finally keeps it from
        // being closed a second time.
        cursor.close();
        // If several rows share this object id, all of them are overwritten with the same values.
        database.update("FormQuestion", values, "object_id = " + objectId, null);
      } else {
        // insert reports a constraint failure by returning -1 rather than throwing, so the catch
        // below only sees failures from query or update.
        database.insert("FormQuestion", null, values);
      }
    } catch (SQLiteConstraintException e) {
      e.printStackTrace();
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
  }

  /**
   * Same upsert as for form questions, keyed on object id in FormQuestionRow.
   */
  public void insertOrUpdateFormQuestionRow(
    long objectId,
    long formQuestionId,
    String status,
    String name,
    int position,
    String modifiedAt,
    String createdAt,
    long subscriberId) {

    ContentValues values = new ContentValues();

    values.put("object_id", objectId);
    values.put("form_question_id", formQuestionId);
    values.put("status", status);
    values.put("name", name);
    values.put("position", position);
    values.put("modified_at", modifiedAt);
    values.put("created_at", createdAt);
    values.put("subscriber_id", subscriberId);

    Cursor cursor = null;

    try {
      cursor = database.query("FormQuestionRow", FormQuestionRowTable.Columns, "object_id = " + objectId, null, null, null, null);
      if (cursor.moveToFirst()) {
        cursor.close();
        database.update("FormQuestionRow", values, "object_id = " + objectId, null);
      } else {
        database.insert("FormQuestionRow", null, values);
      }
    } catch (SQLiteConstraintException e) {
      e.printStackTrace();
    } finally {

      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
  }

  /**
   * Same upsert, keyed on object id in FormQuestionOption; choices is stored as the string given.
   */
  public void insertOrUpdateFormQuestionOption(
    long objectId,
    long formQuestionId,
    int position,
    String questionOptionType,
    String name,
    String value,
    String modifiedAt,
    String createdAt,
    long subscriberId,
    String choices) {

    ContentValues values = new ContentValues();

    values.put("object_id", objectId);
    values.put("form_question_id", formQuestionId);
    values.put("position", position);
    values.put("question_option_type", questionOptionType);
    values.put("name", name);
    values.put("value", value);
    values.put("modified_at", modifiedAt);
    values.put("created_at", createdAt);
    values.put("subscriber_id", subscriberId);
    values.put("choices", choices);

    Cursor cursor = null;

    try {
      cursor = database.query("FormQuestionOption", FormQuestionOptionTable.Columns, "object_id = " + objectId, null, null, null, null);
      if (cursor.moveToFirst()) {
        cursor.close();
        database.update("FormQuestionOption", values, "object_id = " + objectId, null);
      } else {
        database.insert("FormQuestionOption", null, values);
      }
    } catch (SQLiteConstraintException e) {
      e.printStackTrace();
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
  }

  /**
   * Same upsert, keyed on object id in FormQuestionOptionChoice.
   */
  public void insertOrUpdateFormQuestionOptionChoice(
    long objectId,
    long formQuestionOptionId,
    int position,
    String name,
    String modifiedAt,
    String createdAt,
    long subscriberId,
    String status) {

    ContentValues values = new ContentValues();

    values.put("object_id", objectId);
    values.put("form_question_option_id", formQuestionOptionId);
    values.put("position", position);
    values.put("name", name);
    values.put("modified_at", modifiedAt);
    values.put("created_at", createdAt);
    values.put("subscriber_id", subscriberId);
    values.put("status", status);

    Cursor cursor = null;

    try {
      cursor = database.query("FormQuestionOptionChoice", FormQuestionOptionChoiceTable.Columns, "object_id = " + objectId, null, null, null, null);
      if (cursor.moveToFirst()) {
        cursor.close();
        database.update("FormQuestionOptionChoice", values, "object_id = " + objectId, null);
      } else {
        database.insert("FormQuestionOptionChoice", null, values);
      }
    } catch (SQLiteConstraintException e) {
      e.printStackTrace();
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
  }

  /**
   * Updates an existing response by its local _id. The update runs only when some row already has
   * this object id; otherwise nothing is written.
   */
  public SubscriberFormQuestionResponse UpdateFormQuestionResponse(SubscriberFormQuestionResponse formQuestionResponse) {

    ContentValues values = new ContentValues();

    values.put("object_id", formQuestionResponse.objectId);
    values.put("option_value", formQuestionResponse.optionValue);
    values.put("option_data", formQuestionResponse.optionData);
    values.put("unique_id", formQuestionResponse.uniqueId);
    values.put("product_id", formQuestionResponse.productId);
    values.put("form_response_id", formQuestionResponse.formResponseId);
    values.put("form_response_id_local", formQuestionResponse.formResponseId);
    values.put("form_question_id", formQuestionResponse.formQuestionId);
    values.put("form_question_option_id", formQuestionResponse.formQuestionOptionId);
    values.put("status", formQuestionResponse.status);
    values.put("subscriber_id", formQuestionResponse.subscriberId);
    values.put("modified_at", formQuestionResponse.modifiedAt);
    values.put("created_at", formQuestionResponse.createdAt);
    values.put("row_id", formQuestionResponse.rowId);

    long most_recent_modified_id = 0;
    Cursor cursor = null;

    try {
      cursor = database.query("FormQuestionResponse", FormQuestionResponseTable.Columns, "object_id = " + formQuestionResponse.objectId, null, null, null, null);
      if (cursor.moveToFirst()) {
        cursor.close();
        // The update targets the local row id; the result stored is the number of rows changed.
        most_recent_modified_id = database.update("FormQuestionResponse", values, "_id = " + formQuestionResponse.id, null);
      }
    } catch (SQLiteConstraintException e) {
      e.printStackTrace();
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    formQuestionResponse.id = most_recent_modified_id;

    return formQuestionResponse;
  }

  /**
   * Tries a plain insert first and falls back to an update keyed on object id when the insert
   * breaks a constraint.
   */
  public SubscriberFormQuestionResponse insertOrUpdateFormQuestionResponse(SubscriberFormQuestionResponse formQuestionResponse) {

    ContentValues values = new ContentValues();

    values.put("object_id", formQuestionResponse.objectId);
    values.put("option_value", formQuestionResponse.optionValue);
    values.put("option_data", formQuestionResponse.optionData);
    values.put("unique_id", formQuestionResponse.uniqueId);
    values.put("product_id", formQuestionResponse.productId);
    values.put("form_response_id", formQuestionResponse.formResponseId);
    values.put("form_response_id_local", formQuestionResponse.formResponseId);
    values.put("form_question_id", formQuestionResponse.formQuestionId);
    values.put("form_question_option_id", formQuestionResponse.formQuestionOptionId);
    values.put("status", formQuestionResponse.status);
    values.put("subscriber_id", formQuestionResponse.subscriberId);
    values.put("modified_at", formQuestionResponse.modifiedAt);
    values.put("created_at", formQuestionResponse.createdAt);
    values.put("row_id", formQuestionResponse.rowId);

    long most_recent_modified_id = 0;
    Cursor cursor = null;

    try {
      // insertOrThrow, unlike insert, throws SQLiteConstraintException on a conflict, which is
      // what routes a duplicate into the update branch.
      most_recent_modified_id = database.insertOrThrow("FormQuestionResponse", null, values);
    } catch (SQLiteConstraintException e) {
      // The row already exists: update it by its object id instead.
      try {
        cursor = database.query("FormQuestionResponse", FormQuestionResponseTable.Columns, "object_id = " + formQuestionResponse.objectId, null, null, null, null);
        if (cursor.moveToFirst()) {
          cursor.close();
          // A constraint failure raised by this update is not caught here and reaches the caller.
          most_recent_modified_id = database.update("FormQuestionResponse", values, "object_id = " + formQuestionResponse.objectId, null);
        }
      } finally {
        if (cursor != null && !cursor.isClosed()) {
          cursor.close();
        }
      }
    }
    formQuestionResponse.id = most_recent_modified_id;
    return formQuestionResponse;
  }

  /**
   * Upsert for a whole form response, keyed on object id.
   */
  public void insertOrUpdateFormResponse(
    long objectId,
    String modifiedAt,
    String createdAt,
    String uniqueId,
    long subscriberId,
    long accountId,
    long contactId,
    long formId,
    String location,
    long createdById,
    String scheduledActivityInstanceKey) {

    ContentValues values = new ContentValues();

    values.put("object_id", objectId);
    values.put("modified_at", modifiedAt);
    values.put("created_at", createdAt);
    values.put("unique_id", uniqueId);
    values.put("subscriber_id", subscriberId);
    values.put("account_id", accountId);
    values.put("contact_id", contactId);
    values.put("form_id", formId);
    values.put("location", location);
    // The createdById argument is stored in the created_by column.
    values.put("created_by", createdById);
    values.put("scheduled_activity_instance_key", scheduledActivityInstanceKey);

    Cursor cursor = null;

    try {
      cursor = database.query("FormResponse", FormResponseTable.Columns, "object_id = " + objectId, null, null, null, null);
      if (cursor.moveToFirst()) {
        cursor.close();
        database.update("FormResponse", values, "object_id = " + objectId, null);
      } else {
        database.insert("FormResponse", null, values);
      }
    } catch (SQLiteConstraintException e) {
      e.printStackTrace();
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
  }

  /**
   * Upsert for a response built from loose fields. Status and form_response_id_local are not in
   * values, so an update leaves them as they were and an insert gives them the table defaults.
   */
  public void insertOrUpdateFormQuestionResponse(
    long objectId,
    String modifiedAt,
    String createdAt,
    String uniqueId,
    String optionValue,
    String optionData,
    long subscriberId,
    long productId,
    long FormResponseId,
    long formQuestionId,
    long formQuestionOptionId,
    long rowId) {

    ContentValues values = new ContentValues();

    values.put("object_id", objectId);
    values.put("modified_at", modifiedAt);
    values.put("created_at", createdAt);
    values.put("unique_id", uniqueId);
    values.put("option_value", optionValue);
    values.put("option_data", optionData);
    values.put("subscriber_id", subscriberId);
    values.put("product_id", productId);
    // The argument FormResponseId fills form_response_id only.
    values.put("form_response_id", FormResponseId);
    values.put("form_question_id", formQuestionId);
    values.put("form_question_option_id", formQuestionOptionId);
    values.put("row_id", rowId);

    Cursor cursor = null;

    try {
      cursor = database.query("FormQuestionResponse", FormQuestionResponseTable.Columns, "object_id = " + objectId, null, null, null, null);
      if (cursor.moveToFirst()) {
        cursor.close();
        database.update("FormQuestionResponse", values, "object_id = " + objectId, null);
      } else {
        database.insert("FormQuestionResponse", null, values);
      }
    } catch (SQLiteConstraintException e) {
      e.printStackTrace();
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }

  }

}
