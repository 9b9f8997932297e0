package mivoro.onsight.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Upserts rows into local SQLite tables, keyed by object_id. Each method first checks for an
 * existing row, then either updates it or inserts a new one.
 */
public class OnSightDbRepository {
	
	/**
	 * Must be open before any method here runs, because every method dereferences it directly.
	 */
	private SQLiteDatabase database;

	/**
	 * Writes every Account column on each call, so an update replaces all stored values with the
	 * passed ones, created_at included. Callers must pass the full record, not only the changed
	 * fields.
	 */
	public void insertOrUpdateAccount(long objectId, String name,
			String status, String modifiedAt, String createdAt,
			long subscriberId, long parentAccountId, String allocatedTo, String email, String billingAddress1, String billingAddress2, String billingCity, String billingCountry, String billingPostalCode, String billingState, String shippingAddress1, String shippingAddress2, String shippingCity, String shippingCountry, String shippingPostalCode, String shippingState, String mobile, String telephone, String comment, String industryCode, String website, String taxNumber, String uniqueId, Boolean applyDiscountPercentage, double discountPercentage, Boolean allowUserOverrideDiscountPercentage, double maxAllowableDiscountPercentage, String groups, String gpsCoords, Boolean isTaxable, String applicableTaxIds, String imageLocation, String primaryImage, String billingEmail) {

		ContentValues values = new ContentValues();
		values.put("object_id", objectId);
		values.put("name", name);
		values.put("status", status);
		values.put("modified_at", modifiedAt);
		values.put("created_at", createdAt);
		values.put("subscriber_id", subscriberId);
		values.put("parentAccountId", parentAccountId);
		values.put("email", email);
		values.put("billingAddress1", billingAddress1);
		values.put("billingAddress2", billingAddress2);
		values.put("billingCity", billingCity);
		values.put("billingCountry", billingCountry);
		values.put("billingPostalCode", billingPostalCode);
		values.put("billingState", billingState);
		values.put("shippingAddress1", shippingAddress1);
		values.put("shippingAddress2", shippingAddress2);
		values.put("shippingCity", shippingCity);
		values.put("shippingCountry", shippingCountry);
		values.put("shippingPostalCode", shippingPostalCode);
		values.put("shippingState", shippingState);
		values.put("mobile", mobile);
		values.put("telephone", telephone);
		values.put("comment", comment);
		values.put("industryCode", industryCode);
		values.put("website", website);
		values.put("taxNumber", taxNumber);
		values.put("allocatedTo", allocatedTo);
		values.put("uniqueId", uniqueId);
		// These Boolean parameters are boxed, so a null is stored as SQL NULL rather than false.
		// True and false are stored as 1 and 0.
		values.put("applyDiscountPercentage", applyDiscountPercentage);
		values.put("discountPercentage", discountPercentage);
		values.put("allowUserOverrideDiscountPercentage", allowUserOverrideDiscountPercentage);
		values.put("maxAllowableDiscountPercentage", maxAllowableDiscountPercentage);
		values.put("groups", groups);
		values.put("gpsCoords", gpsCoords);
		values.put("is_taxable", isTaxable);
		values.put("applicable_tax_ids", applicableTaxIds);
		values.put("image_location", imageLocation);
		values.put("primary_image", primaryImage);
		values.put("billingEmail", billingEmail);

		Cursor cursor = null;
		try {
			// objectId is a long, so the where clause always holds a plain number. Only whether a
			// row exists matters here; the selected columns are never read.
			cursor = database.query("Account",
	                AccountTable.Columns, "object_id = " + objectId,
	                null, null, null, null);
				if (cursor.moveToFirst()) {
					// Closed before the update so that no read cursor stays open across the write.
					// The finally block then skips it because isClosed() is true.
					cursor.close();
					// Updates every row with this object_id, so if there are duplicates they all
					// receive the same values.
					database.update("Account", values, "object_id = " + objectId, null);
				} else {
					// SQLiteDatabase.insert reports failure by returning -1 rather than throwing,
					// so the catch below mostly sees constraint errors raised by update.
					database.insert("Account", null, values);
				}
		} 
		catch (SQLiteConstraintException sqlce) {
			// Only constraint violations are swallowed here; any other SQLite exception reaches
			// the caller.
			sqlce.printStackTrace();
		}
		finally {
			// Still needed on the insert path and when an exception is thrown after the query,
			// because in both cases the cursor is still open.
			if (cursor != null && !cursor.isClosed()) {
	            cursor.close();
	        }
		}
	}
	
