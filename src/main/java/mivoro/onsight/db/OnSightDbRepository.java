package mivoro.onsight.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import java.util.Date;
import mivoro.onsight.OnSightApp;
import mivoro.onsight.models.CustomerCheckIn;

/**
 * Data access layer over a single writable SQLiteDatabase opened with write-ahead logging. The
 * upsert methods do not start their own transactions; callers group writes with startTransaction
 * and endTransaction.
 */
public class OnSightDbRepository {
	/**
	 * Row id column name that Android cursor adapters look for.
	 */
	public static String PRIMARY_KEY_ID = "_id";
	private OnSightDatabaseHelper dbHelper;
	private static OnSightDbRepository instance;
	private SQLiteDatabase database;
	private Date productTimedSettingLastUpdate;

	/**
	 * Public, so callers can create instances besides the shared one from getInstance.
	 */
	public OnSightDbRepository(Context context) {
		super();
		dbHelper = OnSightDatabaseHelper.getInstance(context);
		openDatabase();

	}

	/**
	 * Lazily creates the shared instance under the class lock. Once it exists, the context passed
	 * here is ignored.
	 */
	public static synchronized OnSightDbRepository getInstance(Context context) {
		if (instance == null) {
			instance = new OnSightDbRepository(context);
		}
		return instance;
	}

	/**
	 * Shares the same instance as the overload above and falls back to the application context.
	 */
	public static synchronized OnSightDbRepository getInstance() {
		if (instance == null) {
			instance = new OnSightDbRepository(OnSightApp.getAppContext());
		}
		return instance;
	}

	/**
	 * Only asks the runtime to run finalizers and collect garbage; the VM may do neither right
	 * away.
	 */
	public void clearObjectMemoryNotInUse() {
		System.runFinalization();
		Runtime.getRuntime().gc();
		System.gc();
	}

	/**
	 * Exact, case-sensitive match on the table name. An unknown name returns a one-element array
	 * holding an empty string rather than null, and a null name throws NullPointerException.
	 */
	public String[] getTableColumns(String tableName) {		
		if (tableName.equals("Product")) {
			return ProductTable.Columns;
		}else if (tableName.equals("ProductCategory")) {
			return ProductCategoryTable.Columns;		
		}if (tableName.equals("ProductImage")) {
			return ProductImageTable.Columns;		
		} else if (tableName.equals("Subscriber")) {
			return SubscriberTable.Columns;
		} else if (tableName.equals("Account")) {
			return AccountTable.Columns;
		} else if (tableName.equals("Contact")) {
			return ContactTable.Columns;
		} else if (tableName.equals("Icon")) {
			return IconTable.Columns;
		} else if (tableName.equals("TaxType")) {
			return TaxTypeTable.Columns;
		} else if (tableName.equals("SyncQueue")) {
			return SyncQueueTable.Columns;
		} else if (tableName.equals("DocumentLine")) {
			return DocumentLineTable.Columns;
		} else if (tableName.equals("Document")) {
			return DocumentTable.Columns;
		} else if (tableName.equals("Brochure")) {
			return BrochureTable.Columns;
		} else if (tableName.equals("BrochurePage")) {
			return BrochurePageTable.Columns;
		} else if (tableName.equals("BrochurePageHotSpot")) {
			return BrochurePageHotSpotTable.Columns;
		} else if (tableName.equals("DownloadQueue")) {
			return DownloadQueueTable.Columns;
		} else if (tableName.equals("DeviceEvent")) {
			return DeviceEventTable.Columns;
		} else if (tableName.equals("User")) {
			return UserTable.Columns;
		} else if (tableName.equals("AccountGroup")) {
			return AccountGroupTable.Columns;
		} else if (tableName.equals("Form")) {
			return FormTable.Columns;
		} else if (tableName.equals("FormScreen")) {
			return FormScreenTable.Columns;
		} else if (tableName.equals("FormQuestion")) {
			return FormQuestionTable.Columns;
		} else if (tableName.equals("FormQuestionOption")) {
			return FormQuestionOptionTable.Columns;
		} else if (tableName.equals("FormResponse")) {
			return FormResponseTable.Columns;
		} else if (tableName.equals("FormQuestionResponse")) {
			return FormQuestionResponseTable.Columns;
		} else if (tableName.equals("Menu")) {
			return MenuTable.Columns;
		} else if (tableName.equals("ScheduledActivity")) {
			return ScheduledActivityTable.Columns;
		} else if (tableName.equals("ScheduledActivityForm")) {
			return ScheduledActivityFormTable.Columns;
		} else if (tableName.equals("ScheduledActivityInstance")) {
			return ScheduledActivityInstanceTable.Columns;
		} else if (tableName.equals("ProductAccountGroup")) {
			return ProductAccountGroupTable.Columns;
		} else if (tableName.equals("FormQuestionRow")) {
			return FormQuestionRowTable.Columns;
		}  else if (tableName.equals("ProductTimedSetting")) {
			return ProductTimedSettingTable.Columns;
		}else if (tableName.equals("FormQuestionOptionChoice")) {
			return FormQuestionOptionChoiceTable.Columns;
		} else if (tableName.equals("AccountCustomField")) {
			return AccountCustomFieldTable.Columns;
		} else if (tableName.equals("DeletedEntity")) {
			return DeletedEntityTable.Columns;
		} else if (tableName.equals("ProductCustomField")) {
			return ProductCustomFieldTable.Columns;
		} else if (tableName.equals("ProductAssociation")) {
			return ProductAssociationTable.Columns;
		} else if(tableName.equals("PersistedCart")){
			return PersistedCartTable.Columns;
		}else if(tableName.equals("PersistedCartLine")){
			return PersistedCartLineTable.Columns;
		}else if(tableName.equals("CustomerCheckIn")){
			return CustomerCheckInTable.Columns;
		}else if(tableName.equals("LogQueue")){
			return LogQueueTable.Columns;
		}			
		return new String[] { "" };
	}

