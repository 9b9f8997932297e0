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
import mivoro.onsight.models.ProductCategory;
import mivoro.onsight.models.SubscriberFormQuestionResponse;

public class OnSightDbRepository {
	// Database fields
	private SQLiteDatabase database;

	/**
	 * Upserts a Document row. It matches on object_id, or on uniqueId when document_object_id is
	 * -1. It returns the new row id after an insert. It returns 0 after an update, and also when
	 * the insert throws, because result stays at its initial 0.
	 */
	public long insertOrUpdateDocument (String modified_at, String created_at, String type, String status, String documentStatus
			, String paymentMethod, String referenceNo, int year, int month, int day, long accountId, String accountName
			, String accountEmail, long contactId, String contactName, String contactEmail, String accountRefNo, String notes
			, String requiredAt, String deliveredAt, long documentId, String complete, String printed, String paid, String emailed
			, double discountPercentage, double discountValue, String signatureLocation, String signatureFile, long subscriberId
			, long createdById, long document_object_id, String uniqueId, String accountUniqueId, String contactUniqueId, boolean customerTaxable, double subTotal, double feeTotal, double taxableTotal
			, double totalTaxes, double total, double discounted_selling_price
	) {
		ContentValues values = new ContentValues();

		values.put("modified_at", modified_at);
		values.put("created_at", created_at);
		values.put("type", type);
		values.put("status", status);
		values.put("documentStatus", documentStatus);
		values.put("paymentMethod", paymentMethod);
		values.put("referenceNo", referenceNo);
		values.put("year", year);
		values.put("month", month);
		values.put("day", day);
		values.put("accountId", accountId);
		values.put("accountName", accountName);
		values.put("accountEmail", accountEmail);
		values.put("contactId", contactId);
		values.put("contactName", contactName);
		values.put("contactEmail", contactEmail);
		values.put("accountRefNo", accountRefNo);
		values.put("notes", notes);
		values.put("requiredAt", requiredAt);
		values.put("deliveredAt", deliveredAt);
		values.put("documentId", documentId);
		values.put("complete", complete);
		values.put("printed", printed);
		values.put("paid", paid);
		values.put("emailed", emailed);
		values.put("discountPercentage", discountPercentage);
		values.put("discountValue", discountValue);
		values.put("signatureLocation", signatureLocation);
		values.put("signatureFile", signatureFile);
		values.put("subscriber_id", subscriberId);
		values.put("createdById", createdById);
		values.put("object_id", document_object_id);
		values.put("uniqueId", uniqueId);
		values.put("account_uniqueId", accountUniqueId);
		values.put("contact_uniqueId", contactUniqueId);

		// The boolean is stored as SQLite integer 1 or 0.
		values.put("customer_taxable", customerTaxable);
		values.put("sub_total", subTotal);
		values.put("fee_total", feeTotal);
		values.put("taxable_total", taxableTotal);
		values.put("total_taxes", totalTaxes);
		values.put("total", total);
		values.put("discounted_selling_price", discounted_selling_price);
		
		String whereClause = "object_id = " + document_object_id;
		String[] whereArgs = null;
		// An object_id of -1 means the row is found by its uniqueId instead, passed as a bound
		// argument. For example, -1 with uniqueId "A1" gives "uniqueId = ?" and the args {"A1"}.
		if(document_object_id==-1) {
			whereClause = "uniqueId = ?";
			whereArgs = new String[] { String.valueOf(uniqueId) };
		}
		Cursor cursor=null;
		try {

			cursor = database.query("Document"
					, DocumentTable.Columns
					, whereClause, whereArgs, null, null, null);
			if (cursor.moveToFirst() ) {
				// The cursor is closed before the update. The finally block then sees it as closed
				// and skips the second close.
				cursor.close();
				database.update("Document", values, whereClause, whereArgs);
			} else {
				long result = 0;
				try {
					result = database.insertOrThrow("Document", null, values);
				}
				catch(Exception e)
				{
					Log.e("Database", "An exception occurred updating database " +  e.getStackTrace().toString());
				}
				// This return runs inside the try, so the finally block still closes the cursor.
				return result;
			}
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * Upserts an Icon keyed on object_id. A failed insert is logged and swallowed. A constraint
	 * failure from the query or update is caught by the outer handler. Any other exception from
	 * the query or update reaches the caller.
	 */
	public void insertOrUpdateIcon (long icon_id, long subscriberId, String description, String image_location
			,String primary_image, String status, String created_at, String modified_at) {
		ContentValues values = new ContentValues();
		values.put("description", description);
		values.put("image_location", image_location);
		values.put("primary_image", primary_image);
		values.put("status", status);
		values.put("created_at", created_at);
		values.put("modified_at", modified_at);
		values.put("subscriber_id", subscriberId);
		values.put("object_id", icon_id);
		
		String whereClause = "object_id = " + icon_id;

			Cursor cursor = null;

			try {
				cursor = database.query("Icon"
						, IconTable.Columns
						, whereClause, null, null, null, null);
				if (cursor.moveToFirst()) {
					cursor.close();
					database.update("Icon", values, whereClause, null);
				} else {
					try {
						database.insertOrThrow("Icon", null, values);
					} catch (Exception e) {
						Log.e("Database", "An exception occurred updating database " + Arrays.toString(e.getStackTrace()));
					}
				}
			}catch (SQLiteConstraintException e) {
				Log.e("Database", "An exception occurred updating database " + Arrays.toString(e.getStackTrace()));
			}
			finally {
				if (cursor !=null && !cursor.isClosed()) {
					cursor.close();
				}
			}



	}


	/**
	 * Upserts a Brochure keyed on object_id, with the same error handling as insertOrUpdateIcon.
	 */
	public void insertOrUpdateBrochure (long brochure_id, long subscriberId,String status, String brochureName
			, String description, String imageLocation, String image, String created_at, String modified_at) {
		ContentValues values = new ContentValues();
		values.put("subscriber_id", subscriberId);
		values.put("status", status);
		values.put("name", brochureName);
		values.put("description", description);
		values.put("imageLocation", imageLocation);
		values.put("image", image);
		values.put("created_at", created_at);
		values.put("modified_at", modified_at);
		values.put("object_id", brochure_id);

		String whereClause = "object_id = " + brochure_id;

		Cursor cursor = null;

		try {
			cursor = database.query("Brochure"
					, BrochureTable.Columns
					, whereClause, null, null, null, null);
			if (cursor.moveToFirst()) {
				cursor.close();
				database.update("Brochure", values, whereClause, null);
			} else {
				try {
					database.insertOrThrow("Brochure", null, values);
				} catch (Exception e) {
					Log.e("Database", "An exception occurred updating database " + Arrays.toString(e.getStackTrace()));
				}
			}
		}catch (SQLiteConstraintException e) {
			Log.e("Database", "An exception occurred updating database " + Arrays.toString(e.getStackTrace()));
		}
		finally {
			if (cursor !=null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Upserts a BrochurePage keyed on object_id. A constraint failure on insert or update is only
	 * logged. Other exceptions reach the caller.
	 */
	public void insertOrUpdateBrochurePage (long brochure_page_id, long subscriberId, long brochure_id, String name, String status
			, String description, String image, String imagelocation, int page_number, String created_at, String modified_at) {
		ContentValues values = new ContentValues();
		values.put("subscriber_id", subscriberId);
		values.put("brochure_id", brochure_id);
		values.put("name", name);
		values.put("status", status);
		values.put("description", description);
		values.put("image", image);
		values.put("imagelocation", imagelocation);
		values.put("page_number", page_number);
		values.put("created_at", created_at);
		values.put("modified_at", modified_at);
		values.put("object_id", brochure_page_id);
		
		String whereClause = "object_id = " + brochure_page_id;
		try {
			Cursor cursor = database.query("BrochurePage"
					, BrochurePageTable.Columns
					, whereClause, null, null, null, null);
			if (cursor.moveToFirst()) {
				cursor.close();
				database.update("BrochurePage", values, whereClause, null);
			} else {
				database.insertOrThrow("BrochurePage", null, values);
			}
		}catch (SQLiteConstraintException e) {
			Log.e("Database", "An exception occurred updating database " +  e.getStackTrace().toString());
		}
	}

	/**
	 * Upserts a hot spot keyed on object_id. The corner coordinates are stored exactly as the
	 * strings passed in. Because the insert is not wrapped separately, only a constraint failure
	 * is logged. Any other failure reaches the caller.
	 */
	public void insertOrUpdateBrochurePageHotSpot (long hot_spot_id, long subscriberId, long brochure_page_id, long product_object_id
			, String status, String product_code, String top_left_x, String top_left_y, String bottom_right_x, String bottom_right_y
			, String created_at, String modified_at) {
		ContentValues values = new ContentValues();
		values.put("subscriber_id", subscriberId);
		values.put("brochure_page_id", brochure_page_id);
		values.put("product_id", product_object_id);
		values.put("status", status);
		values.put("product_code", product_code);
		values.put("top_left_x", top_left_x);
		values.put("top_left_y", top_left_y);
		values.put("bottom_right_x", bottom_right_x);
		values.put("bottom_right_y", bottom_right_y);
		values.put("created_at", created_at);
		values.put("modified_at", modified_at);
		values.put("object_id", hot_spot_id);
		
		String whereClause = "object_id = " + hot_spot_id;

			Cursor cursor = null;

			try {
				cursor = database.query("BrochurePageHotSpot"
						, BrochurePageHotSpotTable.Columns
						, whereClause, null, null, null, null);
				if (cursor.moveToFirst()) {
					cursor.close();
					database.update("BrochurePageHotSpot", values, whereClause, null);
				} else {
					database.insertOrThrow("BrochurePageHotSpot", null, values);
				}
			} catch (SQLiteConstraintException e) {
				Log.e("Database", "An exception occurred updating database " + e.getStackTrace().toString());
			}
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}


	/**
	 * Updates only an existing Document whose _id equals documentIOSCode. When no such row exists,
	 * nothing is inserted and nothing changes. The totals and customer_taxable columns are not in
	 * the values, so an update leaves them as they were.
	 */
	public void updateDocument (int documentIOSCode, String modified_at, String created_at, String type, String status
			, String documentStatus, String paymentMethod, String referenceNo, int year, int month, int day, long accountId
			, String accountName, String accountEmail, long contactId, String contactName, String contactEmail, String accountRefNo
			, String notes, String requiredAt, String deliveredAt, long documentId, String complete, String printed, String paid
			, String emailed, double discountPercentage, double discountValue, String signatureLocation, String signatureFile
			, long subscriberId, long createdById, long document_object_id, String uniqueId, String accountUniqueId, String contactUniqueId
			, int device_created
	) {
		ContentValues values = new ContentValues();
		// _id is written with the same value the where clause matches on, so the row keeps its
		// key.
		values.put("_id", documentIOSCode);
		values.put("modified_at", modified_at);
		values.put("created_at", created_at);
		values.put("type", type);
		values.put("status", status);
		values.put("documentStatus", documentStatus);
		values.put("paymentMethod", paymentMethod);
		values.put("referenceNo", referenceNo);
		values.put("year", year);
		values.put("month", month);
		values.put("day", day);
		values.put("accountId", accountId);
		values.put("accountName", accountName);
		values.put("accountEmail", accountEmail);
		values.put("contactId", contactId);
		values.put("contactName", contactName);
		values.put("contactEmail", contactEmail);
		values.put("accountRefNo", accountRefNo);
		values.put("notes", notes);
		values.put("requiredAt", requiredAt);
		values.put("deliveredAt", deliveredAt);
		values.put("documentId", documentId);
		values.put("complete", complete);
		values.put("printed", printed);
		values.put("paid", paid);
		values.put("emailed", emailed);
		values.put("discountPercentage", discountPercentage);
		values.put("discountValue", discountValue);
		values.put("signatureLocation", signatureLocation);
		values.put("signatureFile", signatureFile);
		values.put("subscriber_id", subscriberId);
		values.put("createdById", createdById);
		values.put("object_id", document_object_id);
		values.put("uniqueId", uniqueId);
		values.put("account_uniqueId", accountUniqueId);
		values.put("contact_uniqueId", contactUniqueId);
		values.put("device_created", device_created);
		
		// Matches on the local _id, unlike insertOrUpdateDocument, which matches on object_id or
		// uniqueId.
		String whereClause = "_id = " + documentIOSCode;

		Cursor cursor = database.query("Document"
				, DocumentTable.Columns
				, whereClause, null, null, null, null);
		if ( cursor.moveToFirst() ) {
				cursor.close();
				database.update("Document", values, whereClause, null);
		}
	}

	//Mark Contact as being deleted

	public long[] markAccountContactAsDeleted(long accountId) {
		// Soft delete: contacts are flagged with isDeleted = 1, not removed. Returns null when no
		// contact matched the account. Otherwise it returns the _id of every contact of that
		// account, including ones flagged in an earlier call.
		ContentValues values = new ContentValues();
		String whereClause = "accountId = " + accountId;
		values.put("isDeleted", 1);
		int rows = database.update("Contact", values, whereClause, null);
		long [] contactIds = null;
		if(rows>0)//We get the ids
		{ int ctr=0;
		  Cursor ids = database.rawQuery("select _id from Contact where accountId =" + accountId, null);
			ids.moveToFirst();
			// The array is sized from the cursor count, so ctr never passes its end.
			contactIds = new long[ids.getCount()];
			while (!ids.isAfterLast()) {
				contactIds[ctr] = ids.getLong(0);
				ctr++;
				ids.moveToNext();
			}
			ids.close();
		}
		return contactIds;
	}

	//Mark Account as being deleted

	public void markAccountAsDeleted(long id) {
		// Soft delete that sets only the Account flag. Its contacts are handled by
		// markAccountContactAsDeleted.
		ContentValues values = new ContentValues();
		String whereClause = "_id = " + id;
		values.put("isDeleted", 1);

		database.update("Account", values, whereClause, null);
	}

	//Delete from the SyncQueue

	public void deleteFromSyncQueueTable(long id) {
		String whereClause = "_id = " + id;
		database.delete("SyncQueue", whereClause, null);
	}

	public void deleteSubscriberFormQuestionResponse(SubscriberFormQuestionResponse questionResponse) {
		String whereClause = "_id = " + questionResponse.id;
		database.delete("FormQuestionResponse", whereClause, null);
	}

	public void clearSubscriberFormQuestionResponses(long formResponseId) {
		String whereClause = "form_response_id = " + formResponseId;
		database.delete("FormQuestionResponse", whereClause, null);
	}

	//Set the retry count for an item

	public void incrementSyncRetryCount(long syncQueueId, int newRetryCount) {
		// The caller supplies the new count. It is written as given, and nothing is added here.
		ContentValues values = new ContentValues();
		values.put("retry_count", newRetryCount);
		String whereClause = "_id = " + syncQueueId;
		database.update("SyncQueue", values, whereClause, null);
	}

//Download queue

	public void incrementDownloadRetryCount(long downloadQueueId, int newRetryCount) {
		// As with the sync queue, the value is stored as passed, not incremented.
		ContentValues values = new ContentValues();
		values.put("retry_count", newRetryCount);
		String whereClause = "_id = " + downloadQueueId;
		database.update("DownloadQueue", values, whereClause, null);
	}

// Product category helper methods

	public List<ProductCategory> getProductCategoriesBySubscriber(long subscriberId){
		// Returns active categories of type Product for the subscriber, sorted by name. With no
		// rows, moveToFirst leaves the cursor after last and the list comes back empty.
		List<ProductCategory> productCategoryList = new ArrayList<>();
		Cursor productCategoryCursor = database.query("ProductCategory"
				, ProductCategoryTable.Columns, "subscriber_id = " + subscriberId + " and status = 'Active'" +
						" and type= 'Product'", null, null, null, "name asc");
		productCategoryCursor.moveToFirst();
		while (!productCategoryCursor.isAfterLast()) {
			ProductCategory productCategory = ProductCategory.cursorToProductCategory(productCategoryCursor);
			productCategoryList.add(productCategory);
			productCategoryCursor.moveToNext();
		}
		productCategoryCursor.close();
		return productCategoryList;
	}

	public List<ProductCategory> getTopLevelProductCategoriesBySubscriber(long subscriberId){
		// parent_category_id = 0 marks a top-level category.
		List<ProductCategory> topLevelProductCategoryList = new ArrayList<>();
		Cursor productCategoryCursor = database.query("ProductCategory"
				, ProductCategoryTable.Columns, "subscriber_id = " + subscriberId + " and " +
						"parent_category_id = 0 and status = 'Active'" +
						" and type= 'Product'", null, null, null, "name asc");
		productCategoryCursor.moveToFirst();
		while (!productCategoryCursor.isAfterLast()) {
			ProductCategory topLevelProductCategory = ProductCategory.cursorToProductCategory(productCategoryCursor);
			topLevelProductCategoryList.add(topLevelProductCategory);
			productCategoryCursor.moveToNext();
		}
		productCategoryCursor.close();
		return topLevelProductCategoryList;
	}


	public List<ProductCategory> getPackCategoriesBySubscriber(long subscriberId){
		// Same as getProductCategoriesBySubscriber, but for type Pack.
		List<ProductCategory> productCategoryList = new ArrayList<>();
		Cursor productCategoryPackCursor = database.query("ProductCategory"
				, ProductCategoryTable.Columns, "subscriber_id = "+ subscriberId +" and status = 'Active'" +
						" and type= 'Pack'", null, null, null, "name asc");
		productCategoryPackCursor.moveToFirst();
		while (!productCategoryPackCursor.isAfterLast()) {
			ProductCategory packCategory = ProductCategory.cursorToProductCategory(productCategoryPackCursor);
			productCategoryList.add(packCategory);
			productCategoryPackCursor.moveToNext();
		}
		productCategoryPackCursor.close();
		return productCategoryList;
	}

	public List<ProductCategory> getTopLevelPackCategoriesBySubscriber(long subscriberId){
		// Top-level (parent 0) active Pack categories, sorted by name.
		List<ProductCategory> topLevelPackCategoryList = new ArrayList<>();
		Cursor packCategoryCursor = database.query("ProductCategory"
				, ProductCategoryTable.Columns, "subscriber_id = " + subscriberId + " and " +
						"parent_category_id = 0 and status = 'Active'" +
						" and type= 'Pack'", null, null, null, "name asc");
		packCategoryCursor.moveToFirst();
		while (!packCategoryCursor.isAfterLast()) {
			ProductCategory topLevelPackCategory = ProductCategory.cursorToProductCategory(packCategoryCursor);
			topLevelPackCategoryList.add(topLevelPackCategory);
			packCategoryCursor.moveToNext();
		}
		packCategoryCursor.close();
		return topLevelPackCategoryList;
	}

	public Cursor getTopLevelProductCategoriesBySubscriberCursor(long subscriberId, boolean includeAllProducts){

		// Selects active top-level categories (parent_category_id = 0) that either are the parent
		// of an active category or hold an active Product. In the union, a category id from either
		// side is enough for the category to be listed.
		String productCategoryHasProduct = String.format("select %s, %s from %s where %s = %d and " +
						"status = 'Active' and %s = 0 and %s in (select %s from %s where %s = %d and " +
						"status = 'Active'  union select %s from %s where %s = %d and status = 'Active' ) order by %s"
				, "object_id", "name"
				, "ProductCategory"
				, "subscriber_id", subscriberId
				, "parent_category_id"
				, "object_id", "parent_category_id"
				, "ProductCategory"
				, "subscriber_id", subscriberId
				, "category_id"
				, "Product", "subscriber_id", subscriberId
				, "name");

		// Same as above, except the Product side has no status filter, so a top-level category
		// holding only inactive products is still listed.
		String productCategoryNoProducts = String.format("select %s, %s from %s where %s = %d and " +
				"status = 'Active' and %s = 0 and %s in (select %s from %s where %s = %d and " +
				"status = 'Active'  union select %s from %s where %s = %d) order by %s"
				, "object_id", "name"
				, "ProductCategory"
				, "subscriber_id", subscriberId
				, "parent_category_id"
				, "object_id", "parent_category_id"
				, "ProductCategory"
				, "subscriber_id", subscriberId
				, "category_id"
				, "Product", "subscriber_id", subscriberId
				, "name");

		String topCategories = productCategoryHasProduct;
		if(includeAllProducts)//products of any status count
			topCategories = productCategoryNoProducts;

		Cursor categoriesCursor = database.rawQuery(topCategories, null);
		MatrixCursor topMatrixCursor = new MatrixCursor(new String[] {"_id", "name"});
		// The placeholder row comes first, so position 0 is the prompt and real categories start
		// at position 1. Its id is the text "-1", not a number.
		topMatrixCursor.addRow(new Object[] { "-1", "[Select Category]" });
		Cursor[] topCursors = { topMatrixCursor, categoriesCursor };
		Cursor mergedCategoriesCursor = new MergeCursor(topCursors);
		return  mergedCategoriesCursor;
	}

	/**
	 * Filters only by parent and Active status. Neither the subscriber nor the type is checked
	 * here. The result starts with the same "-1" placeholder row.
	 */
	public Cursor getProductCategoriesByParentCategoryCursor(long parentCategoryId){

		Cursor categoriesCursor = database.query("ProductCategory"
				, new String[] {"object_id", "name"}
				, "parent_category_id = " + parentCategoryId + " and "
				+ "status = 'Active'", null, null, null
				, "name asc");

		MatrixCursor subMatrixCursor = new MatrixCursor(new String[] {"_id", "name"});
		subMatrixCursor.addRow(new Object[] { "-1", "[Select Category]" });
		Cursor[] subCursors = { subMatrixCursor, categoriesCursor };
		Cursor mergedCategoriesCursor = new MergeCursor(subCursors);
		return  mergedCategoriesCursor;
	}

	/**
	 * Lists active children of the given parent, sorted by name. A child is kept only when
	 * getProductsInCatCount, fed its sub-category and item counts, returns more than 0.
	 */
	public List<ProductCategory> productCategoriesList(long parent_category_id){
		List<ProductCategory> prodCatList = new ArrayList<>();
		Cursor prodCatCursor = database.query("ProductCategory"
				, ProductCategoryTable.Columns, "parent_category_id = " + parent_category_id + " and status = 'Active'", null, null
				, null, "name asc");
		prodCatCursor.moveToFirst();
		while (!prodCatCursor.isAfterLast()) {
			ProductCategory productCategory = ProductCategory.cursorToProductCategory(prodCatCursor);
			int count = productCategory.getProductsInCatCount(productCategory.getSubCategories().size(), productCategory.getItems().size());

			if(count > 0)
				prodCatList.add(productCategory);
			prodCatCursor.moveToNext();
		}
		prodCatCursor.close();
		return prodCatList;
	}

	public boolean hasFeaturedProducts(long subscriberId){
		// LIMIT 1 caps the count at 0 or 1, so the query stops at the first featured active
		// product.
		String hasFeaturedProductsSql = " select * from Product where [subscriber_id]  = " + subscriberId
				+ " and [is_featured] = 1 and type = 'Product' and [status] = 'Active'"
				+ " LIMIT 1 ";

		boolean hasFeaturedProducts = false;

		Cursor cursor = database.rawQuery(hasFeaturedProductsSql, null);
		cursor.moveToFirst();
		long count = cursor.getCount();
		cursor.close();
		if(count > 0)
			hasFeaturedProducts = true;

		return hasFeaturedProducts;
	}

	public boolean hasFeaturedProductsForAccount(long subscriberId, String accountRefNumber){
		// True when the featured list for this account has at least one entry. The whole list is
		// built before its size is checked.
		List<?> featuredProducts = productListFeaturedBySubscriberForAccount(subscriberId, accountRefNumber);
		boolean hasFeaturedProducts = false;

		if(featuredProducts.size() > 0)
			hasFeaturedProducts = true;

		return hasFeaturedProducts;
	}

}
