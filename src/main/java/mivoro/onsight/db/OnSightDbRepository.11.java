package mivoro.onsight.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import mivoro.onsight.models.Brochure;
import mivoro.onsight.models.BrochurePage;
import mivoro.onsight.models.BrochurePageHotSpot;
import mivoro.onsight.models.Contact;
import mivoro.onsight.models.Document;
import mivoro.onsight.models.DocumentLine;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ProductCategory;
import mivoro.onsight.models.ScheduledActivity;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.models.SubscriberAccountGroup;
import mivoro.onsight.models.SubscriberForm;
import mivoro.onsight.models.SubscriberFormQuestion;
import mivoro.onsight.models.SubscriberFormQuestionOption;
import mivoro.onsight.models.SubscriberFormQuestionResponse;
import mivoro.onsight.models.SubscriberFormResponse;
import mivoro.onsight.models.TaxType;
import mivoro.onsight.models.User;
import mivoro.onsight.services.AppConfiguration;

/**
 * Reads and writes the app's local SQLite tables and maps rows into model objects. Each method
 * opens its own cursor and closes it before returning.
 */
public class OnSightDbRepository {

	private static OnSightDbRepository instance = null;
	/**
	 * Every method uses this handle directly, so it must be open before any call.
	 */
	private SQLiteDatabase database;
	
	// Gets the ten most recent active quotes created by the user for the user's customer.
	public List<Document> recentQuotesOnlyListBySubscriberAndCustomerUser(User user){

		List<Document> documents=new ArrayList<>();

		// Finds active quotes whose documentStatus is anything but Canceled. They must be for the
		// user's subscriber, created by the user and on the account user.customerId.
		String whereClause = String.format("%s = %d and %s = %d and %s = 'Quote' " +
						"and %s = 'Active' and %s <> 'Canceled' and %s = %d",

				"subscriber_id", user.subscriberId, "createdById", user.objectId, "type",
				"status", "documentStatus", "accountId", user.customerId);
		
		// Newest first by created_at, capped at ten rows by the limit argument.
		Cursor cursor=database.query("Document", DocumentTable.Columns, whereClause, null
                , null, null, "created_at desc", "10");
		
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			
			Document document=Document.cursorToDocument(cursor);
			
			documents.add(document);
			 
			cursor.moveToNext();
			
		}

		cursor.close();