	/**
	 * Opens the database at most once per instance. Write-ahead logging lets reads go on while a
	 * write transaction is open.
	 */
	public void openDatabase() throws SQLException {
		if (database == null) {
			database = dbHelper.getWritableDatabase();
			database.enableWriteAheadLogging();
		}
	}

	// Start DB Transaction
	public void startTransaction() {
		// Non-exclusive, so readers on other connections are not blocked under write-ahead
		// logging. Each call must be matched by endTransaction, and transactions may nest.
		database.beginTransactionNonExclusive();
	}

	// Add to successful Transaction
	public void setTransactionSuccessful() {
		// Must be called before endTransaction for the work to commit; nothing should be written
		// between this call and endTransaction.
		database.setTransactionSuccessful();
	}

	// End Transaction
	public void endTransaction() {
		// Commits only if setTransactionSuccessful was called for this transaction; otherwise the
		// transaction is rolled back.
		database.endTransaction();
	}

	// Rollback transaction
	public void rollbackTransaction() {
		// Same call as endTransaction; it rolls back only if setTransactionSuccessful was not
		// called for this transaction.
		database.endTransaction();
	}

	/**
	 * Upsert keyed on object_id: try the insert first, and on a constraint violation update the
	 * row with the same object_id. If no row has that object_id, because a different constraint
	 * failed, nothing is written and no error reaches the caller.
	 */
	public void insertOrUpdateCategory(long object_id,
			long _subscriberId, long parentCategoryId, String name,
			String blurb, String primaryImage, String createdAt,
			String modifiedAt, String imagelocation, String status,
			String type) {
		Cursor cursor = null;
		ContentValues values = new ContentValues();
		values.put("object_id", object_id);
		values.put("subscriber_id", _subscriberId);
		values.put("parent_category_id", parentCategoryId);
		values.put("name", name);
		values.put("blurb", blurb);
		values.put("primaryImage", primaryImage);
		values.put("status", status);
		values.put("imagelocation", imagelocation);
		values.put("created_at", createdAt);
		values.put("modified_at", modifiedAt);
		values.put("type", type);
		try {
			database.insertOrThrow("ProductCategory", null, values);
		} catch (SQLiteConstraintException e) {
			try {				
				// object_id is a long, so it is put into the where clause as a plain number rather
				// than bound as an argument.
				cursor = database.query("ProductCategory",
						ProductCategoryTable.Columns, "object_id = " + object_id, null,
						null, null, null);
				if (cursor.moveToFirst()) {
					// Closed before the update so the query cursor is not held open during the
					// write; the finally block closes it only if this line was not reached.
					cursor.close();
					database.update("ProductCategory", values, "object_id = " + object_id,
							null);
				}
			} finally {
				if (cursor != null) {
					if (cursor.isClosed() == false)
						cursor.close();
				}
			}
		}

	}