	public void insertOrUpdateAccountGroup(long objectId, String name,
			String status, String modifiedAt, String createdAt,
			long subscriberId) {

		ContentValues values = new ContentValues();
		values.put("object_id", objectId);
		values.put("name", name);
		values.put("status", status);
		values.put("modified_at", modifiedAt);
		values.put("created_at", createdAt);
		values.put("subscriber_id", subscriberId);

		Cursor cursor = null;
		try {
			cursor = database.query("AccountGroup",
                AccountGroupTable.Columns, "object_id = " + objectId,
                null, null, null, null);
			if (cursor.moveToFirst()) {
				cursor.close();
				database.update("AccountGroup", values, "object_id = " + objectId, null);
			} else {
				database.insert("AccountGroup", null, values);
			}
		} catch (SQLiteConstraintException sqlce) {
			sqlce.printStackTrace();
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
	            cursor.close();
	        }
		}
	}
	
	/**
	 * account_id links the field to its Account row. to_be_deleted is stored as 1 or 0; nothing
	 * here removes the row.
	 */
	public void insertOrUpdateAccountCustomField(long objectId, String name,
			String modifiedAt, String createdAt, long subscriberId, String value, boolean toBeDeleted, long account_id) {

		ContentValues values = new ContentValues();
		values.put("object_id", objectId);
		values.put("name", name);
		values.put("modified_at", modifiedAt);
		values.put("created_at", createdAt);
		values.put("subscriber_id", subscriberId);
		values.put("value", value);
		values.put("to_be_deleted", toBeDeleted);
		values.put("account_id", account_id);

		Cursor cursor = null;
		try {
			cursor = database.query("AccountCustomField",
                AccountCustomFieldTable.Columns, "object_id = " + objectId,
                null, null, null, null);
			if (cursor.moveToFirst()) {
				cursor.close();
				database.update("AccountCustomField", values, "object_id = " + objectId, null);
			} else {
				database.insert("AccountCustomField", null, values);
			}
		} catch (SQLiteConstraintException sqlce) {
			sqlce.printStackTrace();
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
	            cursor.close();
	        }
		}
	}
	
	/**
	 * Touches only primary_image on an existing account. If no row exists, it inserts an Account
	 * row holding just object_id and primary_image, and every other column keeps its default.
	 */
	public void insertOrUpdateAccountImageName(long objectId, String primaryImage) {

		ContentValues values = new ContentValues();
		values.put("object_id", objectId);
		values.put("primary_image", primaryImage);

		Cursor cursor = null;
		try {
			cursor = database.query("Account",
                AccountTable.Columns, "object_id = " + objectId,
                null, null, null, null);
				if (cursor.moveToFirst()) {
					cursor.close();
					database.update("Account", values, "object_id = " + objectId, null);
				} else {
					database.insert("Account", null, values);
				}
		} 
		catch (SQLiteConstraintException sqlce) {
			sqlce.printStackTrace();
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
	            cursor.close();
	        }
		}
	}
	
	/**
	 * product_id links the field to its product row. to_be_deleted is only stored as a flag here.
	 */
	public void insertOrUpdateProductCustomField(long objectId, String name,
			String modifiedAt, String createdAt, long subscriberId, String value, boolean toBeDeleted, long product_id) {

		ContentValues values = new ContentValues();
		values.put("object_id", objectId);
		values.put("name", name);
		values.put("modified_at", modifiedAt);
		values.put("created_at", createdAt);
		values.put("subscriber_id", subscriberId);
		values.put("value", value);
		values.put("to_be_deleted", toBeDeleted);
		values.put("product_id", product_id);

		Cursor cursor = null;
		try {
			cursor = database.query("ProductCustomField",
                ProductCustomFieldTable.Columns, "object_id = " + objectId,
                null, null, null, null);
			if (cursor.moveToFirst()) {
				cursor.close();
				database.update("ProductCustomField", values, "object_id = " + objectId, null);
			} else {
				database.insert("ProductCustomField", null, values);
			}
		} catch (SQLiteConstraintException sqlce) {
			sqlce.printStackTrace();
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
	            cursor.close();
	        }
		}
	}
	
	/**
	 * price is stored as the text received, while discount_percentage is stored as a real number.
	 */
	public void insertOrUpdateProductAccountGroup(long objectId,
			long product_id, long group_id, 
			boolean available, String price, 
			double discount_percentage, String status, 
			String modifiedAt, String createdAt,
			long subscriberId) {

		ContentValues values = new ContentValues();
		values.put("object_id", objectId);
		values.put("product_id", product_id);
		values.put("group_id", group_id);
		values.put("available", available);
		values.put("price", price);
		values.put("discount_percentage", discount_percentage);
		values.put("status", status);
		values.put("modified_at", modifiedAt);
		values.put("created_at", createdAt);
		values.put("subscriber_id", subscriberId);
		
		Cursor cursor = null;
		try {
			cursor = database.query("ProductAccountGroup",
                ProductAccountGroupTable.Columns, "object_id = " + objectId,
                null, null, null, null);
			if (cursor.moveToFirst()) {
				cursor.close();
				database.update("ProductAccountGroup", values, "object_id = " + objectId, null);
			} else {
				database.insert("ProductAccountGroup", null, values);
			}
		} catch (SQLiteConstraintException sqlce) {
			sqlce.printStackTrace();
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
	            cursor.close();
	        }
		}
	}
	
	/**
	 * requiresCustomer and forceGpsTracking are primitive booleans, so they are always stored as 1
	 * or 0 and never as NULL.
	 */
	public void insertOrUpdateForm(long objectId, String name,
			String status, boolean requiresCustomer, String modifiedAt, 
			String createdAt, long subscriberId, boolean forceGpsTracking) {

		ContentValues values = new ContentValues();
		values.put("object_id", objectId);
		values.put("name", name);
		values.put("status", status);
		values.put("requiresCustomer", requiresCustomer);
		values.put("modified_at", modifiedAt);
		values.put("created_at", createdAt);
		values.put("subscriber_id", subscriberId);
		values.put("forceGpsTracking", forceGpsTracking);

		Cursor cursor = null;
		try {
			cursor = database.query("Form",
                FormTable.Columns, "object_id = " + objectId,
                null, null, null, null);
			if (cursor.moveToFirst()) {
				cursor.close();
				database.update("Form", values, "object_id = " + objectId, null);
			} else {
				database.insert("Form", null, values);
			}
		} catch (SQLiteConstraintException sqlce) {
			sqlce.printStackTrace();
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
	            cursor.close();
	        }
		}
	}
	
	/**
	 * position is stored as given; nothing here checks that it is unique within form_id.
	 */
	public void insertOrUpdateFormScreen(long objectId, String name,
			String status, long form_id, int position,String modifiedAt, 
			String createdAt, long subscriberId) {

		ContentValues values = new ContentValues();
		values.put("object_id", objectId);
		values.put("name", name);
		values.put("status", status);
		values.put("form_id", form_id);
		values.put("position", position);
		values.put("modified_at", modifiedAt);
		values.put("created_at", createdAt);
		values.put("subscriber_id", subscriberId);

		Cursor cursor = null;
		try {
			cursor = database.query("FormScreen",
                FormScreenTable.Columns, "object_id = " + objectId,
                null, null, null, null);
			if (cursor.moveToFirst()) {
				cursor.close();
				database.update("FormScreen", values, "object_id = " + objectId, null);
			} else {
				database.insert("FormScreen", null, values);
			}
		} catch (SQLiteConstraintException sqlce) {
			sqlce.printStackTrace();
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
	            cursor.close();
	        }
		}
	}
	
}