		return documents;
		
	}
	
	public SubscriberFormQuestionResponse getSubscriberFormQuestionResponseById(long id) {
		
		// When no row matches, a newly constructed object is returned, never null. The same holds
		// for every single-row lookup below.
		SubscriberFormQuestionResponse response =new SubscriberFormQuestionResponse();
		
		Cursor cursor=database.query("FormQuestionResponse", FormQuestionResponseTable.Columns, "_id = " + id,
				 null, null, null, null);
				
		if (cursor.moveToFirst()) {
            response = SubscriberFormQuestionResponse.cursorToSubscriberFormQuestionResponse(cursor);
		}
		
		cursor.close();
		
		return response;
	}
	
	/**
	 * Only Active documents are found; an inactive row yields an empty Document.
	 */
	public Document getDocumentByPrimaryKey(long documentId) {
		
		Document document =new Document();
		
		Cursor cursor=database.query("Document",DocumentTable.Columns,  "status = 'Active'" +
				" and _id = " + documentId, null,
                null, null, null);
				
		
		if (cursor.moveToFirst()) {
		  document = Document.cursorToDocument(cursor);
		}
		
		cursor.close();
		
		return document;
		
		
	}
	
	public Document getDocumentByUniqueId(String uniqueId) {
		
		Document document =new Document();
				
		// uniqueId is bound as an argument rather than concatenated into the SQL.
		Cursor cursor=database.query("Document", DocumentTable.Columns, "status = 'Active'" +
				" and uniqueId = ?", new String[] {String.valueOf(uniqueId)}, null, null, null);
				
		
		if (cursor.moveToFirst()) {
			document = Document.cursorToDocument(cursor);
		}
		
		cursor.close();
		
		return document;
		
		
	}
	
	/**
	 * Reads the same document_id column as documentLinesByDocumentObjectId, taking an int key
	 * instead of a long.
	 */
	public List<DocumentLine> documentLinesByDocumentId(int documentKey){
		
		List<DocumentLine> documentLines=new ArrayList<>();
				
		Cursor cursor=database.query("DocumentLine", DocumentLineTable.Columns, "document_id" + (" = " +
                 documentKey),
				null, null, null, 
				null);

		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()){
			
			DocumentLine documentLine=DocumentLine.cursorToDocumentLine(cursor);
			
			documentLines.add(documentLine);
			 
			cursor.moveToNext();
		}

		cursor.close();
		
		return documentLines;
		
	}
	
    public List<DocumentLine> documentLinesByDocumentObjectId(long documentKeyObject) {
		
		List<DocumentLine> documentLines=new ArrayList<>();
		
		
		Cursor cursor=database.query("DocumentLine", DocumentLineTable.Columns, "document_id = " +
                 documentKeyObject,
				null, null, null, 
				null);
				
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()){
			
			
			DocumentLine documentLine=DocumentLine.cursorToDocumentLine(cursor);
			
			documentLines.add(documentLine);
			 
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return documentLines;
		
	}

	/**
	 * True when at least one active category names this one as its parent.
	 */
	public boolean hasSubCategories(long categoryId) {

		Cursor cursor = database.query("ProductCategory", ProductCategoryTable.Columns, "parent_category_id" + (" = " +
	    categoryId) + " and status = 'Active'", null,
	    null, null, null);

		boolean hasSubcategories = cursor.moveToFirst();
		cursor.close();
		return hasSubcategories;

	}
	
	
	/**
	 * True when an active top-level product (parent_product_id = 0) uses the category. It may be
	 * the primary category_id or appear in secondaryCategory. For id 7, secondaryCategory matches
	 * when it is exactly "7", ends with "|7" or starts with "7|".
	 */
	public boolean hasProducts(long categoryId) {

		Cursor cursor = database.query("Product", ProductTable.Columns, "(category_id = " + categoryId +
	    		" OR " + "(secondaryCategory = '" + categoryId + "' OR secondaryCategory"
				+ " LIKE '%|" + categoryId + "' OR " +
	    		"secondaryCategory LIKE '" + categoryId + "|%'" + ")" + ")" + " and status = 'Active'" + " and parent_product_id = " + 0,
	    	null, null, null, null);

		cursor.moveToFirst();
		boolean hasProducts = (cursor.moveToFirst());
		cursor.close();
		return hasProducts;

	}
	
	// Checks whether both arrays hold the same columns.
	public boolean compareColumns(String[] columns1, String[] columns2) {
		
		if (columns1.length != columns2.length) {
			
			return false;
		}
		
		// Order does not matter, only that each column of the first array appears in the second
		// and the lengths match.
		for (String column : columns1 ) {
			
			if (!Arrays.asList(columns2).contains(column)) {
				
				return false;
			}
		}
		
		return true;
		
	}

	public List<ProductCategory> searchCategoriesForSubscriber(String searchString, long subscriberId) {

		List<ProductCategory> productCategories = new ArrayList<>();

        // The search text is wrapped in % on both sides, so any % or _ it contains also acts as a
        // wildcard. SQLite LIKE ignores case for ASCII letters.
        Cursor cursor = database.query("ProductCategory", ProductCategoryTable.Columns,
        		"subscriber_id = " + subscriberId + " and name like ? and status = 'Active'", new String[] {"%" + searchString + "%"}, null,
				null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            ProductCategory productCategory = ProductCategory.cursorToProductCategory(cursor);

            productCategories.add(productCategory);

            cursor.moveToNext();
        }

        cursor.close();

		return productCategories;
	}

	public List<Product> searchProductsForSubscriber(String searchString, long subscriberId) {

		List<Product> products = new ArrayList<>();

        // Same matching rules as the category search, over active products of the subscriber.
        Cursor cursor = database.query("Product", ProductTable.Columns, "subscriber_id = " + subscriberId + " and name like ?" + " and status = 'Active'", new String[] {"%" + searchString + "%"}, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            Product product = Product.cursorToProduct(cursor);

            products.add(product);

            cursor.moveToNext();
        }

        cursor.close();

		return products;
	}
	
	public long getNumberOfAccountsByUser(User user){

        // %% is a literal percent in String.format. For user 12 the pattern becomes like '%12|%',
        // matching accounts whose allocatedTo text contains "12|".
        String allAccountsQuery = String.format("select count(*) from %s where subscriber_id = %d and status = 'Active' and isDeleted = 0 and %s like '%%%d|%%'",
                "Account", user.subscriberId,
                		"allocatedTo", user.objectId);

        String queryToExecute;

        // Access type 1 counts every account of the subscriber, others only the accounts allocated to the user.
        if (user.accessType == 1) {

            queryToExecute = String.format("select count(*) from %s where subscriber_id = %d and status = 'Active' and isDeleted = 0",
                "Account", user.subscriberId);
        } else {

            queryToExecute = allAccountsQuery;
        }

        Cursor cursor = database.rawQuery(queryToExecute, null);

        // count(*) always yields exactly one row, even with no matches, so getLong(0) reads 0 in
        // that case.
        cursor.moveToFirst();

        long numberOfAccountsForUser = cursor.getLong(0);

        cursor.close();

        return numberOfAccountsForUser;
	}

	public long getNumberOfFormsByUser(User user){

        // Counts every active form of the subscriber, whatever the user's access type.
        String queryToExecute = String.format("select count(*) from %s where subscriber_id = %d and status = 'Active'",
                "Form", user.subscriberId);

        Cursor cursor = database.rawQuery(queryToExecute, null);

        cursor.moveToFirst();

        long numberOfFormsForUser = cursor.getLong(0);

        cursor.close();

        return numberOfFormsForUser;
	}

	public long getNumberOfContactsByUser(User user){

        // For users whose access type is not 1, only contacts belong in the count. Each such
        // contact's account must be active, not deleted and allocated to the user with the same
        // '%id|%' pattern as the account count.
        String allContactsQuery = String.format("select count(*) from %s where subscriber_id = %d and status = 'Active' and isDeleted = 0 and accountId in (select %s from %s where subscriber_id = %d and status = 'Active' and isDeleted = 0 and %s like '%%%d|%%')",
                "Contact", user.subscriberId,
                "object_id", "Account", user.subscriberId,
                "allocatedTo", user.objectId);

        String queryToExecute;

        if (user.accessType == 1) {

            queryToExecute = String.format("select count(*) from %s where subscriber_id = %d and status = 'Active' and isDeleted = 0",
                    "Contact", user.subscriberId);
        } else {

            queryToExecute = allContactsQuery;
        }

        Cursor cursor = database.rawQuery(queryToExecute, null);

        cursor.moveToFirst();

        long numberOfContactsForUser = cursor.getLong(0);

        cursor.close();

        return numberOfContactsForUser;
	}

	public List<Brochure> brochureListBySubscriber(long subscriberId) {

        List<Brochure> brochures = new ArrayList<>();

        Cursor cursor = database.query("Brochure", BrochureTable.Columns,
                "subscriber_id = " + subscriberId + " and status = 'Active'", null, null,
                null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            Brochure brochure = Brochure.cursorToBrochure(cursor);

            brochures.add(brochure);

            cursor.moveToNext();
        }

        cursor.close();

    	return brochures;
    }

    public void deleteFromDownloadQueueTable(long objectId) {

        database.delete("DownloadQueue", "_id = " + objectId, null);
    }

    public void deleteAllFromDownloadQueueTable() {

        database.execSQL("delete from DownloadQueue");
    }

    /**
     * Adds a queue entry unless the first stored row for this object_id already has the same url.
     * A different url for the same object_id is inserted as another row.
     */
    public void insertDownloadQueue(long objectId, String url, String dateAdded, String waitUntil, String type) {

        ContentValues values = new ContentValues();

        values.put("url", url);
        values.put("date_added", dateAdded);
        values.put("wait_until", waitUntil);
        values.put("object_id", objectId);
        values.put("type", type);

        try {

            Cursor cursor = database.query("DownloadQueue", new String[] {"url"}, "object_id = " + objectId, null, null,
                    null, null);

            boolean urlExists = false;

            if (cursor.moveToFirst()) {

                // Only the first returned row is compared, so url must not be null here.
                urlExists = url.equals(cursor.getString(0));

                cursor.close();
            }

            if (!urlExists) {

                database.insert("DownloadQueue", null,
                        values);
            }
        } catch (SQLiteConstraintException ec) {

            // A constraint violation on insert is printed and swallowed; the method returns
            // normally.
            ec.printStackTrace();
        }
    }

    public List<BrochurePage> getBrochurePagesByBrochureId(long brochureId) {

        List<BrochurePage> brochurePages = new ArrayList<>();

        // Pages come back ordered by page_number.
        Cursor cursor = database.query("BrochurePage", BrochurePageTable.Columns,
                "brochure_id = " + brochureId, null, null,
                null, "page_number");

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            BrochurePage brochurePage = BrochurePage.cursorToBrochurePage(cursor);

            brochurePages.add(brochurePage);

            cursor.moveToNext();
        }

        cursor.close();

        return brochurePages;
    }

    public List<BrochurePageHotSpot> getBrochurePageHotSpotsByBrochurePageId(long brochurePageId) {

        List<BrochurePageHotSpot> brochurePageHotSpots = new ArrayList<>();

        Cursor cursor = database.query("BrochurePageHotSpot", BrochurePageHotSpotTable.Columns,
                "brochure_page_id = " + brochurePageId, null, null,
                null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            BrochurePageHotSpot brochurePageHotSpot = BrochurePageHotSpot.cursorToBrochurePageHotSpot(cursor);

            brochurePageHotSpots.add(brochurePageHotSpot);

            cursor.moveToNext();
        }

        cursor.close();

        return brochurePageHotSpots;
    }

    /**
     * Gets the latest modified_at for a table plus one second, formatted with
     * AppConfiguration.PreferredRecordDateFormat. Returns null when the table has no matching rows
     * or the stored value does not parse.
     */
    public String getOldestLastModifiedForEntity(long subscriberId, String tableName) {

		String lastModified = null;

		// tableName is written into the SQL text as is, so it must name a table with a modified_at
		// column.
		String sql = String.format("select max(modified_at) from %s where subscriber_id = %d",
				tableName, subscriberId);
		// The Subscriber table is keyed by object_id, so the subscriber id is matched there
		// instead of subscriber_id.
		if (tableName.equals("Subscriber")) {
			
			sql = String.format("select max(modified_at) from %s where object_id = %d",
					tableName, subscriberId);
		}
		
		// Menu is read across all subscribers, with no filter.
		if (tableName.equals("Menu")) {
			
			sql = String.format("select max(modified_at) from %s"
					, tableName);
		}

		// For documents, only rows with device_created = 0 whose documentStatus is not Canceled
		// count. Each later check replaces the query built before it.
		if (tableName.equals("Document")) {

			sql = String.format("select max(modified_at) from %s where subscriber_id = %d and %s = %d" +
                            " and %s != '%s'",
					tableName, subscriberId, "device_created", 0,
					"documentStatus", "Canceled");
		}

		Cursor cursor = null;

		try {

			cursor = database.rawQuery(sql, null);
			// max() always returns one row, holding null when nothing matches, so getString(0)
			// then yields null.
			cursor.moveToFirst();

			lastModified = cursor.getString(0);

		} finally {

			if(cursor != null && !cursor.isClosed()){

				cursor.close();
			}
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);

		try {


			if (lastModified != null) {

				Date date = dateFormat.parse(lastModified);

				Calendar c = Calendar.getInstance();
				c.setTime(date);
				// With a latest value of 10:15:59 this returns 10:16:00, one second later.
				// Calendar carries the overflow into the minute, hour and day.
				c.add(Calendar.SECOND, 1);

				// Returns the latest modification time plus one second
				lastModified = dateFormat.format(c.getTime());
			}

		} catch (Exception e) {
			Log.e("DateFormatter", "Error converting date to standard format");
			// Any parse or format failure turns into null rather than an unadjusted string.
			lastModified = null;
		}

		return lastModified;
	}

	/**
	 * Returns the new row id, or 0 when a constraint is violated. Other SQL exceptions from
	 * insertOrThrow still propagate to the caller.
	 */
	public long createDeviceEvent(long subscriberId, long userId, String eventDate, String device, String platform,
                                  String location, String appVersion, String eventCode,
                                  String eventData, String deviceDate) {

		ContentValues values = new ContentValues();

		values.put("subscriber_id", subscriberId);
		values.put("user_id", userId);
		values.put("event_date", eventDate);
        values.put("device_date", deviceDate);
		values.put("device", device);
		values.put("platform", platform);
		values.put("location", location);
		values.put("app_version", appVersion);
		values.put("event_code", eventCode);
		values.put("event_data", eventData);

		try {

		    return database.insertOrThrow("DeviceEvent", null, values);
        } catch (SQLiteConstraintException e) {

            Log.e("Database", "An exception occurred updating database " + e.getMessage());

            return 0L;
        }
	}

	/**
	 * Builds a placeholder category in memory with Id and objectId -1; nothing is read from the
	 * database.
	 */
	public ProductCategory getFeaturedProductCategoryByObjectId(long subscriberId) {

	    ProductCategory productCategory = new ProductCategory();

	    productCategory.Id = -1;

	    productCategory.objectId = -1L;

	    productCategory.name = "Featured Products";

	    productCategory.imageLocation = "";

	    productCategory.primaryImage = "";

	    productCategory.subscriberId = subscriberId;

	    return productCategory;
    }

	/**
	 * Same as the featured products category, but with Id and objectId -2.
	 */
	public ProductCategory getFeaturedPackCategoryByObjectId(long subscriberId) {

	    ProductCategory productCategory = new ProductCategory();

	    productCategory.Id = -2;

		productCategory.objectId = -2L;

	    productCategory.name = "Featured Packs";

	    productCategory.imageLocation = "";

	    productCategory.primaryImage = "";

	    productCategory.subscriberId = subscriberId;

        return productCategory;
    }

    public ProductCategory getProductCategoryByObjectId(long objectId){

        ProductCategory productCategory=new ProductCategory();

        Cursor cursor = database.query("ProductCategory", ProductCategoryTable.Columns, "object_id"
                + " = " + objectId, null, null, null, null);

        if (cursor.moveToFirst()) {

            productCategory = ProductCategory.cursorToProductCategory(cursor);

        }

        cursor.close();

        return productCategory;

    }

    public SubscriberAccount getSubscriberAccountByObjectId(long objectId) {

        SubscriberAccount account = new SubscriberAccount();

        Cursor cursor = database.query("Account", AccountTable.Columns, "object_id = "
                + objectId, null, null, null, null);

        if (cursor.moveToFirst()) {

            account = SubscriberAccount.cursorToAccount(cursor);

        }

        cursor.close();

        return account;
    }

	public SubscriberAccount getSubscriberAccountByUniqueId(String uniqueId) {

		SubscriberAccount account = new SubscriberAccount();

		// Matches on uniqueId alone, with no status filter.
		Cursor cursor = database.query("Account", AccountTable.Columns, "uniqueId = ?",
				new String[] {String.valueOf(uniqueId)}, null, null, null);

		if (cursor.moveToFirst()) {

			account = SubscriberAccount.cursorToAccount(cursor);

		}

		cursor.close();

		return account;
	}

	public ScheduledActivity getScheduledActivityByObjectId(long objectId) {

        ScheduledActivity activity = new ScheduledActivity();

        Cursor cursor = database.query("ScheduledActivity", ScheduledActivityTable.Columns, "object_id = "
                + objectId, null, null, null, null);

        if (cursor.moveToFirst()) {

            activity = ScheduledActivity.cursorToScheduledActivity(cursor);

        }

        cursor.close();

        return activity;
    }

	public SubscriberForm getSubscriberFormByObjectId(long objectId) {

		SubscriberForm subscriberForm = new SubscriberForm();

		Cursor cursor = database.query("Form", FormTable.Columns, "object_id = " + objectId, null,
				null, null, null);

        if (cursor.moveToFirst()) {

            subscriberForm = SubscriberForm.cursorToSubscriberForm(cursor);
        }

        cursor.close();

        return subscriberForm;
	}

	public SubscriberFormQuestion getSubscriberFormQuestionByObjectId(long objectId) {

        SubscriberFormQuestion subscriberFormQuestion = new SubscriberFormQuestion();

        Cursor cursor = database.query("FormQuestion", FormQuestionTable.Columns, "object_id = " + objectId, null,
                null, null, null);

        if (cursor.moveToFirst()) {

            subscriberFormQuestion = SubscriberFormQuestion.cursorToSubscriberFormQuestion(cursor);
        }

        cursor.close();

        return subscriberFormQuestion;
	}

	public SubscriberFormQuestionOption getSubscriberFormQuestionOptionByObjectId(long objectId) {

		SubscriberFormQuestionOption subscriberFormQuestionOption = new SubscriberFormQuestionOption();

		Cursor cursor = database.query("FormQuestionOption", FormQuestionOptionTable.Columns, "object_id = " + objectId, null,
			null, null, null);

        if (cursor.moveToFirst()) {

            subscriberFormQuestionOption = SubscriberFormQuestionOption.cursorToSubscriberFormQuestionOption(cursor);
        }

        cursor.close();

        return subscriberFormQuestionOption;
	}

	public SubscriberFormResponse getSubscriberFormResponseByObjectId(long objectId) {

		SubscriberFormResponse subscriberFormResponse = new SubscriberFormResponse();

		Cursor cursor = database.query("FormResponse", FormResponseTable.Columns, "object_id = " + objectId, null,
				null, null, null);

        if (cursor.moveToFirst()) {

            subscriberFormResponse = SubscriberFormResponse.cursorToSubscriberFormResponse(cursor);
        }

        cursor.close();

        return subscriberFormResponse;
	}

	/**
	 * Runs the same query as getSubscriberAccountByUniqueId.
	 */
	public SubscriberAccount getCustomerByUniqueId(String uniqueId) {

        SubscriberAccount account = new SubscriberAccount();

        Cursor cursor = database.query("Account", AccountTable.Columns, "uniqueId = ?",
                new String[] {String.valueOf(uniqueId)}, null, null, null);

        if (cursor.moveToFirst()) {

            account = SubscriberAccount.cursorToAccount(cursor);
        }

        cursor.close();

        return account;
    }

    /**
     * Returns an empty list for null or empty ids without querying. Ids are bound as arguments,
     * one placeholder each.
     */
    public List<SubscriberAccountGroup> getSubscriberAccountGroupsByObjectIds(String objectIds) {

	    List<SubscriberAccountGroup> accountGroups = new ArrayList<>();

	    if (objectIds == null || objectIds.isEmpty()) {

	        return accountGroups;
        }

        // Turns "1|2|3|" into the arguments for "(?,?,?)"
        String[] objectIdArgs = splitObjectIds(objectIds);

        // The number of placeholders must equal objectIdArgs.length, or the query fails with a
        // bind error.
        Cursor cursor = database.query("AccountGroup", AccountGroupTable.Columns,
                "object_id in " + inPlaceholders(objectIdArgs.length), objectIdArgs, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            SubscriberAccountGroup accountGroup = SubscriberAccountGroup.cursorToAccountGroup(cursor);

            accountGroups.add(accountGroup);

            cursor.moveToNext();
        }

        cursor.close();

        return accountGroups;
    }

    public List<TaxType> getSubscriberAccountAppliedTaxesByObjectIds(String objectIds) {

        List<TaxType> appliedTaxes = new ArrayList<>();

        if (objectIds == null || objectIds.isEmpty()) {

            return appliedTaxes;
        }

        String[] objectIdArgs = splitObjectIds(objectIds);

        Cursor cursor = database.query("TaxType", TaxTypeTable.Columns,
                "object_id in " + inPlaceholders(objectIdArgs.length), objectIdArgs, null,
                null, "name asc");

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            TaxType taxType = TaxType.cursorToTaxType(cursor);

            appliedTaxes.add(taxType);

            cursor.moveToNext();
        }

        cursor.close();

        return appliedTaxes;
    }

	public List<SubscriberAccount> getCustomersByObjectIds(String objectIds) {

        List<SubscriberAccount> subscriberAccounts = new ArrayList<>();

        if (objectIds == null || objectIds.isEmpty()) {

            return subscriberAccounts;
        }

        String[] objectIdArgs = splitObjectIds(objectIds);

        Cursor cursor = database.query("Account", AccountTable.Columns,
                "object_id in " + inPlaceholders(objectIdArgs.length), objectIdArgs, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            SubscriberAccount account = SubscriberAccount.cursorToAccount(cursor);

            subscriberAccounts.add(account);

            cursor.moveToNext();
        }

        cursor.close();

        return subscriberAccounts;
    }

    public SubscriberAccountGroup getSubscriberAccountGroupByObjectId(String objectId) {

        SubscriberAccountGroup subscriberAccountGroup = new SubscriberAccountGroup();

        // The id is passed as a string argument, so SQLite compares it using the column's type
        // affinity.
        Cursor cursor = database.query("AccountGroup", AccountGroupTable.Columns,
                "object_id = ?", new String[] {String.valueOf(objectId)}, null, null, null);

        cursor.moveToFirst();

        if(cursor.moveToFirst()) {

            subscriberAccountGroup = SubscriberAccountGroup.cursorToAccountGroup(cursor);
        }

        cursor.close();

        return subscriberAccountGroup;
    }

    public List<User> getUsersByObjectIds(String objectIds) {

        List<User> users = new ArrayList<>();

        if (objectIds == null || objectIds.isEmpty()) {

            return users;
        }

        String[] objectIdArgs = splitObjectIds(objectIds);

        Cursor cursor = database.query("User", UserTable.Columns,
                "object_id in " + inPlaceholders(objectIdArgs.length), objectIdArgs, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            User user = User.cursorToUser(cursor);

            users.add(user);

            cursor.moveToNext();
        }

        cursor.close();

        return users;
    }

    public Contact getContactByObjectId(long objectId) {

        Contact contact = new Contact();

        Cursor cursor = database.query("Contact", ContactTable.Columns, "object_id = " + objectId,
                null, null, null, null);

        if (cursor.moveToFirst()) {

            contact = Contact.cursorToContact(cursor);
        }

        cursor.close();

        return contact;
    }

    public Contact getContactByUniqueId(String uniqueId) {

        Contact contact = new Contact();

        Cursor cursor = database.query("Contact", ContactTable.Columns, "uniqueId = ?",
                new String[] {String.valueOf(uniqueId)}, null, null, null);

        if (cursor.moveToFirst()) {

            contact = Contact.cursorToContact(cursor);
        }

        cursor.close();

        return contact;
    }

    /**
     * Expects ids each followed by '|'. For "1|2|3|", the last character is dropped and the rest
     * is split into {"1","2","3"}. Without the trailing '|', the last character of the last id is
     * cut instead: "1|23" gives {"1","2"}.
     */
    private static String[] splitObjectIds(String objectIds) {

        // The limit of -1 keeps empty pieces, so "1||" gives {"1",""}. Callers reject null and
        // empty input before calling this.
        return objectIds.substring(0, objectIds.length() - 1).split("\\|", -1);
    }

    /**
     * Builds a parenthesised list of count placeholders: 3 gives "(?,?,?)" and 0 gives "()".
     */
    private static String inPlaceholders(int count) {

        StringBuilder builder = new StringBuilder("(");

        for (int i = 0; i < count; i++) {

            builder.append(i == 0 ? "?" : ",?");
        }

        return builder.append(")").toString();
    }

    public Brochure getBrochureByObjectId(long objectId) {

        Brochure brochure = new Brochure();

        Cursor cursor = database.query("Brochure", BrochureTable.Columns, "object_id = " + objectId,
                null, null, null, null);

        if (cursor.moveToFirst()) {

            brochure = Brochure.cursorToBrochure(cursor);
        }

        cursor.close();

        return brochure;
    }

}