	/**
	 * Sets item_count to -1 on every ProductCategory row, since no where clause is given.
	 */
	public void refreshCategoryCounts() {
		ContentValues values = new ContentValues();
		values.put("item_count", -1);
		database.update("ProductCategory", values, null, null);
	}

	/**
	 * Unlike the other upserts, this one is keyed on unique_id and looks the row up before
	 * writing. Returns the first column of the matched row, the id from the insert, or 0 if a
	 * constraint exception was caught before either was set.
	 */
	public long insertOrUpdateCustomerCheckIn(CustomerCheckIn entity) {
		Cursor cursor = null;
		ContentValues values = new ContentValues();
		long id = 0;
		values.put("object_id", entity.objectId);
		values.put("subscriber_id", entity.subscriberId);
		values.put("account_id", entity.accountId);
		values.put("user_id", entity.userId);
		values.put("account_unique_id", entity.accountUniqueId);
		values.put("unique_id", entity.uniqueId);
		values.put("check_in_location", entity.checkInLocation);
		values.put("check_out_location", entity.checkOutLocation);
		values.put("check_in_date", entity.checkInDate);
		values.put("check_out_date", entity.checkOutDate);
		values.put("created_at", entity.createdAt);
		values.put("modified_at", entity.modifiedAt);
		try {
			cursor = database.query("CustomerCheckIn", CustomerCheckInTable.Columns,
					"unique_id = ?", new String[] { String.valueOf(entity.uniqueId) }, null, null,
					null);
			if (cursor.moveToFirst()) {
				// Reads the first column of CustomerCheckInTable.Columns, so that column's
				// position must stay first.
				id = cursor.getLong(0);
				cursor.close();
				database.update("CustomerCheckIn", values, "unique_id = ?",
						new String[] { String.valueOf(entity.uniqueId) });
			} else {
				cursor.close();
				// Only runs when no row has this unique_id, so a constraint failure here comes
				// from some other column and is logged, not rethrown.
				id = database.insertOrThrow("CustomerCheckIn", null, values);
			}

		} catch (SQLiteConstraintException e) {
			// The exception is only printed; the caller sees it only through the returned id.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				if (cursor.isClosed() == false)
					cursor.close();
			}
		}
		return id;

	}

	public void insertOrUpdateProduct(long object_id, String name, String sku,
			String productcode, String description, 
			String blurb, String primaryImage, long categoryId,
			String imagelocation, String status, long _subscriberId,
			String modifiedAt, String createdAt, String price,
			String costPrice,  int position, long parent_product_id,
			String barcode, String applicable_tax_ids,
			Boolean master_product, Boolean is_featured,
			String applicable_icon_ids, String type,

			double max_allowed_qty, double min_allowed_qty,
			Boolean auto_add_document, String transaction_type,
			Boolean is_taxable, double min_sell_price, String feeType,
			String feeChageType, Boolean notePrompt, Boolean noteRequired,
			String secondaryCategory) {

		Cursor cursor = null;
		ContentValues values = new ContentValues();
		values.put("object_id", object_id);
		values.put("name", name);
		values.put("sku", sku);
		values.put("productcode", productcode);
		values.put("description", description);		
		values.put("blurb", blurb);
		values.put("primaryImage", primaryImage);
		values.put("category_id", categoryId);
		values.put("imagelocation", imagelocation);
		values.put("status", status);
		values.put("subscriber_id", _subscriberId);
		values.put("modified_at", modifiedAt);
		values.put("created_at", createdAt);
		values.put("price", price);
		values.put("position", position);
		values.put("parent_product_id", parent_product_id);
		values.put("barcode", barcode);
		values.put("applicable_tax_ids", applicable_tax_ids);
		// Boolean values go into SQLite as 1 or 0; a null Boolean stores NULL.
		values.put("master_product", master_product);
		values.put("is_featured", is_featured);
		values.put("applicable_icon_ids", applicable_icon_ids);
		values.put("type", type);
		values.put("max_allowed_quantity", max_allowed_qty);
		values.put("min_allowed_quantity", min_allowed_qty);
		values.put("auto_add_document", auto_add_document);
		values.put("transaction_type", transaction_type);

		values.put("is_taxable", is_taxable);
		values.put("min_sell_price", min_sell_price);
		values.put("costPrice", costPrice);
		values.put("feeType", feeType);
		// The parameter is spelled feeChageType but is stored in the feeChargeType column.
		values.put("feeChargeType", feeChageType);
		values.put("notePrompt", notePrompt);
		values.put("noteRequired", noteRequired);
		values.put("secondaryCategory", secondaryCategory);
		// Resets hasBeenViewed to 0 on every call, including when an existing product is updated.
		values.put("hasBeenViewed", 0);
		try {
			database.insertOrThrow("Product", null, values);
		} catch (SQLiteConstraintException e) {
			try {
				cursor = database.query("Product", ProductTable.Columns,
						"object_id = " + object_id, null, null, null, null);
				if (cursor.moveToFirst()) {
					cursor.close();
					database.update("Product", values, "object_id = " + object_id,
							null);
				}
			} finally {
				if (cursor != null) {
					if (cursor.isClosed() == false)
						cursor.close();
				}
			}
		}

	}

	/**
	 * Looks the row up before writing, like the check-in upsert. SQLiteDatabase.insert returns -1
	 * on failure instead of throwing, so the catch below covers only the query and update.
	 */
	public void insertOrUpdateProductAssociation(long object_id,
			long subscriberId, long productId, long relatedProductId,
			String type, Integer quantity) {
		Cursor cursor = null;
		ContentValues values = new ContentValues();
		values.put("object_id", object_id);
		values.put("subscriber_id", subscriberId);
		values.put("product_id", productId);
		values.put("related_product_id", relatedProductId);
		values.put("type", type);
		values.put("quantity", quantity);
		try {
			cursor = database.query("ProductAssociation",
					ProductAssociationTable.Columns, "object_id = " + object_id, null,
					null, null, null);
			if (cursor.moveToFirst()) {
				cursor.close();
				database.update("ProductAssociation", values, "object_id = "
						+ object_id, null);
			} else {
				database.insert("ProductAssociation", null, values);
			}

		} catch (SQLiteConstraintException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				if (cursor.isClosed() == false)
					cursor.close();
			}
		}

	}

	public void insertOrUpdateSubscriber(long object_id, String name,
			String status, String createdAt, String modifiedAt,
			String telephone, int user_limit, String billing_contact,
			String billing_email, String billing_address_1,
			String billing_address_2, String billing_city,
			String billing_country, String billing_postal_code,
			String billing_state, String app_font_colour,
			String app_tint_colour, String currency_code,
			String show_price_with_taxes, String email_orders_to,
			String accessible_modules, String can_create_customers,
			String android_version_code, String android_apk_download_url,
			String showAllPriceAvailble, int number_of_orders_to_download,
			String hideDevicePrices, String accessibleFeatures,
			String availablePaymentTypes, int currentBillingPackage,
			int maxCheckinDistance, Boolean chargesTaxes, String tax_calc_option,
			Boolean customer_taxable, Boolean early_adopter,
			Boolean use_name_as_photo_caption, Boolean show_discounted_catalog) {
		Cursor cursor = null;
		ContentValues values = new ContentValues();
		values.put("object_id", object_id);
		values.put("name", name);
		values.put("status", status);
		values.put("created_at", createdAt);
		values.put("modified_at", modifiedAt);
		values.put("telephone", telephone);
		values.put("user_limit", user_limit);
		values.put("billing_contact", billing_contact);
		values.put("billing_email", billing_email);
		values.put("billing_address_1", billing_address_1);
		values.put("billing_address_2", billing_address_2);
		values.put("billing_city", billing_city);
		values.put("billing_country", billing_country);
		values.put("billing_postal_code", billing_postal_code);
		values.put("billing_state", billing_state);
		values.put("app_font_colout", app_font_colour);
		values.put("app_tint_colour", app_tint_colour);
		values.put("currency_code", currency_code);
		values.put("show_price_with_taxes", show_price_with_taxes);
		values.put("email_orders_to", email_orders_to);
		values.put("accessible_modules", accessible_modules);
		values.put("can_create_customers", can_create_customers);
		values.put("android_version_code", android_version_code);
		values.put("android_apk_download_url", android_apk_download_url);
		values.put("showAllPriceAvailblePerProduct", showAllPriceAvailble);
		values.put("number_of_orders_to_download", number_of_orders_to_download);
		values.put("hide_prices_on_device", hideDevicePrices);
		values.put("accessible_Features", accessibleFeatures);
		values.put("available_payment_types", availablePaymentTypes);
		values.put("current_billing_package", currentBillingPackage);
		values.put("max_checkin_distance", maxCheckinDistance);
		values.put("charges_taxes", chargesTaxes);
		values.put("tax_calc_option", tax_calc_option);
		values.put("customers_taxable", customer_taxable);
		values.put("early_adopter", early_adopter);
		values.put("use_name_as_photo_caption", use_name_as_photo_caption);
		values.put("show_discounted_catalog", show_discounted_catalog);
		try {
			database.insertOrThrow("Subscriber", null, values);
		} catch (SQLiteConstraintException e) {
			try {
				cursor = database.query("Subscriber", SubscriberTable.Columns,
						"object_id = " + object_id, null, null, null, null);
				if (cursor.moveToFirst()) {
					cursor.close();
					database.update("Subscriber", values, "object_id = " + object_id,
							null);
				}
			} finally {
				if (cursor != null) {
					if (cursor.isClosed() == false)
						cursor.close();
				}
			}
		}
	}

	public void insertOrUpdateUser(String firstName, String lastName,
			String status, String email, String mobile, String telephone,
			int accessType, long subscriberId, String createdAt,
			String modifiedAt, String accessibleModules, long objectId,
			long accountId, String defaultLanguage, double maxDiscPerc, double minMarginPerc, String approvalCode, boolean showPrices, boolean showMargin, boolean showMarkup, boolean showDisc) {
		Cursor cursor = null;
		ContentValues values = new ContentValues();
		values.put("first_name", firstName);
		values.put("last_name", lastName);
		values.put("status", status);
		values.put("email", email);
		values.put("mobile", mobile);
		values.put("telephone", telephone);
		values.put("access_type", accessType);
		values.put("subscriber_id", subscriberId);
		values.put("created_at", createdAt);
		values.put("modified_at", modifiedAt);
		values.put("accessible_modules", accessibleModules);
		values.put("object_id", objectId);
		values.put("account_id", accountId);
		values.put("default_language", defaultLanguage);
		values.put("max_disc_perc", maxDiscPerc);
		values.put("min_margin_perc", minMarginPerc);
		values.put("approval_code", approvalCode);
		values.put("show_prices", showPrices);
		values.put("show_margin", showMargin);
		values.put("show_markup", showMarkup);
		values.put("show_disc", showDisc);
		try {
			database.insertOrThrow("User", null, values);
		} catch (SQLiteConstraintException e) {
			try {
				cursor = database.query("User", UserTable.Columns,
						"object_id = " + objectId, null, null, null, null);
				if (cursor.moveToFirst()) {
					cursor.close();
					database.update("User", values, "object_id = " + objectId, null);
				}
			} finally {
				if (cursor != null) {
					if (cursor.isClosed() == false)
						cursor.close();
				}
			}
		}
	}

	/**
	 * Writes only object_id and default_language. If no user row exists yet, the insert creates
	 * one holding just these two columns; otherwise only the language is changed.
	 */
	public void updateUserDeviceLanguage(long objectId, String language) {
		Cursor cursor = null;
		ContentValues values = new ContentValues();
		values.put("object_id", objectId);
		values.put("default_language", language);

		try {
			database.insertOrThrow("User", null, values);
		} catch (SQLiteConstraintException e) {
			try {
				cursor = database.query("User", UserTable.Columns,
						"object_id = " + objectId, null, null, null, null);
				if (cursor.moveToFirst()) {
					cursor.close();
					database.update("User", values, "object_id = " + objectId, null);
				}
			} finally {
				if (cursor != null) {
					if (cursor.isClosed() == false)
						cursor.close();
				}
			}
		}
	}

	public void insertOrUpdateMenu(boolean isDefault, String name, String url,
			String icon, long parentId, String createdAt, String modifiedAt,
			long objectId) {

		ContentValues values = new ContentValues();
		values.put("is_default", isDefault);
		values.put("name", name);
		values.put("url", url);
		values.put("icon", icon);
		values.put("parent_id", parentId);
		values.put("created_at", createdAt);
		values.put("modified_at", modifiedAt);
		values.put("object_id", objectId);
		
		Cursor cursor = null;
		try {
			database.insertOrThrow("Menu", null, values);
		} catch (SQLiteConstraintException e) {
			try {
				cursor = database.query("Menu", MenuTable.Columns,
						"object_id = " + objectId, null, null, null, null);
				if (cursor.moveToFirst()) {
					cursor.close();
					database.update("Menu", values, "object_id = " + objectId, null);
				}
			} finally {
				if (cursor != null) {
					if (cursor.isClosed() == false)
						cursor.close();
				}
			}
		}
	}

}
