/*
 * Keeps the app's local SQLite copy of server data and device-created records, and turns rows into
 * model objects for the screens and the sync code. One repository, shared through the synchronized
 * getInstance overloads, opens the writable database once with write-ahead logging, and every
 * method works on that single connection. Sync writes are upserts keyed by the server object_id:
 * some insert first and update after a constraint error, others query first and then update or
 * insert. Device edits update rows by the local _id. Reads copy rows into lists or single models,
 * apart from the picker methods, which hand back an open MergeCursor with a placeholder first row.
 * The pricing filters combine products with the customer's account-group rows, and callers that
 * need atomic work wrap their calls between startTransaction, setTransactionSuccessful and
 * endTransaction.
 */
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
import mivoro.onsight.models.SubscriberFormQuestionResponse;
import android.util.Log;
import java.util.Arrays;
import mivoro.onsight.models.AccountCreateModel;
import mivoro.onsight.models.AccountModelLight;
import mivoro.onsight.models.Contact;
import mivoro.onsight.models.ContactCreateModel;
import mivoro.onsight.models.ContactModelLight;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.models.SubscriberAccountGroup;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import java.util.ArrayList;
import java.util.List;
import mivoro.onsight.models.ProductAccountGroup;
import mivoro.onsight.models.ProductCustomField;
import mivoro.onsight.models.ScheduledActivity;
import mivoro.onsight.models.ScheduledActivityForm;
import mivoro.onsight.models.ScheduledActivityInstance;
import mivoro.onsight.models.SubscriberAccountCustomField;
import mivoro.onsight.models.SubscriberForm;
import mivoro.onsight.models.SubscriberFormQuestion;
import mivoro.onsight.models.SubscriberFormQuestionOption;
import mivoro.onsight.models.SubscriberFormQuestionOptionChoice;
import mivoro.onsight.models.SubscriberFormQuestionRow;
import mivoro.onsight.models.SubscriberFormResponse;
import mivoro.onsight.models.SubscriberFormScreen;
import mivoro.onsight.models.TaxType;
import mivoro.onsight.models.DownloadQueue;
import mivoro.onsight.models.LogQueueItem;
import mivoro.onsight.models.SyncQueue;
import mivoro.onsight.models.User;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.models.ProductCategory;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.Subscriber;
import mivoro.onsight.models.ImageNameDescription;
import mivoro.onsight.models.DeletedEntity;
import mivoro.onsight.models.DeviceEvent;
import mivoro.onsight.models.Document;
import mivoro.onsight.models.Icon;
import mivoro.onsight.models.Menu;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import mivoro.onsight.models.Brochure;
import mivoro.onsight.models.BrochurePage;
import mivoro.onsight.models.BrochurePageHotSpot;
import mivoro.onsight.models.DocumentLine;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;
import mivoro.events.schedulewidget.DateRange;
import mivoro.events.schedulewidget.Event;
import mivoro.events.schedulewidget.FrequencyTypeEnum;
import mivoro.events.schedulewidget.Schedule;
import mivoro.onsight.models.OrderHistory;
import mivoro.onsight.models.PersistedCart;
import mivoro.onsight.models.PersistedCartLine;
import mivoro.onsight.models.ProductTimedSetting;
import mivoro.onsight.services.AppSession;
import org.joda.time.DateTime;
import org.joda.time.Interval;

/**
 * Holds one database helper, one open SQLiteDatabase and one in-memory timestamp. The static
 * instance is created lazily by whichever getInstance overload runs first, and every later call
 * receives that same object.
 */
public class OnSightDbRepository {
	/**
	 * Name of the local row-id column. createFormResponse and the model-based question-response
	 * upsert select only this column when they fall back to an update, because the existing row's
	 * id is all they need from it.
	 */
	public static String PRIMARY_KEY_ID = "_id";
	/**
	 * Source of the writable connection. It is read only by openDatabase, which asks it for the
	 * database once.
	 */
	private OnSightDatabaseHelper dbHelper;
	/**
	 * Shared repository. A context passed to getInstance matters only on the call that creates it;
	 * later calls ignore their argument.
	 */
	private static OnSightDbRepository instance;
	/**
	 * The one connection that every method uses. openDatabase sets it, and nothing in this class
	 * sets it back to null or closes it, so it stays open for the repository's lifetime.
	 */
	private SQLiteDatabase database;
	/**
	 * Local time of the most recent insertOrUpdateProductTimedSetting call, or whatever
	 * setProductTimedSettingLastUpdated stored last. It is null until one of them runs and lives
	 * only in memory, so it starts empty again whenever the process is recreated.
	 */
	private Date productTimedSettingLastUpdate;

	/**
	 * The database is opened inside the constructor, so a repository can run queries as soon as it
	 * exists. Opening can throw SQLException, which then escapes from construction and from
	 * getInstance.
	 */
	public OnSightDbRepository(Context context) {
		super();
		dbHelper = OnSightDatabaseHelper.getInstance(context);
		openDatabase();

	}

	/**
	 * Synchronized so that two threads cannot both see a null instance and build two repositories
	 * with two connections. The context only matters the first time.
	 */
	public static synchronized OnSightDbRepository getInstance(Context context) {
		if (instance == null) {
			instance = new OnSightDbRepository(context);
		}
		return instance;
	}

	/**
	 * Same lazy creation as the other overload, but it takes the context from OnSightApp, which
	 * lets code without a Context of its own reach the repository.
	 */
	public static synchronized OnSightDbRepository getInstance() {
		if (instance == null) {
			instance = new OnSightDbRepository(OnSightApp.getAppContext());
		}
		return instance;
	}

	/**
	 * Only asks the virtual machine to run pending finalizers and collect garbage. These calls are
	 * requests that the runtime may ignore, and no database state is touched.
	 */
	public void clearObjectMemoryNotInUse() {
		System.runFinalization();
		Runtime.getRuntime().gc();
		System.gc();
	}

	/**
	 * Returns the column array of the table class whose name matches exactly; the comparison is
	 * case-sensitive, so "product" does not match. Every branch returns at once, so the first
	 * match wins, and an unknown name falls through to the end.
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
		// An unknown table name yields a one-element array holding an empty string, never null, so
		// callers can read length or compare columns without a null check.
		return new String[] { "" };
	}

	/**
	 * Opens the connection only when none exists yet, which makes repeated calls harmless.
	 * getWritableDatabase may throw SQLException, and that reaches the caller because the method
	 * declares it.
	 */
	public void openDatabase() throws SQLException {
		if (database == null) {
			database = dbHelper.getWritableDatabase();
			// Write-ahead logging lets reads proceed while a write is in progress. It is switched
			// on only on the call that opens the connection, right after opening.
			database.enableWriteAheadLogging();
		}
	}

	// Start DB Transaction
	public void startTransaction() {
		// Uses non-exclusive (IMMEDIATE) mode, so other readers are not locked out while this
		// transaction writes. Every call must be balanced by endTransaction on the same thread,
		// and Android allows transactions started this way to nest.
		database.beginTransactionNonExclusive();
	}

	// Add to successful Transaction
	public void setTransactionSuccessful() {
		// Marks the current transaction so that the next endTransaction commits instead of rolling
		// back. Only endTransaction should follow, with no further database work in between.
		database.setTransactionSuccessful();
	}

	// End Transaction
	public void endTransaction() {
		// Commits when setTransactionSuccessful was called since the matching start; otherwise
		// everything done since the start is rolled back.
		database.endTransaction();
	}

	// Rollback transaction
	public void rollbackTransaction() {
		// Ends the transaction without marking it successful, which makes SQLite roll it back.
		// This only works as a rollback when the caller has not already called
		// setTransactionSuccessful for this transaction.
		database.endTransaction();
	}

	/**
	 * Upserts a category keyed by object_id with the insert-first pattern: a constraint error on
	 * insert leads to a lookup and an update of the row with the same object_id. If the constraint
	 * came from another column and no row has that object_id, nothing is written and no error
	 * reaches the caller.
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
			// insertOrThrow raises SQLiteConstraintException instead of returning -1, and that
			// exception is what sends a duplicate into the update branch.
			database.insertOrThrow("ProductCategory", null, values);
		} catch (SQLiteConstraintException e) {
			try {				
				cursor = database.query("ProductCategory",
						ProductCategoryTable.Columns, "object_id = " + object_id, null,
						null, null, null);
				// The lookup only proves the row exists. The cursor is closed before the update,
				// so it is not held open during the write; the finally block closes it when no row
				// matched.
				if (cursor.moveToFirst()) {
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
	 * Sets item_count to -1 on every category row, since there is no where clause.
	 * captureCategoryItemCount later writes a real count back one category at a time.
	 */
	public void refreshCategoryCounts() {
		ContentValues values = new ContentValues();
		values.put("item_count", -1);
		database.update("ProductCategory", values, null, null);
	}

	/**
	 * Upserts a check-in keyed by unique_id, bound as a parameter, rather than by object_id.
	 * Returns the local row id: read from the existing row on update, taken from insertOrThrow on
	 * insert, and 0 when a constraint error is caught.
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
				// The id is read from the first column of CustomerCheckInTable.Columns. It is read
				// before the cursor is closed, because reading after close would fail.
				id = cursor.getLong(0);
				cursor.close();
				database.update("CustomerCheckIn", values, "unique_id = ?",
						new String[] { String.valueOf(entity.uniqueId) });
			} else {
				cursor.close();
				// A new row's id comes straight from insertOrThrow. A constraint failure here
				// jumps to the catch, which leaves id at 0.
				id = database.insertOrThrow("CustomerCheckIn", null, values);
			}

		} catch (SQLiteConstraintException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				if (cursor.isClosed() == false)
					cursor.close();
			}
		}
		return id;

	}

	/**
	 * Upserts a product keyed by object_id with the insert-first pattern. hasBeenViewed is written
	 * as 0 on every call, so each sync of a product, whether a new or an updated row, marks it
	 * unviewed again; changeViewedStatus sets it back.
	 */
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
		// Boolean parameters go into ContentValues as Booleans and are stored by SQLite as 1 or 0.
		// A null Boolean is stored as NULL.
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
		values.put("feeChargeType", feeChageType);
		values.put("notePrompt", notePrompt);
		values.put("noteRequired", noteRequired);
		values.put("secondaryCategory", secondaryCategory);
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
	 * Query-first upsert of a product association keyed by object_id. The insert branch uses plain
	 * insert, which returns -1 on failure instead of throwing, so the catch can only see
	 * constraint errors raised by the update.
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

	/**
	 * Insert-first upsert of the subscriber's settings row keyed by object_id. Each key must name
	 * a real Subscriber column: an unknown key makes the insert fail with an SQLiteException that
	 * is not a constraint error, so it skips the update branch and reaches the caller.
	 */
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

	/**
	 * Insert-first upsert of a user keyed by objectId. The discount and margin limits are stored
	 * exactly as given, with no range checks, and the four show flags are stored as 1 or 0.
	 */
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
	 * Writes only object_id and default_language. If the insert is accepted, the new row holds
	 * just these two columns. When the insert breaks a constraint, the update changes only
	 * default_language, and every other user column keeps its value.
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

	/**
	 * Insert-first upsert of a menu entry keyed by objectId. getAllMenuItems reads every row back
	 * without a subscriber filter, sorted by name.
	 */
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


	/**
	 * Query-first upsert of an account from server data, keyed by objectId. Unlike insertAccount
	 * and updateAccountEntity, the comment column here receives the comment argument itself,
	 * because no notes value is put over it.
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
			cursor = database.query("Account",
	                AccountTable.Columns, "object_id = " + objectId,
	                null, null, null, null);
				if (cursor.moveToFirst()) {
					cursor.close();
					database.update("Account", values, "object_id = " + objectId, null);
				} else {
					// Plain insert returns -1 on failure rather than throwing, so a refused insert
					// is silent here and the catch only covers the update.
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
	 * Query-first upsert of an account group keyed by objectId. getAccountGroupsBySubscriber later
	 * returns only groups whose status is Active.
	 */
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
	 * Query-first upsert of one custom field value of an account, linked by account_id. Rows are
	 * removed separately: deleteEntity deletes them for entity type AccountAttribute.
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
	 * Changes only primary_image on an account found by object id. When no account has that id,
	 * the plain insert attempts a row holding just object_id and primary_image, and returns -1
	 * without throwing if the schema refuses it.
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
	 * Query-first upsert of a product's custom field value, linked by product_id. deleteEntity
	 * removes these rows for entity type ProductAttribute.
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
	 * Query-first upsert of a product's pricing for one account group. The availability filters
	 * treat a price of -1 as "use the product's own price" and skip a discount_percentage of -1,
	 * so those values must be stored unchanged.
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
	 * Query-first upsert of a form definition keyed by objectId. requiresCustomer and
	 * forceGpsTracking are stored as 1 or 0.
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
	 * Query-first upsert of a form screen. position sets the screen order, since
	 * getFormScreensByFormObjectId sorts active screens by it in ascending order.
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
	

  /**
   * Query-first upsert of a question on a form screen. rows is stored as a plain string, and
   * getFormQuestionsByFormScreenObjectId returns active questions in position order.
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
      cursor = database.query("FormQuestion", FormQuestionTable.Columns, "object_id = " + objectId, null, null, null, null);
      if (cursor.moveToFirst()) {
        cursor.close();
        database.update("FormQuestion", values, "object_id = " + objectId, null);
      } else {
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
   * Query-first upsert of a row of a grid-style question, linked by form_question_id.
   * getSubscriberFormQuestionRowsBySubscriber reads active rows for the whole subscriber in
   * position order.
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
   * Query-first upsert of a question option. choices is stored as a plain string.
   * getFormQuestionOptionsByFormQuestionObjectId returns options of every status, because it does
   * not filter on status.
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
   * Query-first upsert of a choice belonging to an option, linked by form_question_option_id. The
   * status column decides whether getSubscriberFormQuestionOptionChoicesBySubscriber returns it.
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
   * Confirms by object_id that a response row exists, but writes to the row whose local _id is the
   * model's id. The model's id is then set to that _id, or to 0 when no row has the object_id or a
   * constraint error is caught.
   */
  public SubscriberFormQuestionResponse UpdateFormQuestionResponse(SubscriberFormQuestionResponse formQuestionResponse) {

    ContentValues values = new ContentValues();

    values.put("object_id", formQuestionResponse.objectId);
    values.put("option_value", formQuestionResponse.optionValue);
    values.put("option_data", formQuestionResponse.optionData);
    values.put("unique_id", formQuestionResponse.uniqueId);
    values.put("product_id", formQuestionResponse.productId);
    values.put("form_response_id", formQuestionResponse.formResponseId);
    // The server link and the local link are both filled from formResponseId, so after this write
    // the two columns hold the same value.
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
        // The update targets the local row id, which the response keeps.
        database.update("FormQuestionResponse", values, "_id = " + formQuestionResponse.id, null);
        // The reported id is the model's own _id, not one read from the database, so it is only
        // correct when the model's id belongs to the row with this object_id.
        most_recent_modified_id = formQuestionResponse.id;
      }
    } catch (SQLiteConstraintException e) {
      e.printStackTrace();
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    // A returned id of 0 tells the caller that nothing was found or a constraint error occurred,
    // which sets a no-op apart from an update.
    formQuestionResponse.id = most_recent_modified_id;

    return formQuestionResponse;
  }

  /**
   * Updates a response that has a local id in its row. Otherwise tries a plain insert first and
   * falls back to an update keyed on object id when the insert breaks a constraint.
   */
  public SubscriberFormQuestionResponse insertOrUpdateFormQuestionResponse(SubscriberFormQuestionResponse formQuestionResponse) {

    ContentValues values = new ContentValues();

    values.put("object_id", formQuestionResponse.objectId);
    values.put("option_value", formQuestionResponse.optionValue);
    values.put("option_data", formQuestionResponse.optionData);
    values.put("unique_id", formQuestionResponse.uniqueId);
    values.put("product_id", formQuestionResponse.productId);
    values.put("form_response_id", formQuestionResponse.formResponseId);
    // The local link is filled from the server formResponseId here too, so
    // getFormQuestionResponsesByLocalFormResponseId finds these rows by that value.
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

    // A stored response (one with a local id) is updated in its row rather than inserted again.
    if (formQuestionResponse.id > 0) {
      database.update("FormQuestionResponse", values, "_id = ?", new String[]{String.valueOf(formQuestionResponse.id)});
      // Returns without changing id. An update of an _id that no longer exists changes no rows and
      // still returns the model as it came in.
      return formQuestionResponse;
    }

    try {
      // The new row id from insertOrThrow becomes the model's id. Because insertOrThrow throws
      // instead of returning -1, a failed insert never puts -1 into id.
      most_recent_modified_id = database.insertOrThrow("FormQuestionResponse", null, values);
    } catch (SQLiteConstraintException e) {
      // The row already exists: update it by its object id instead.
      try {
        cursor = database.query("FormQuestionResponse", new String[] { PRIMARY_KEY_ID }, "object_id = " + formQuestionResponse.objectId, null, null, null, null);
        // Without a matching object_id, most_recent_modified_id stays 0, so the caller sees 0 for
        // a constraint error caused by another column.
        if (cursor.moveToFirst()) {
          long existingId = cursor.getLong(0);
          cursor.close();
          database.update("FormQuestionResponse", values, "object_id = " + formQuestionResponse.objectId, null);
          most_recent_modified_id = existingId;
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
   * Query-first upsert of a response header keyed by objectId. scheduled_activity_instance_key
   * ties the response to a scheduled activity instance, and
   * getFormResponsesByUserScheduledActivityInstanceForms filters on it.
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
   * Upsert for a response built from loose fields. form_response_id_local is not in values, so an
   * update leaves it as it was and an insert gives it the table default.
   */
  public void insertOrUpdateFormQuestionResponse(
    long objectId,
    String modifiedAt,
    String createdAt,
    String status,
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
    values.put("status", status);
    values.put("unique_id", uniqueId);
    values.put("option_value", optionValue);
    values.put("option_data", optionData);
    values.put("subscriber_id", subscriberId);
    values.put("product_id", productId);
    values.put("form_response_id", FormResponseId);
    values.put("form_question_id", formQuestionId);
    values.put("form_question_option_id", formQuestionOptionId);
    values.put("row_id", rowId);

    Cursor cursor = null;

    try {
      // Lookup by object_id. The insert branch uses plain insert, which returns -1 on failure, so
      // unlike the model-based overload a refused insert produces no exception and no log.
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


/**
 * Local SQLite access for scheduled activities, accounts, contacts and account groups. The upsert
 * methods find rows by the server-side object_id. The update methods find rows by the local _id
 * primary key. Only SQLiteConstraintException is caught. Any other SQLException reaches the
 * caller.
 */
    // Database fields

    public void insertOrUpdateScheduledActivity(long objectId, String name, String status, boolean allCustomers,
                                                String startAt, String endAt, String startTime, String endTime, int frequency, int daysOfWeek, int weeklyInterval, int monthlyInterval,
                                                int occurences, int completionRules, int alertUser, String modifiedAt, String createdAt, long subscriberId,
                                                String customers, String customerGroups, boolean forceGpsTracking) {
        // Query-first upsert of a scheduled activity keyed by objectId. customers and
        // customer_groups are stored as plain strings; booleans such as all_customers and
        // force_gps_tracking are stored as 1 or 0.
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
            if (cursor.moveToFirst()) {
                cursor.close();
                database.update("ScheduledActivity", values, "object_id = " + objectId, null);
            } else {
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
     * Query-first upsert of an instance from server data. forms is written as an empty string on
     * every call, so a server sync replaces whatever forms value
     * saveOrUpdateScheduledActivityInstance stored on the device.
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
        values.put("forms", "");
        values.put("subscriber_id", subscriberId);
        values.put("complete", isComplete);
        values.put("unique_id", uniqueId);
        // instance_key is the same pipe-joined key that saveOrUpdateScheduledActivityInstance and
        // getScheduledActivityInstanceByInstanceKey look instances up by.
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
     * Query-first upsert of the link between a scheduled activity and a form, with position as the
     * form's order within the activity.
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
     * Inserts an account created on the device and returns its new local row id, or 0 when a
     * constraint error is caught and logged. There is no update path, so a duplicate is never
     * merged into the existing row.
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
        // Any SQLException other than a constraint violation is not caught and reaches the caller.
        try {
            insertedId = database.insertOrThrow("Account", null, values);
        } catch (SQLiteConstraintException ex) {
            Log.e("Database", "An exception occurred updating database " + Arrays.toString(ex.getStackTrace()));
        }

        return insertedId;
    }

    /**
     * Inserts a device-created contact and returns the new local row id, or 0 on a constraint
     * error. Both accountId and account_uniqueId are stored, which lets
     * updateContactsLinkedToAccounts later reset accountId by matching the unique id.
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
     * Updates a contact by its local _id from the light model. object_id and created_at are not
     * among the values, so both keep their stored values.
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
            // update returns the number of rows changed, and that number is discarded; an id that
            // matches no row is a silent no-op.
            database.update("Contact", values, "_id = " + contactModelLight.id, null);
        } catch (SQLiteConstraintException ex) {
            Log.e("Database", "An exception occurred updating database " + Arrays.toString(ex.getStackTrace()));
        }
    }

    /**
     * Updates a contact by the model's local Id. object_id is among the values, so this can also
     * record a server id on a row that was created on the device.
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
        values.put("modified_at", contact.createdAt);
        values.put("uniqueId", contact.uniqueId);
        values.put("account_uniqueId", contact.accountUniqueId);
        values.put("object_id", contact.objectId);
        values.put("isPrimary", contact.isPrimary);

        try {
            database.update("Contact", values, "_id = " + contact.Id, null);
        } catch (SQLiteConstraintException ex) {
            Log.e("Database", "An exception occurred updating contact " + ex.getMessage());
        }
    }

    /**
     * Updates an account by local _id from the light model. object_id and created_at are not
     * written; comment ends up holding notes, because the later put replaces the value put for
     * comment earlier.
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
        values.put("comment", accountModelLight.notes);
        values.put("billingEmail", accountModelLight.billingEmail);

        try {
            database.update("Account", values, "_id = " + accountModelLight.id, null);
        } catch (SQLiteConstraintException ex) {
            Log.e("Database", "An exception occurred updating database " + Arrays.toString(ex.getStackTrace()));
        }
    }

    /**
     * Updates an account by local _id. is_taxable, applicable_tax_ids and the image columns are
     * not written here, so they keep their stored values, unlike in updateAccountEntity.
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
        values.put("comment", account.notes);
        values.put("billingEmail", account.billingEmail);

        try {
            database.update("Account", values, "_id = " + account.id, null);
        } catch (SQLiteConstraintException ex) {
            Log.e("Database", "An exception occurred updating database " + ex.getMessage());
        }
    }

    /**
     * Updates an account group by local _id, including object_id, so a server id can be recorded
     * on an existing local row.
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


    // Database fields

    public void updateAccountCustomField(SubscriberAccountCustomField subscriberAccountCustomField) {

        // Updates an account custom field by local _id. account_id is rewritten too, which can
        // move the value to another account if the model's accountId changed.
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

    /**
     * Updates a product custom field by local _id. A zero or unknown id changes no rows and raises
     * no error.
     */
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

    /**
     * Updates a product's account-group pricing by local _id. price and discount_percentage keep
     * the -1 convention the availability filters rely on.
     */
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
     * Updates a form by local _id. The two boolean columns are stored as 1 or 0.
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

    /**
     * Updates a form screen by local _id. Changing position changes where the screen appears in
     * getFormScreensByFormObjectId.
     */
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

    /**
     * Updates a question by local _id. The model's lowestCategoryId is written to the
     * lowest_category column.
     */
    public void updateFormQuestion(SubscriberFormQuestion subscriberFormQuestion) {

        ContentValues values = new ContentValues();
        values.put("form_screen_id", subscriberFormQuestion.formScreenId);
        values.put("status", subscriberFormQuestion.status);
        values.put("required", subscriberFormQuestion.required);
        values.put("inactive_products_included", subscriberFormQuestion.inactiveProductsIncluded);
        values.put("question_type", subscriberFormQuestion.questionType);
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

    /**
     * Updates a question row by local _id. status decides whether the subscriber-wide row list
     * still returns it.
     */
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

    /**
     * Updates an option by local _id. choices is not written here, so it keeps its stored value.
     */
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

    /**
     * Updates an option choice by local _id. The choice stays linked to the option through
     * form_question_option_id.
     */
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

    /**
     * Updates a response header by local _id. unique_id is rewritten as well, and the unique-id
     * lookups match on it.
     */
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
        values.put("scheduled_activity_instance_key", subscriberFormResponse.scheduledActivityInstanceKey);
        try {
            database.update("FormResponse", values, "_id" + " = " + subscriberFormResponse.id, null);
        } catch (SQLiteConstraintException e) {
            Log.e("Database", "An exception occurred updating database " + e.getMessage());
        }
    }

    /**
     * Updates a question response by local _id. form_response_id_local is not among the values, so
     * the local link set at creation stays unchanged.
     */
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
     * Updates a scheduled activity by local _id. The model's customerIds and customerGroupIds go
     * to the customers and customer_groups columns.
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
     * Inserts an instance and stores the new row id in the model. When the insert breaks a
     * constraint, the row with the same instance_key is updated instead; on that path the model's
     * id is left as it came in.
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
        try {
            // The new row id is assigned to the instance when the insert succeeds.
            scheduledActivityInstance.id = database.insertOrThrow("ScheduledActivityInstance", null, values);
        } catch (SQLiteConstraintException e) {
            String[] keyArgs = new String[] { String.valueOf(scheduledActivityInstance.instanceKey) };
            // instance_key is bound as a parameter because the key contains pipes and an account
            // unique id.
            Cursor cursor = database.query("ScheduledActivityInstance",
                    ScheduledActivityInstanceTable.Columns,
                    "instance_key = ?", keyArgs, null, null, null);

            if (cursor.moveToFirst()) {
                cursor.close();

                // Object already existed, so it will be updated instead.
                database.update("ScheduledActivityInstance", values, "instance_key = ?", keyArgs);
            }
        }
        return scheduledActivityInstance;
    }

    /**
     * Updates an activity-form link by local _id. position controls the form's order within the
     * activity.
     */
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
     * Repoints every account whose parentAccountId equals oldParentId. For example, old 15 and new
     * 40 make each child that pointed at 15 point at 40; when nothing matches, no rows change.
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
     * Contacts are matched by account_uniqueId, not by a numeric id, so oldAccountId must be the
     * account's unique id string; only accountId is changed.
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
     * Sets accountId on every document whose account_uniqueId equals the given unique id; the
     * unique id column itself is left unchanged.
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
     * Same repointing for check-ins. The match uses account_unique_id and the write goes to
     * account_id, which are this table's own column names.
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
     * Sets contactId on every document whose contact_uniqueId matches the given unique id string.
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
     * Repoints contacts whose reportsToId equals oldContactId, for example from 8 to 230, so the
     * reporting link follows the contact to its new id.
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
     * Returns an open MergeCursor: a placeholder row with id 0 first, then the subscriber's active
     * accounts sorted by name. The caller must close it, and closing the merge cursor closes both
     * parts.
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
            matrixCursor.addRow(new String[] {"0", "[Select Account]"});
            Cursor[] cursors = {matrixCursor, accountCursor};
            return new MergeCursor(cursors);


        }

        /**
         * With an empty result moveToFirst leaves the cursor past the end, so the loop never runs
         * and an empty list comes back; the list is never null.
         */
        public List<SubscriberAccountGroup> getAccountGroupsBySubscriber(long subscriberId) {
            List<SubscriberAccountGroup> subscriberAccountGroups = new ArrayList<>();

            Cursor cursor = database.query("AccountGroup",
                    AccountGroupTable.Columns,
                    "subscriber_id" + " = " + subscriberId + " and " + "status" + " = 'Active'", null, null, null,
                    "name" + " asc");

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
         * Active tax types of the subscriber in name order. Each row is turned into a model by
         * TaxType.cursorToTaxType before the cursor is closed.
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
         * The argument is compared with form_response_id_local, the local link, even though the
         * parameter is named objectId. Results are sorted by local _id.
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
     * Matches the server link form_response_id, unlike the previous method, which reads the local
     * link.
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
     * Active forms of the subscriber in name order. Inactive forms are left out, so
     * getSubscriberFormByObjectId is the way to read any form regardless of status.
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
         * Returns active grid rows for the whole subscriber, not for one question, in position
         * order; callers have to group them by form_question_id themselves.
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
         * Active option choices for the whole subscriber in position order, so choices from
         * different options are mixed in one list.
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
     * Active screens of one form in position order. The argument is compared with form_id, which
     * holds the form's object id.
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


/**
 * Wraps one SQLiteDatabase. Read methods copy rows into model lists and close their cursor before
 * returning. fetchContactsBySubscriberAndAccount is the exception: it returns an open cursor that
 * the caller owns and must close.
 */
    // Database fields

    public List<SubscriberFormQuestion> getFormQuestionsByFormScreenObjectId(long formScreenId) {

        // Active questions of one screen in position order. The explicit moveToFirst check skips
        // the loop on an empty result.
        List<SubscriberFormQuestion> formQuestions = new ArrayList<>();

        Cursor cursor = database.query("FormQuestion", FormQuestionTable.Columns, "form_screen_id = " + formScreenId + " and status = 'Active'", null, null, null, "position asc");

        //Loop through entity array
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                SubscriberFormQuestion formQuestion = SubscriberFormQuestion.cursorToSubscriberFormQuestion(cursor);
                formQuestions.add(formQuestion);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return formQuestions;

    }

    /**
     * Options of one question in position order, with no status filter, so options of every status
     * are returned.
     */
    public List<SubscriberFormQuestionOption> getFormQuestionOptionsByFormQuestionObjectId(long formQuestionId) {

        List<SubscriberFormQuestionOption> formQuestionOptionsList = new ArrayList<>();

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

    /**
     * Active users of the subscriber sorted by first name.
     */
    public List<User> getUsersBySubscriber(long subscriberId) {

        List<User> usersList = new ArrayList<>();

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
        // String.format gets no arguments here, so the string passes through as built. The
        // subscriber id is concatenated into the SQL and the name is bound. LIKE with no wildcard
        // compares the whole name and by SQLite's default ignores ASCII case, so "abc" also counts
        // "ABC"; a % or _ in the name acts as a wildcard.
        String queryString = String.format("select count(*) from Account where subscriber_id = " + subscriberId + " and status = 'Active' and name like ?");
        Cursor cur = database.rawQuery(queryString, new String[]{String.valueOf(accountName)});
        //noinspection ConstantConditions
        cur.moveToFirst();
        // count(*) always yields exactly one row, so reading column 0 after moveToFirst is valid
        // even when nothing matches; the count is then 0.
        long count = cur.getLong(0);
        cur.close();
        return count;

    }

    /**
     * Returns an open picker cursor: a placeholder row with id 0, then the account's active
     * contacts, leaving out the contact whose object_id equals contactId. The name column joins
     * name and surname with a space.
     */
    public Cursor fetchContactsBySubscriberAndAccount(long subscriberId, long contactId, long accountId) {

        Cursor c = database.rawQuery("select object_id, \"name\" || ' ' || \"surname\" as name from Contact where subscriber_id = " + subscriberId + " and status = 'Active' and object_id != " + contactId + " and accountId = " + accountId + " order by name, surname", null);

        //Dummy cursor for picker defaulting
        String[] columns = new String[]{"_id", "name"};
        MatrixCursor selectDummy = new MatrixCursor(columns);
        selectDummy.addRow(new String[]{"0", "[Select Contact]"});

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

        // Query-first upsert of a contact from server data keyed by object_id. Unlike
        // insertContact, this path also stores the assistant, comment and department fields.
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
        cv.put("isPrimary", isPrimary);
        cv.put("uniqueId", uniqueId);
        cv.put("account_uniqueId", accountUniqueId);

        Cursor cur = null;
        try {
            cur = database.query("Contact", ContactTable.Columns, "object_id = " + object_id, null, null, null, null);

            //Update existing contact
            if (cur.moveToFirst()) {
                cur.close();

                database.update("Contact", cv, "object_id = " + object_id, null);

            }
            //Insert new contact
            else {
                // insertOrThrow is used here, so an insert that breaks a constraint is logged by
                // the catch instead of failing silently.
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

    /**
     * Query-first upsert of a tax type. tax_type_id is stored next to object_id, and the product
     * and account tax lookups accept a match on either column.
     */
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
     * Insert-first upsert of a deletion notice keyed by object_id. Storing the notice does not
     * delete anything; deleteEntity acts on the entity type and entity id.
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

            // A notice whose object_id is already stored raises a constraint error, which leads to
            // the update below.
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
     * Insert-first upsert of a secondary product image. secondaryProductImageList later returns
     * only images with Active status.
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
     * Always adds a new queue entry and never updates one, with retry_count written as 0. Every
     * exception, not only constraint errors, is logged and swallowed, so the caller cannot tell
     * whether the entry was queued.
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

        // Entries whose retry_count has reached AppConfiguration.MaximumSyncQueueRetryAttempts
        // stay in the table but are no longer returned; with a maximum of 5, an entry at 5 is
        // skipped. Results are sorted by type.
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

        // Reads every log queue row with no filter and no order, so the order of the list is up to
        // SQLite.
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

        // Every download queue row, unordered. Entries leave the table through
        // deleteFromDownloadQueueTable or deleteAllFromDownloadQueueTable.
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
        // Query-first upsert of a document line keyed by objectId. The insert branch catches its
        // own constraint error, so the outer try needs only a finally to close the cursor.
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

    public void createDocumentLine(String modifiedAt, String createdAt, Double quantity, Double invoicedQuantity, double unitCost,
                                   double lineItemUnitCost, double discountPercentage, double discountUnitCost, double lineTotal, double totalTax,
                                   String  description, long productId, long documentId, long subscriberId, long objectId, long position, String notes, Boolean lineTaxable)
    {
        // Inserts a line without a lookup, so the same objectId twice gives two rows unless a
        // constraint refuses the second. Unlike insertOrUpdateDocumentLine, it does not write
        // image or product_code.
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
     * Updates a line by local _id only when that row exists. The _id put into the values equals
     * the key in the where clause, so the primary key is not changed.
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
            cur.close();
        }

    }

    /**
     * Inserts a document and returns its new local row id, not a server id, whatever the variable
     * name says. Returns 0 when a constraint error is caught. device_created is written here, so
     * getOldestLastModifiedForEntity can tell these rows from server documents.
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
        cv.put("device_created", device_created);

        long documentObjectId = 0;

        try {

            documentObjectId = database.insertOrThrow("Document", null, cv);

        } catch (SQLiteConstraintException e) {
            Log.e("Database", "An exception occurred updating database " + Arrays.toString(e.getStackTrace()));
        }

        return documentObjectId;

    }



	// Database fields

	public long insertOrUpdateDocument (String modified_at, String created_at, String type, String status, String documentStatus
			, String paymentMethod, String referenceNo, int year, int month, int day, long accountId, String accountName
			, String accountEmail, long contactId, String contactName, String contactEmail, String accountRefNo, String notes
			, String requiredAt, String deliveredAt, long documentId, String complete, String printed, String paid, String emailed
			, double discountPercentage, double discountValue, String signatureLocation, String signatureFile, long subscriberId
			, long createdById, long document_object_id, String uniqueId, String accountUniqueId, String contactUniqueId, boolean customerTaxable, double subTotal, double feeTotal, double taxableTotal
			, double totalTaxes, double total, double discounted_selling_price
	) {
		// Upserts a document from server data. The object id normally selects the row, but an
		// object id of -1 switches the lookup to uniqueId, which reaches a document created on the
		// device before the server assigned it an id.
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

		values.put("customer_taxable", customerTaxable);
		values.put("sub_total", subTotal);
		values.put("fee_total", feeTotal);
		values.put("taxable_total", taxableTotal);
		values.put("total_taxes", totalTaxes);
		values.put("total", total);
		values.put("discounted_selling_price", discounted_selling_price);
		
		String whereClause = "object_id = " + document_object_id;
		String[] whereArgs = null;
		// -1 is the value that makes uniqueId the key. For example, document_object_id 310 matches
		// "object_id = 310", while -1 binds the uniqueId instead.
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
				// The insert path returns the new row id, or 0 when the insert threw; the update
				// path falls through to the final return of 0, so callers cannot read an id from
				// an update.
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
	 * Query-first upsert of an icon keyed by icon_id. getProductIconsByProduct later returns only
	 * icons whose status is Active.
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
	 * Query-first upsert of a brochure keyed by object_id. Its pages are stored separately by
	 * insertOrUpdateBrochurePage.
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
	 * Query-first upsert of a brochure page. getBrochurePagesByBrochureId returns pages sorted by
	 * page_number.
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
	 * Query-first upsert of a tappable area on a brochure page. The corner coordinates are stored
	 * as strings exactly as received, and product_id links the area to a product's object id.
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
	 * Updates a document by its local _id, which is passed in as documentIOSCode, and only when
	 * that row exists. The totals and tax columns are not written here, so they keep their stored
	 * values.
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
		// Soft-deletes every contact of an account by setting isDeleted. Returns null when no row
		// was updated; otherwise returns the _id of every contact with that accountId, including
		// any that were marked in an earlier call.
		ContentValues values = new ContentValues();
		String whereClause = "accountId = " + accountId;
		values.put("isDeleted", 1);
		int rows = database.update("Contact", values, whereClause, null);
		long [] contactIds = null;
		if(rows>0)//We get the ids
		{ int ctr=0;
		  Cursor ids = database.rawQuery("select _id from Contact where accountId =" + accountId, null);
			ids.moveToFirst();
			// The array is sized from the row count, so every contact found gets a slot and ctr
			// never runs past the end.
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
		// Soft delete by local _id. The customer lists that filter on isDeleted = 0 stop returning
		// the account, but the row itself stays in the table.
		ContentValues values = new ContentValues();
		String whereClause = "_id = " + id;
		values.put("isDeleted", 1);

		database.update("Account", values, whereClause, null);
	}

	//Delete from the SyncQueue

	public void deleteFromSyncQueueTable(long id) {
		// Removes one sync queue entry by local _id, for example after it has been processed.
		String whereClause = "_id = " + id;
		database.delete("SyncQueue", whereClause, null);
	}

	public void deleteSubscriberFormQuestionResponse(SubscriberFormQuestionResponse questionResponse) {
		// Deletes one question response by the local _id held in the model; a model id of 0
		// matches no row.
		String whereClause = "_id = " + questionResponse.id;
		database.delete("FormQuestionResponse", whereClause, null);
	}

	public void clearSubscriberFormQuestionResponses(long formResponseId) {
		// Deletes by the server link form_response_id, not by the local link that
		// deleteFormResponse uses.
		String whereClause = "form_response_id = " + formResponseId;
		database.delete("FormQuestionResponse", whereClause, null);
	}

	//Set the retry count for an item

	public void incrementSyncRetryCount(long syncQueueId, int newRetryCount) {
		// Writes the given value rather than adding one, so the caller must pass the new count,
		// e.g. 3 after a third failure.
		ContentValues values = new ContentValues();
		values.put("retry_count", newRetryCount);
		String whereClause = "_id = " + syncQueueId;
		database.update("SyncQueue", values, whereClause, null);
	}

//Download queue

	public void incrementDownloadRetryCount(long downloadQueueId, int newRetryCount) {
		// Stores the caller's new count as given; nothing here reads or increments the old value.
		ContentValues values = new ContentValues();
		values.put("retry_count", newRetryCount);
		String whereClause = "_id = " + downloadQueueId;
		database.update("DownloadQueue", values, whereClause, null);
	}

// Product category helper methods

	public List<ProductCategory> getProductCategoriesBySubscriber(long subscriberId){
		// Active categories of type Product for the subscriber in name order, at every level of
		// the category tree.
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

	/**
	 * Only top-level Product categories, meaning parent_category_id is 0.
	 */
	public List<ProductCategory> getTopLevelProductCategoriesBySubscriber(long subscriberId){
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


	/**
	 * Same as getProductCategoriesBySubscriber but for categories of type Pack.
	 */
	public List<ProductCategory> getPackCategoriesBySubscriber(long subscriberId){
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

	/**
	 * Top-level Pack categories, meaning parent_category_id is 0.
	 */
	public List<ProductCategory> getTopLevelPackCategoriesBySubscriber(long subscriberId){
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

		// Picks active top-level categories whose object_id is either the parent of an active
		// category or the category of an active product of the subscriber. Top-level categories
		// with neither are left out of the picker.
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

		// The same query without the status filter on products, so a product of any status keeps
		// its category in the list.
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
		// The placeholder row uses -1 as its id, whereas the account and contact pickers use 0.
		// The caller owns the returned cursor and must close it.
		MatrixCursor topMatrixCursor = new MatrixCursor(new String[] {"_id", "name"});
		topMatrixCursor.addRow(new Object[] { "-1", "[Select Category]" });
		Cursor[] topCursors = { topMatrixCursor, categoriesCursor };
		Cursor mergedCategoriesCursor = new MergeCursor(topCursors);
		return  mergedCategoriesCursor;
	}

	/**
	 * Picker cursor of the active children of one category, preceded by a -1 placeholder. No
	 * subscriber filter is applied, so the parent id alone selects the rows.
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
	 * Loads the active children of a category and keeps only those whose getProductsInCatCount,
	 * computed from the sizes of their sub-category and item lists, is above zero. Each child is
	 * built fully before it is tested.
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

	/**
	 * LIMIT 1 means the cursor holds at most one row, so getCount tells whether any active
	 * featured product exists without loading them all.
	 */
	public boolean hasFeaturedProducts(long subscriberId){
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

	/**
	 * Runs the full account-availability filter on the featured products and tests whether
	 * anything is left, so it costs as much as loading the whole filtered list.
	 */
	public boolean hasFeaturedProductsForAccount(long subscriberId, String accountRefNumber){
		List<?> featuredProducts = productListFeaturedBySubscriberForAccount(subscriberId, accountRefNumber);
		boolean hasFeaturedProducts = false;

		if(featuredProducts.size() > 0)
			hasFeaturedProducts = true;

		return hasFeaturedProducts;
	}


	// Setup the connection to the database

	public boolean hasFeaturedPacks(long subscriberObjectId) {
		// The check reads the row count of the query; LIMIT 1 caps it at one, so any count above
		// zero means at least one active featured pack exists.
		long numberOfFeaturedPackProducts = 0;

		String query= " select * from Product" +
                " where [subscriber_id]  = " + subscriberObjectId +
                " and [is_featured] = 1 and type = 'Pack' and [status] = 'Active'" + 
                " LIMIT 1 ";
			
		Cursor cursor = database.rawQuery(query, null);
		cursor.moveToFirst();
			
		numberOfFeaturedPackProducts = cursor.getCount();

		cursor.close();
		
		if(numberOfFeaturedPackProducts > 0)
			return true;
		else
			return false;
	}

	public boolean hasFeaturedPacksForAccount(long subscriberObjectId, String customerCode) {
	    // Filters the featured packs for the customer and checks whether any remain available.
	    if(packListFeaturedBySubscriberForAccount(subscriberObjectId, customerCode).size() > 0)
	        return true;
	    else
	        return false;
    }

	public boolean hasValidApprovePassword(long subscriberObjectId, String password) {
		// True when an active user of the subscriber with access_type 1 has the given approval
		// code. Only access type 1 users are checked, and LIMIT 1 stops at the first match.
		long numberOfMatchingUserObjects = 0;

		String query= " select * from User" +
                " where [subscriber_id]  = " + subscriberObjectId +
                " and [access_type] = 1 and [approval_code]  = ? and [status] = 'Active'" + 
                " LIMIT 1 ";
			
		// The password is bound as a parameter instead of being embedded in the SQL
		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(password) });
		cursor.moveToFirst();
			
		numberOfMatchingUserObjects = cursor.getCount();

		cursor.close();
		
		if(numberOfMatchingUserObjects > 0)
			return true;
		else
			return false;
	}
	
	public List<Product> productListBySubscriberCategoryIdSearchTerm(long subscriberObjectId, long categoryId, String searchTerm, String productType) {
		// Searches active, top-level (parent_product_id 0) products in active categories.
		// productType selects the type: "" means any, "pack" Pack, "fee" Fee, and any other value
		// Product. Each match carries flags showing which field matched.
		List<Product> products = new ArrayList<Product>();
		List<Long> intProductlist =  new ArrayList<Long>();

		// Escape quotes so the term can be embedded in the SQL string literals
		if(searchTerm != null)
			searchTerm = searchTerm.replace("'", "''");

		//search all products/packs/fees
		String query = "select " +
						"case when (a.name like  '%"+searchTerm+"%') then '1' else '0' end as 'name_match'," +
						"case when (a.[description] like '%"+searchTerm+"%') then '1' else '0' end as 'description_match', " +
						"case when (a.sku like '%"+searchTerm+"%') then '1' else '0' end as 'sku_match'," +
	                  	"case when (a.barcode like '%"+searchTerm+"%') then '1' else '0' end as 'barcode_match'," +
	                    "case when (a.productcode like '%"+searchTerm+"%') then '1' else '0' end as 'productcode_match'," +
	                    "case when (a.price like '%"+searchTerm+"%') then '1' else '0' end as 'price_match', " +
	                    "case when (b.name like '%"+searchTerm+"%') then '1' else '0' end as 'category_match', " +
	                    "case when ((c.value like '%"+searchTerm+"%')OR (c.name like '%"+searchTerm+"%')) then '1' else '0' end as 'custom_field_match'," +
	                    "a._id, a.product_id, a.subscriber_id, a.category_id, a.primaryImage, a.imagelocation, a.name, a.transaction_type, a.feeType, a.created_at, a.modified_at, a.productcode, a.sku, a.description, a.blurb, a.status, a.price, a.position, a.parent_product_id, a.barcode, a.applicable_tax_ids, a.master_product, a.object_id, a.applicable_icon_ids, a.is_featured, a.type, a.max_allowed_quantity, a.min_allowed_quantity, a.auto_add_document, a.is_taxable, a.min_sell_price, a.costPrice, a.feeChargeType, a.notePrompt, a.noteRequired, a.secondaryCategory " +
	                    "from Product a " +
	                    "inner join ProductCategory b on a.category_id = b.object_id " +
						"left outer join ProductCustomField c on c.product_id = a.object_id " +
	                    "where a.subscriber_id = "+subscriberObjectId+" and a.[status] = 'Active'  and b.[status] = 'Active' " + 

	                    (!productType.equals("") ? (productType.equals("pack") ? " and a.[Type] = 'Pack'  and b.[Type] = 'Pack'" : (productType.equals("fee") ? " and a.[Type] = 'Fee'  and b.[Type] = 'Fee'" : " and a.[Type] = 'Product'  and b.[Type] = 'Product'")) : "") + 
	                    
	                    " and a.[parent_product_id] = 0 and " +
	                    "(a.name like '%"+searchTerm+"%' " +
	                    "or a.[description] like '%"+searchTerm+"%' " +
	                    "or a.sku like '%"+searchTerm+"%' " +
	                    "or a.barcode like '%"+searchTerm+"%'  " +
	                    "or a.productcode like '%"+searchTerm+"%' " +
	                    "or a.price like '%"+searchTerm+"%' " +
	                    "or b.name like '%"+searchTerm+"%'" +
	                    "or c.name like '%"+searchTerm+"%'" +
	                    "or c.value like '%"+searchTerm+"%') ";	
		
		// The left join to custom fields yields one row per custom field, so a product with three
		// matching fields arrives three times before the de-duplication below.
		Cursor cursor = database.rawQuery(query, null);
	
		cursor.moveToFirst();

		Product product = null;
		while (!cursor.isAfterLast()) {
			
			product = Product.cursorToProductSearch(cursor);
			
			// The custom field join can return the same product more than once
			if(!intProductlist.contains(product.objectId))
			{
				products.add(product);
				intProductlist.add(product.objectId);
			}
			
			cursor.moveToNext();
		}

		cursor.close();

        return products;
    }

	/**
	 * Every active Product row of the subscriber, variants included, sorted by name and then
	 * position.
	 */
	public List<Product> productListBySubscriber(long subscriberObjectId) {
		List<Product> products = new ArrayList<Product>();

        Cursor cursor = database.query("Product", ProductTable.Columns, "subscriber_id" 
        		+ " = " + subscriberObjectId + " and status = 'Active' and type = 'Product'", null, null, null,
                "name,position asc");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Product product = Product.cursorToProduct(cursor);
            products.add(product);
            cursor.moveToNext();
        }

        cursor.close();
        return products;
	}
	
	/**
	 * Same as productListBySubscriber but without master products (master_product = 0).
	 */
	public List<Product> productListBySubscriberExludingMasterProducts(long subscriberObjectId) {
		List<Product> products = new ArrayList<Product>();

        Cursor cursor = database.query("Product", ProductTable.Columns, "subscriber_id" 
        		+ " = " + subscriberObjectId + " and status = 'Active' and type = 'Product' and master_product = 0", null, null, null,
                "name,position asc");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Product product = Product.cursorToProduct(cursor);
            products.add(product);
            cursor.moveToNext();
        }

        cursor.close();
        return products;
	}
	
	/**
	 * Active top-level products, newest first by created_at, with no row limit.
	 */
	public List<Product> recentProductListBySubscriber(long subscriberObjectId) {
		List<Product> products = new ArrayList<Product>();

        Cursor cursor = database.query("Product", ProductTable.Columns, "subscriber_id" 
        		+ " = " + subscriberObjectId + " and status = 'Active' and parent_product_id = 0 and type = 'Product'", null, null, null,
                "created_at desc");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Product product = Product.cursorToProduct(cursor);
            products.add(product);
            cursor.moveToNext();
        }

        cursor.close();
        return products;
	}

	/**
	 * Every active pack of the subscriber, sorted by name and then position.
	 */
	public List<Product> packListBySubscriber(long subscriberObjectId) {
		List<Product> products = new ArrayList<Product>();

        Cursor cursor = database.query("Product", ProductTable.Columns, "subscriber_id" 
        		+ " = " + subscriberObjectId + " and status = 'Active' and type = 'Pack'", null, null, null,
                "name,position asc");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Product product = Product.cursorToProduct(cursor);
            products.add(product);
            cursor.moveToNext();
        }

        cursor.close();
        return products;
	}
	
	/**
	 * Every active fee of the subscriber, sorted by name and position.
	 */
	public List<Product> feeListBySubscriber(long subscriberObjectId) {
		List<Product> fees = new ArrayList<Product>();

        Cursor cursor = database.query("Product", ProductTable.Columns, "subscriber_id" 
        		+ " = " + subscriberObjectId + " and status = 'Active' and type = 'Fee'", null, null, null,
                "name,position asc");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Product product = Product.cursorToProduct(cursor);
            fees.add(product);
            cursor.moveToNext();
        }

        cursor.close();
        return fees;
	}
	
	/**
	 * Fees marked auto_add_document = 1, that is, fees flagged to be added to a document
	 * automatically.
	 */
	public List<Product> feeAutoAddListBySubscriber(long subscriberObjectId) {
		List<Product> fees = new ArrayList<Product>();

        Cursor cursor = database.query("Product", ProductTable.Columns, "subscriber_id" 
        		+ " = " + subscriberObjectId + " and status = 'Active' and type = 'Fee' and auto_add_document = 1 ", null, null, null,
                "name,position asc");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Product product = Product.cursorToProduct(cursor);
            fees.add(product);
            cursor.moveToNext();
        }

        cursor.close();
        return fees;
	}

	/**
	 * Featured active products sorted by name, with created_at descending only breaking ties
	 * between equal names.
	 */
	public List<Product> recentProductListFeaturedBySubscriber(long subscriberObjectId) {
		List<Product> products = new ArrayList<Product>();

        Cursor cursor = database.query("Product", ProductTable.Columns, "subscriber_id" 
        		+ " = " + subscriberObjectId + " and is_featured = 1 and status = 'Active' and type = 'Product'", null, null, null,
                "name,created_at desc");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Product product = Product.cursorToProduct(cursor);
            products.add(product);
            cursor.moveToNext();
        }

        cursor.close();
        return products;
	}

	/**
	 * Featured active products sorted by name and then position.
	 */
	public List<Product> productListFeaturedBySubscriber(long subscriberObjectId) {
		List<Product> products = new ArrayList<Product>();

        Cursor cursor = database.query("Product", ProductTable.Columns, "subscriber_id" 
        		+ " = " + subscriberObjectId + " and is_featured = 1 and status = 'Active' and type = 'Product'", null, null, null,
                "name,position asc");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Product product = Product.cursorToProduct(cursor);
            products.add(product);
            cursor.moveToNext();
        }

        cursor.close();
        return products;
	}

	/**
	 * Featured active packs sorted by name and then position.
	 */
	public List<Product> packListFeaturedBySubscriber(long subscriberObjectId) {
		List<Product> packs = new ArrayList<Product>();

        Cursor cursor = database.query("Product", ProductTable.Columns, "subscriber_id"
        		+ " = " + subscriberObjectId + " and is_featured = 1 and status = 'Active' and type = 'Pack'", null, null, null,
                "name,position asc");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Product product = Product.cursorToProduct(cursor);
            packs.add(product);
            cursor.moveToNext();
        }

        cursor.close();
        return packs;
	}
    
    /**
     * Active pricing rows of one account group for the subscriber, sorted by product_id. The
     * filters below gather these for each of a customer's groups.
     */
    public List<ProductAccountGroup> productAccountGroupListBySubscriberAndAccountGroup(long subscriberObjectId, long groupId) {
		List<ProductAccountGroup> products = new ArrayList<ProductAccountGroup>();

        Cursor cursor = database.query("ProductAccountGroup", ProductAccountGroupTable.Columns, "subscriber_id = " + subscriberObjectId + " and status = 'Active' and group_id = " + groupId, null, null, null,
        		"product_id");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ProductAccountGroup product = ProductAccountGroup.cursorToProductAccountGroup(cursor);
            products.add(product);
            cursor.moveToNext();
        }

        cursor.close();
        return products;
    }	
	
    /**
     * Loads all active products and reprices them with the Reconfigure filter, which keeps
     * unavailable products in the result.
     */
    public List<Product> productListBySubscriberForAccountReconfigure(long subscriberObjectId, String customerCode)
    {
    	List<Product> products = productListBySubscriber(subscriberObjectId);
    	return filterProductsByAccountAvailabilityReconfigure(products, subscriberObjectId, customerCode);
    }
    
    /**
     * Loads all active products and keeps only those available to the customer, with DisplayPrice
     * set for group-priced products.
     */
    public List<Product> productListBySubscriberForAccount(long subscriberObjectId, String customerCode)
    {
    	List<Product> products = productListBySubscriber(subscriberObjectId);
    	return filterProductsByAccountAvailability(products, subscriberObjectId, customerCode);
    }
    
    /**
     * Same filter as productListBySubscriberForAccount, applied to packs.
     */
    public List<Product> packListBySubscriberForAccount(long subscriberObjectId, String customerCode)
    {
    	List<Product> packs = packListBySubscriber(subscriberObjectId);
    	return filterProductsByAccountAvailability(packs, subscriberObjectId, customerCode);
    }
    
    /**
     * Featured products filtered by the customer's account groups.
     */
    public List<Product> productListFeaturedBySubscriberForAccount(long subscriberObjectId, String customerCode)
    {
    	List<Product> products = productListFeaturedBySubscriber(subscriberObjectId);
    	return filterProductsByAccountAvailability(products, subscriberObjectId, customerCode);
    }
    
    /**
     * Featured packs filtered by the customer's account groups.
     */
    public List<Product> packListFeaturedBySubscriberForAccount(long subscriberObjectId, String customerCode)
    {
    	List<Product> packs = packListFeaturedBySubscriber(subscriberObjectId);
    	return filterProductsByAccountAvailability(packs, subscriberObjectId, customerCode);
    }
    
    /**
     * Reprices products for a customer and keeps even unavailable ones. Without groups, products
     * come back unchanged except that an allowed customer override discount is copied onto each.
     * With groups, a product that has group rows takes the lowest available group price as its
     * Price, e.g. Price "20" with available rows "18" and "-1" becomes "18.0".
     */
    public List<Product> filterProductsByAccountAvailabilityReconfigure(List<Product> products, long subscriberObjectId, String customerCode)
    {
    	SubscriberAccount customer = getCustomerByUniqueId(customerCode);
    	if(customer.getGroups() == null || customer.getGroups().size() == 0)
    	{
    		if(customer.allowUserOverrideDiscountPercentage && customer.discountPercentage > 0)
            {
                //if customer allows user override discount we will be able to override the discount percentage
                // in which case we just return the products in the list with requested discount percentage
                for(Product p: products)
                    p.customerDiscountPercentage = customer.discountPercentage;
            }
    		
    		// Product is by default always available, since the group is unassigned for this customer
    		return products;
    	}
    	// The subscriber is loaded but its result is not used in this method.
    	getSubscriberByObjectId(subscriberObjectId);
    	
    	List<ProductAccountGroup> groupProducts = new ArrayList<ProductAccountGroup>();
    	for(SubscriberAccountGroup subGroup: customer.getGroups())
    	{
    		// Collects pricing rows from every group of the customer into one list, so a product
    		// that belongs to two groups has two rows.
    		List<ProductAccountGroup> groupProductItems = getInstance().productAccountGroupListBySubscriberAndAccountGroup(subscriberObjectId, subGroup.objectId);
    		groupProducts.addAll(groupProductItems);
    	}
    	
        List<Product> filteredProducts = new ArrayList<Product>();
        for(Product product: products)
        {
        	List<ProductAccountGroup> aGroupProducts = new ArrayList<ProductAccountGroup>();
        	for(ProductAccountGroup pgp: groupProducts)
        	{
        		if(pgp.productId == product.objectId)
        			aGroupProducts.add(pgp);
        	}
        	
        	if(aGroupProducts.size() == 0)
        	{
        		// Product is by default always available, since the group is unassigned for this customer
        		filteredProducts.add(product);
        		continue;

        	}
        	else
        	{
        		// Starts from the product's own price; if none of its group rows is available, the
        		// price stays at this value.
        		double tempPrice = Double.parseDouble(product.Price);
        		
                boolean available = false;
                double leastMinPrice = Double.MAX_VALUE;
                boolean isApplyDiscount=false;
                double tempDiscountPercentage= 0;
                for(ProductAccountGroup gp: aGroupProducts)
                {
                    if (gp.available)
                    {
                        // A group price of -1 means the product's own price applies, so the row's
                        // price is replaced before the comparison. The row object is changed in
                        // memory only.
                        if (Double.parseDouble(gp.price) == -1)
                        {
                            gp.price = product.Price;
                        }
                        if (Double.parseDouble(gp.price) < leastMinPrice)
                        {
                            leastMinPrice = Double.parseDouble(gp.price);
                        }
                        if (gp.discountPercentage != -1)
                        {
                        	// Discounts from all available rows are added up, e.g. 10 and 5 give
                        	// 15; a total above 100 is capped at 100 below.
                        	tempDiscountPercentage += gp.discountPercentage;
                        	isApplyDiscount=true;
                        	
                        }
                        // tempPrice follows the lowest price seen so far; it keeps the original
                        // price only when no row is available.
                        tempPrice = leastMinPrice;
                        available = true;
                    }
                }
                	                
                if(tempDiscountPercentage > 100)
                	product.customerDiscountPercentage =100;
                else
                	product.customerDiscountPercentage = tempDiscountPercentage;
                
                //if customer allows user override discount we will be able to override the discount percentage
                if(customer.allowUserOverrideDiscountPercentage && customer.discountPercentage > 0) {
                    // An allowed customer override replaces the group total. For example, a group
                    // total of 15 and a customer discount of 8 give 8.
                    product.customerDiscountPercentage = customer.discountPercentage;
                    isApplyDiscount = true;
                }
            

                // String.valueOf on a double always adds a decimal part, so 18 is stored in Price
                // as "18.0".
                product.Price = String.valueOf(tempPrice);
        	    product.applyDiscount = isApplyDiscount;
        	    product.available = available;
                filteredProducts.add(product);
        	}
        }
        
        return filteredProducts;	
    }
    
    /**
     * Keeps only products available to the customer and sets DisplayPrice on group-priced ones,
     * leaving Price unchanged. Products without group rows are kept as they are. Example: Price
     * "20", available rows "16" with 20% and "-1" with 5%, give a lowest price of 16 and a
     * discount of 25; with the discounted catalog on, DisplayPrice is "12.0".
     */
    public List<Product> filterProductsByAccountAvailability(List<Product> products, long subscriberObjectId, String customerCode)
    {
    	SubscriberAccount customer = getCustomerByUniqueId(customerCode);
    	// The subscriber supplies the showDiscountedCatalog setting used further down.
    	Subscriber subscriber = getSubscriberByObjectId(subscriberObjectId);
    	
    	List<ProductAccountGroup> groupProducts = new ArrayList<ProductAccountGroup>();
    	
    	// A customer without groups skips collection, so every product then has no group rows and
    	// is kept unchanged.
    	if(customer.getGroups() != null)
    	{
	    	for(SubscriberAccountGroup subGroup: customer.getGroups())
	    	{
	    		List<ProductAccountGroup> groupProductItems = getInstance().productAccountGroupListBySubscriberAndAccountGroup(subscriberObjectId, subGroup.objectId);
	    		groupProducts.addAll(groupProductItems);
	    	}
    	}
    	
        List<Product> filteredProducts = new ArrayList<Product>();
        for (Product product : products)
        {
        	List<ProductAccountGroup> aGroupProducts = new ArrayList<ProductAccountGroup>();
        	for(ProductAccountGroup pgp: groupProducts)
        	{
        		if(pgp.productId == product.objectId)
        			aGroupProducts.add(pgp);
        	}
        	
        	if(aGroupProducts.size() == 0)
        	{
        		// Product is by default always available, since the group is unassigned for this customer
        		filteredProducts.add(product);
        		continue;
        	}
        	else
        	{
        		// The product's own price is the starting point if none of its rows is available;
        		// such a product is then dropped below because isProductAvailable stays false.
        		double tempPrice = Double.parseDouble(product.Price);
                double leastMinPrice = Double.MAX_VALUE;
                double tempDiscountPercentage= 0;
                boolean isProductAvailable=false;
                for(ProductAccountGroup gp: aGroupProducts)
                {
                    if (gp.available)
                    {
                        if (Double.parseDouble(gp.price) == -1)
                        {
                            gp.price = product.Price;
                        }
                        if (Double.parseDouble(gp.price) < leastMinPrice)
                        {
                        	leastMinPrice = Double.parseDouble(gp.price);
                        }

                        if (gp.discountPercentage != -1)
                        {
                        	tempDiscountPercentage += gp.discountPercentage;
                        	
                        }
                        isProductAvailable=true;
                        tempPrice= leastMinPrice;
                    }
                }
                
                if(tempDiscountPercentage > 100)
                	product.customerDiscountPercentage =100;
                else
                	product.customerDiscountPercentage = tempDiscountPercentage;
            
                //if customer allows user override discount we will be able to override the discount percentage
                if(customer.allowUserOverrideDiscountPercentage && customer.discountPercentage > 0)
                    product.customerDiscountPercentage = customer.discountPercentage;
                
                // If show discounted catalog for subscriber is enabled, the display price should be attributed with discount percentage
                if(subscriber.showDiscountedCatalog() && product.customerDiscountPercentage > 0)
                	tempPrice *= (1 - (product.customerDiscountPercentage/100));              

                // DisplayPrice holds the group price, reduced by the discount when the discounted
                // catalog is on; Price keeps the list price for later calculation.
                product.DisplayPrice = String.valueOf(tempPrice);
                product.available = isProductAvailable;
        	    if(product.available)
        	    	filteredProducts.add(product);
        	}
        }
        
        return filteredProducts;	
    }

    /**
     * Like the Reconfigure filter, but it drops products whose group rows are all unavailable and,
     * for customers without groups, also sets applyDiscount on every product that receives the
     * override discount.
     */
    public List<Product> filterProductsByAccountAvailabilityWithoutDiscount(List<Product> products, long subscriberObjectId, String customerCode)
    {
        SubscriberAccount customer = getCustomerByUniqueId(customerCode);
        // The subscriber is looked up, but this method does not use the result.
        getSubscriberByObjectId(subscriberObjectId);

        if(customer.getGroups() == null || customer.getGroups().size() == 0)
        {
            if(customer.allowUserOverrideDiscountPercentage && customer.discountPercentage > 0)
            {
                //if customer allows user override discount we will be able to override the discount percentage regardless of the group assigned to customer
                //in this case we have to mark all items passed with discount price
                for(Product p: products){
                    p.customerDiscountPercentage = customer.discountPercentage;
                    p.applyDiscount = true;
                }
            }

            // Products are by default always available, since the group is unassigned for this customer
            return products;
        }


        List<ProductAccountGroup> groupProducts = new ArrayList<ProductAccountGroup>();

        for(SubscriberAccountGroup subGroup: customer.getGroups())
        {
            List<ProductAccountGroup> groupProductItems = getInstance().productAccountGroupListBySubscriberAndAccountGroup(subscriberObjectId, subGroup.objectId);
            groupProducts.addAll(groupProductItems);
        }

        List<Product> filteredProducts = new ArrayList<Product>();
        for (Product product : products)
        {
            List<ProductAccountGroup> aGroupProducts = new ArrayList<ProductAccountGroup>();
            for(ProductAccountGroup pgp: groupProducts)
            {
                if(pgp.productId == product.objectId)
                    aGroupProducts.add(pgp);
            }

            if(aGroupProducts.size() == 0)
            {
                // Product is by default always available, since the group is unassigned for this customer
                filteredProducts.add(product);
                continue;
            }
            else
            {
                // A product whose rows are all unavailable keeps its own price here, but it is not
                // added to the result.
                double tempPrice = Double.parseDouble(product.Price);
                double leastMinPrice = Double.MAX_VALUE;
                boolean isApplyDiscount=false;
                double tempDiscountPercentage= 0;
                boolean available = false;
                for(ProductAccountGroup gp: aGroupProducts)
                {
                    if (gp.available)
                    {
                        if (Double.parseDouble(gp.price) == -1)
                        {
                            gp.price = product.Price;
                        }
                        if (Double.parseDouble(gp.price) < leastMinPrice)
                        {
                            leastMinPrice = Double.parseDouble(gp.price);
                        }
                        if (gp.discountPercentage != -1)
                        {
                            tempDiscountPercentage += gp.discountPercentage;
                            isApplyDiscount=true;

                        }
                        tempPrice = leastMinPrice;
                        available = true;
                    }
                }


                if(tempDiscountPercentage > 100)
                    product.customerDiscountPercentage =100;
                else
                    product.customerDiscountPercentage = tempDiscountPercentage;

                //the discount is not applied to the price here, it is only recorded on the product
                //if customer allows user override discount we will be able to override the discount percentage
                if(customer.allowUserOverrideDiscountPercentage && customer.discountPercentage > 0) {
                    product.customerDiscountPercentage = customer.discountPercentage;
                    isApplyDiscount = true;
                }

                // Price is overwritten with the lowest group price as a string, e.g. "16.0", while
                // the discount is only recorded in customerDiscountPercentage.
                product.Price = String.valueOf(tempPrice);
                product.applyDiscount = isApplyDiscount;
                product.available = available;
                if(available)
                    filteredProducts.add(product);
            }
        }

        return filteredProducts;
    }
    
    /**
     * Puts the given product first, unfiltered and unchanged, then appends the filtered remainder
     * of the list without any product equal to it. Equality comes from Product.equals.
     */
    public List<Product> filterProductsByAccountAvailability(Product product, List<Product> products, long subscriberObjectId, String customerCode)
    {
    	List<Product> productsNew = new ArrayList<Product>();
    	for(Product p: products)
    		if(!product.equals(p))
    			productsNew.add(p);
    	
    	List<Product> filteredProducts = new ArrayList<Product>();
    	filteredProducts.add(product);
    	filteredProducts.addAll(filterProductsByAccountAvailability(productsNew, subscriberObjectId, customerCode));
    	
    	return filteredProducts;
    }

    /**
     * True unless the customer has groups and a group row exists for this product; in that case
     * the first such row decides. Group rows are gathered for the product's own subscriberId.
     */
    public boolean IsProductAvailableForAccount(Product product, String customerCode)
    {
    	SubscriberAccount account = getCustomerByUniqueId(customerCode);
    	
    	if(account == null)
    		return true;
    	
    	if(account.getGroups() == null || account.getGroups().size() == 0)
            return true;

        List<ProductAccountGroup> groupProducts = new ArrayList<ProductAccountGroup>();

        for(SubscriberAccountGroup subGroup: account.getGroups())
    	{
    		List<ProductAccountGroup> groupProductItems = productAccountGroupListBySubscriberAndAccountGroup(product.subscriberId, subGroup.objectId);
    		groupProducts.addAll(groupProductItems);
    	}

        List<ProductAccountGroup> aGroupProducts = new ArrayList<ProductAccountGroup>();
        for(ProductAccountGroup pgp: groupProducts)
    	{
    		if(pgp.productId == product.objectId)
    			aGroupProducts.add(pgp);
    	}
    	
        if(aGroupProducts.size() == 0)
    		return true;

        // Only the first matching group entry decides availability
        for(ProductAccountGroup item: aGroupProducts)
            return item.available;

        return true;
    }
    
    /**
     * Reprices one product for a customer. Without groups, only an allowed override discount
     * applies: with Price "50", a 10% override and the discounted catalog on, DisplayPrice becomes
     * "45.0". With group rows, the lowest available group price and the summed discount capped at
     * 100 set DisplayPrice; Price is not changed.
     */
    public Product UpdateProductByProductAccountGroup(Product product, long subscriberObjectId, String customerCode)
    {
    	SubscriberAccount customer = getCustomerByUniqueId(customerCode);
    	Subscriber subscriber = getSubscriberByObjectId(subscriberObjectId);

        if(customer.getGroups() == null || customer.getGroups().size() == 0)
        {
            if(customer.allowUserOverrideDiscountPercentage && customer.discountPercentage > 0) {
                product.customerDiscountPercentage = customer.discountPercentage;
                product.applyDiscount = true;



                //if subscriber should see discounted price for the catalog the discount is applied to the display price
                if (subscriber.showDiscountedCatalog()){
                    double totalPrice = Double.parseDouble(product.Price);
                    totalPrice *= (1 - (product.customerDiscountPercentage / 100));
                    product.DisplayPrice = String.valueOf(totalPrice);
                }

            }

            // Product is by default always available, since the group is unassigned for this customer
            return product;
        }
    	
    	List<ProductAccountGroup> groupProducts = new ArrayList<ProductAccountGroup>();
    	
    	for(SubscriberAccountGroup subGroup: customer.getGroups())
    	{
    		List<ProductAccountGroup> groupProductItems = getInstance().productAccountGroupListBySubscriberAndAccountGroup(subscriberObjectId, subGroup.objectId);
    		groupProducts.addAll(groupProductItems);
    	}
    	
        List<ProductAccountGroup> aGroupProducts = new ArrayList<ProductAccountGroup>();
        for(ProductAccountGroup pgp: groupProducts)
        {
        	if(pgp.productId == product.objectId)
        		aGroupProducts.add(pgp);
        }
        
        // Without group rows for this product the object is returned unchanged, so DisplayPrice
        // keeps whatever value it already had.
        if(aGroupProducts.size() == 0)
            return product;

        double tempPrice = Double.parseDouble(product.Price);
        double leastMinPrice = Double.MAX_VALUE;
        boolean isApplyDiscount=false;
        double tempDiscountPercentage= 0;
        for(ProductAccountGroup gp: aGroupProducts)
        {
            if (gp.available)
            {
                if (Double.parseDouble(gp.price) == -1)
                {
                    gp.price = product.Price;
                }
                // Use the lowest price of all groups
                if (Double.parseDouble(gp.price) < leastMinPrice)
                {
                    leastMinPrice = Double.parseDouble(gp.price);
                }
                if (gp.discountPercentage != -1)
                {
                	tempDiscountPercentage += gp.discountPercentage;
                	isApplyDiscount=true;

                }
                // When no row is available, tempPrice stays at the product's own price, yet
                // DisplayPrice is still written.
                tempPrice= leastMinPrice;
            }
        }
        
        if(tempDiscountPercentage > 100)
        	product.customerDiscountPercentage =100;
        else
        	product.customerDiscountPercentage = tempDiscountPercentage;
        
        //if customer allows user override discount we will be able to override the discount percentage regardless what was set in group products
        if(customer.allowUserOverrideDiscountPercentage && customer.discountPercentage > 0) {
            product.customerDiscountPercentage = customer.discountPercentage;
            isApplyDiscount = true;
        }
    
        // If show discounted catalog for subscriber is enabled, the display price should be attributed with discount percentage
        if(subscriber.showDiscountedCatalog() && product.customerDiscountPercentage > 0)
        {	
            tempPrice *= (1 - (product.customerDiscountPercentage/100));
        }
        // The display price is the group price, reduced by the discount only when the discounted
        // catalog is on.
        product.DisplayPrice = String.valueOf(tempPrice);
        product.applyDiscount = isApplyDiscount;

         
        return product;
    }
    

	/**
	 * Active variants of a product, found by parent_product_id, excluding fees; the result has no
	 * fixed order.
	 */
	public List<Product> getProductVariantsByObjectId(long productId ) {
		
		List<Product> product_images = new ArrayList<Product>();
		
		Cursor cursor = database.query("Product", ProductTable.Columns, "parent_product_id = " + productId + " and type != 'Fee' and status = 'Active'", null, null, null, null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Product product_image = Product.cursorToProduct(cursor);
		    product_images.add(product_image);
		    cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return product_images;
	  }

	/**
	 * Active products linked as Alternative from this product through ProductAssociation. The
	 * product id is formatted into the SQL with %d and no subscriber filter is applied.
	 */
	public List<Product> getProductAlternativesByObjectId(long product_id) {
		List<Product> product_alternatives = new ArrayList<Product>();
		String query = String.format("select * from %s where status = 'Active' and %s in (select %s from %s where %s = %d and %s = 'Alternative')",
		"Product",
		"object_id",
		"related_product_id",
		"ProductAssociation",
		"product_id",
		product_id,
		"type"
		);
		Cursor cursor = database.rawQuery(query, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
		Product product_alternative = Product.cursorToProduct(cursor);
		product_alternatives.add(product_alternative);
		cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return product_alternatives;
	}

	/**
	 * Same lookup as the alternatives, but for associations of type Associated.
	 */
	public List<Product> getProductAssociatedByObjectId(long product_id) {
		List<Product> product_alternatives = new ArrayList<Product>();
		String query = String.format("select * from %s where status = 'Active' and %s in (select %s from %s where %s = %d and %s = 'Associated')",
		"Product",
		"object_id",
		"related_product_id",
		"ProductAssociation",
		"product_id",
		product_id,
		"type"
		);
		Cursor cursor = database.rawQuery(query, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
		Product product_alternative = Product.cursorToProduct(cursor);
		product_alternatives.add(product_alternative);
		cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return product_alternatives;
	}
	
	/**
	 * Joins each PackChild association to its product and adds B.quantity as an extra column,
	 * which cursorToPackProduct reads. The product's status is not checked, so inactive children
	 * are returned too.
	 */
	public List<Product> getProductPackChildrenByObjectId(long product_id) {
		List<Product> product_alternatives = new ArrayList<Product>();
		String query = String.format("select A.*, B.quantity from %s as A JOIN %s as B on A.%s = B.%s and B.%s = %d and B.%s = 'PackChild'",
		"Product",
		"ProductAssociation",
		"object_id",
		"related_product_id",
		"product_id",
		product_id,
		"type"
		);
		Cursor cursor = database.rawQuery(query, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Product product_alternative = Product.cursorToPackProduct(cursor);
			product_alternatives.add(product_alternative);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return product_alternatives;
	}
	
	/**
	 * Top-level Products in a category, either as their main category or as one entry of the
	 * pipe-separated secondaryCategory. For category 5, "3|5|8" matches the first pattern, "3|5"
	 * the second and "5|8" the third.
	 */
	public List<Product> productListByCategoryAndSubscriber( long category_id, long subscriber_id, boolean show_inactive) {
		List<Product> products = new ArrayList<Product>();

		String secondaryCategory = "secondaryCategory";

		String where = "";
		where = "subscriber_id = " + subscriber_id;
		where += " and (" + "category_id" + " = " + category_id;
		where += " or " + secondaryCategory + " like '%|'||" + category_id + "||'|%' or " + secondaryCategory + " like '%|'||" + category_id + "||'%' or " + secondaryCategory + " like '%'||" + category_id + "||'|%')";
		// With show_inactive true the status filter is left out, so products of every status are
		// returned.
		if (!show_inactive){
			where += " and status = 'Active'";
		}

		where += " and " + "parent_product_id" + " = 0";
		where += " and " + "type" + " = 'Product'";

		Cursor cursor = database.query("Product", ProductTable.Columns, where, null, null, null, "name,position asc");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Product product = Product.cursorToProduct(cursor);
			products.add(product);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return products;
	}

	/**
	 * Products of a category that are not master products, of any type and including variants,
	 * because neither type nor parent_product_id is filtered.
	 */
	public List<Product> replaceProductListByCategoryAndSubscriber( long category_id, long subscriber_id, boolean show_inactive) {
		List<Product> products = new ArrayList<Product>();

		String where = "";
		where = "subscriber_id = " + subscriber_id;
		where += " and " + "category_id" + " = " + category_id;
		if (!show_inactive){
			where += " and status = 'Active'";
		}

		where += " and " + "master_product" + " = 0";

		Cursor cursor = database.query("Product", ProductTable.Columns, where, null, null, null, "name,position asc");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
		Product product = Product.cursorToProduct(cursor);
		products.add(product);
		cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return products;
	}
	
	/**
	 * Top-level packs whose main category is the given one; secondaryCategory is not consulted for
	 * packs.
	 */
	public List<Product> packListByCategoryAndSubscriber( long category_id, long subscriber_id, boolean show_inactive) {
		List<Product> packs = new ArrayList<Product>();

		String where = "";
		where = "subscriber_id = " + subscriber_id;
		where += " and " + "category_id" + " = " + category_id;
		if (!show_inactive){
			where += " and status = 'Active'";
		}

		where += " and " + "parent_product_id" + " = 0";
		where += " and " + "type" + "= 'Pack'";

		Cursor cursor = database.query("Product", ProductTable.Columns, where, null, null, null, "name,position asc");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Product pack = Product.cursorToProduct(cursor);
			packs.add(pack);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return packs;
	}

	/**
	 * Non-master packs of a category, variants included.
	 */
	public List<Product> replacePackListByCategoryAndSubscriber( long category_id, long subscriber_id, boolean show_inactive) {
		List<Product> packs = new ArrayList<Product>();

		String where = "";
		where = "subscriber_id = " + subscriber_id;
		where += " and " + "category_id" + " = " + category_id;
		if (!show_inactive){
			where += " and status = 'Active'";
		}

		where += " and " + "master_product" + " = 0 and " + "type" + "= 'Pack'";

		Cursor cursor = database.query("Product", ProductTable.Columns, where, null, null, null, "name,position asc");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
		Product pack = Product.cursorToProduct(cursor);
		packs.add(pack);
		cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return packs;
	}

	/**
	 * Featured items of the subscriber. When show_inactive is true, the Product type filter is
	 * dropped along with the status filter, so featured packs and fees appear as well.
	 */
	public List<Product> featuredProductListByCategoryAndSubscriber(long subscriber_id, boolean show_inactive) {
		List<Product> products = new ArrayList<Product>();

		String where = "";
		where = "subscriber_id = " + subscriber_id;
		where += " and " + "is_featured" + " =  1";
		if (!show_inactive){
		where += " and status = 'Active' and type = 'Product'";
		}

		Cursor cursor = database.query("Product", ProductTable.Columns, where, null, null, null, "name,position  asc");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
		Product product = Product.cursorToProduct(cursor);
		products.add(product);
		cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return products;
	}

	/**
	 * Featured packs. As with products, show_inactive also drops the type filter.
	 */
	public List<Product> featuredPacksListByCategoryAndSubscriber( long subscriber_id, boolean show_inactive) {
		List<Product> packs = new ArrayList<Product>();

		String where = "";
		where = "subscriber_id = " + subscriber_id;
		where += " and " + "is_featured" + " =  1";
		if (!show_inactive){
			where += " and status = 'Active'and type = 'Pack'";
		}

		Cursor cursor = database.query("Product", ProductTable.Columns, where, null, null, null, "name,position asc");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
		Product pack = Product.cursorToProduct(cursor);
		packs.add(pack);
		cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return packs;
	}
	
	/**
	 * Expands a comma-separated list of category ids with all their descendants by recursion, one
	 * tree level per call. "5" with children 7 and 9, where 7 has child 12, returns "5,7,9,12".
	 * Recursion ends at a level without children, where the list comes back unchanged.
	 */
	public String getChildProductCategoryIdsByCategoryIds( String category_ids ) {

		String where = "";
		where = "parent_category_id in (" + category_ids + ")";

		Cursor cursor = database.query("ProductCategory", new String[] { "object_id" }, where, null, null, null, null);

		if(cursor.getCount() > 0 ) {
			cursor.moveToFirst();
			String new_category_ids = "";
			while (!cursor.isAfterLast()) {
				new_category_ids += Long.toString(cursor.getLong(0))+",";
				cursor.moveToNext();
			}
			cursor.close();
			// The trailing comma is cut from the collected ids before the recursive call, so
			// "7,9," becomes "7,9".
			return category_ids + ","+getChildProductCategoryIdsByCategoryIds(new_category_ids.substring(0, new_category_ids.length() - 1));
		}
		cursor.close();
		return category_ids;
	}

	/**
	 * A category of 0 means every non-master top-level product of the subscriber; any other
	 * category includes products of all its descendant categories, found through
	 * getChildProductCategoryIdsByCategoryIds.
	 */
	public List<Product> productDeepListByCategoryAndSubscriber( long category_id, long subscriber_id, boolean show_inactive) {
		List<Product> products = new ArrayList<Product>();

		String where = "";
		Cursor cursor;
		if (category_id == 0) {
			where = "subscriber_id = " + subscriber_id;
			if (!show_inactive){
				where += " and status = 'Active'";
			}

			where += " and " + "parent_product_id" + " = 0 and " + "master_product" + " = 0";

			cursor = database.query("Product", ProductTable.Columns, where, null, null, null, "name asc");
		} else {

			String categories = this.getChildProductCategoryIdsByCategoryIds(Long.toString(category_id));

			where = "subscriber_id = " + subscriber_id;
			if (!show_inactive) {
				where += " and status = 'Active'";
			}

			where += " and " + "category_id" + " in (" + categories + ") and " + "master_product" + " = 0";

			cursor = database.query("Product", ProductTable.Columns, where, null, null, null, "name asc");
		}
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Product product = Product.cursorToProduct(cursor);
			products.add(product);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return products;
	}
	
	/**
	 * Returns an empty Product when no active row has this object id, never null, so callers must
	 * check the fields to notice a miss.
	 */
	public Product getProductByObjectId(long product_id) {
		
		Product product = new Product();
		
		Cursor cursor = database.query("Product", ProductTable.Columns, "status = 'Active'" + "and " + "object_id" + " = " + product_id, null, null, null, null);
		
		if (cursor.moveToFirst()) {
			product = Product.cursorToProduct(cursor);
		}
		// make sure to close the cursor
		cursor.close();
		return product;
	}


	/**
	 * Same lookup without the status filter, so a product that became inactive after it was
	 * ordered can still be shown on a document.
	 */
	public Product getDocumentProductByObjectId(long product_id) {

		Product product = new Product();

		Cursor cursor = database.query("Product", ProductTable.Columns, "object_id" + " = " + product_id, null, null, null, null);

		if (cursor.moveToFirst()) {
			product = Product.cursorToProduct(cursor);
		}
		// make sure to close the cursor
		cursor.close();
		return product;
	}
	
	/**
	 * Unlike most getters here, returns null when no subscriber row matches, so callers must check
	 * before use.
	 */
	public Subscriber getSubscriberByObjectId(long subscriberId) {
		
		Subscriber subscriber = null;
		
		Cursor cursor = database.query("Subscriber", SubscriberTable.Columns, "object_id" + " = " + subscriberId, null, null, null, null);
		
		if (cursor.moveToFirst()) {
			subscriber = Subscriber.cursorToSubscriber(cursor);
		}
		// make sure to close the cursor
		cursor.close();
		return subscriber;
	}
	
	/**
	 * Returns null when no user matches or when the query raises SQLException, which is swallowed.
	 */
	public User getUserByObjectId(long user_id) {
	
		User user = null;
		
		try {
			Cursor cursor = database.query("User", UserTable.Columns, "object_id" + " = " + user_id, null, null, null, null);
		
			if (cursor.moveToFirst()) {
				user = User.cursorToUser(cursor);
			}
			// make sure to close the cursor
			cursor.close();
		} catch (SQLException sqlex) {
		}
		
		return user;
	}

	/**
	 * Active secondary images of a product. Each row becomes a String array through
	 * ImageModel.cursorToSecondaryImage.
	 */
	public List<String[]> secondaryProductImageList( long product_id ) {
		
		List<String[]> product_secondary_image = new ArrayList<String[]>();
		Cursor cursor = database.query("ProductImage", ProductImageTable.Columns, "product_id" + " = " + product_id + " and " + "status" + " = 'Active'", null, null, null, null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String[] pdt_images = ImageModel.cursorToSecondaryImage(cursor);
			product_secondary_image.add(pdt_images);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return product_secondary_image;
	}

		public List<ImageNameDescription> productImageListWithNameDescription ( long product_id ) {

		List<ImageNameDescription> product_main_image = new ArrayList<ImageNameDescription>();


		// Joins each image to its product for name and description, and excludes only images whose
		// status is Deleted, so inactive images are still returned.
		String query = String.format("SELECT I.%s, I.%s, I.%s, I.%s, P.%s, P.%s, I.%s FROM %s AS I INNER JOIN %s AS P ON I.%s = P.%s WHERE I.%s = %d and I.%s != 'Deleted'",
				"_id",
				"source",
				"imagelocation",
				"caption",
				"name",
				"description",
				"status",
				"ProductImage",
				"Product",
				"product_id",
				"object_id",
				"product_id",
				product_id,
				"status");
		Cursor cursor = database.rawQuery(query, null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ImageNameDescription pdt_image = ImageNameDescription.cursorToImageNameDescription(cursor);
			
			product_main_image.add(pdt_image);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return product_main_image;
	}
	
	/**
	 * Active, not soft-deleted accounts of the subscriber, sorted by name without regard to case.
	 */
	public List<SubscriberAccount> getCustomersBySubscriber( long subscriberId ) {
		List<SubscriberAccount> accounts = new ArrayList<SubscriberAccount>();

		String where = "";
		where = "subscriber_id" + " = " + subscriberId;
		where += " and " + "status" + " = 'Active'";
        where += " and " + "isDeleted" + " = 0";

		Cursor cursor = database.query("Account", AccountTable.Columns, where, null, null, null, "name" + " COLLATE NOCASE");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SubscriberAccount account = SubscriberAccount.cursorToAccount(cursor);
			accounts.add(account);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return accounts;
	}
	
	/**
	 * Searches active accounts by name, contacts, emails, custom fields and addresses. Because of
	 * the inner join on Contact, only accounts with at least one contact row can match. Rows
	 * repeat once for each contact and custom field, so duplicates are removed by objectId.
	 */
	public List<SubscriberAccount> accountListBySubscriberIdSearchTerm( long subscriberId, String searchTerm ) {
		List<SubscriberAccount> accounts = new ArrayList<SubscriberAccount>();
		List<Long> accountIds = new ArrayList<Long>();

		// double single quotes so the term stays inside the SQL string literals
		if (searchTerm != null) {
			searchTerm = searchTerm.replace("'", "''");
		}

		String query = ""
		+ "select \n"
		+ "case when (a.name like  '%" + searchTerm + "%')"
		+ " then '1' else '0' end as 'company_name_match',\n"
		+ "case when ("
		+ "(b.name like '%" + searchTerm + "')OR ("
		+ "b.surname like '%" + searchTerm + "')"
		+ ") then '1' else '0' end as 'contact_name_match', \n"
		+ "case when (b.email like '%" + searchTerm + "%')"
		+ " then '1' else '0' end as 'contact_email_match',\n"
		+ "case when (a.email like '%" + searchTerm + "%')"
		+ " then '1' else '0' end as 'billing_email_match',\n"
		+ "case when ("
		+ "(a.billingAddress1 like '%" + searchTerm + "%')OR ("
		+ "a.billingAddress2 like '%" + searchTerm + "%') OR ("
		+ "a.billingCity like '%" + searchTerm + "%') OR ("
		+ "a.billingCountry like '%" + searchTerm + "%') OR ("
		+ "a.billingPostalCode like '%" + searchTerm + "%') OR ("
		+ "a.billingState like '%" + searchTerm + "%')"
		+ ") then '1' else '0' end as 'billing_address_match',\n"
		+ "case when ("
		+ "(a.shippingAddress1 like '%" + searchTerm + "%')OR ("
		+ "a.shippingAddress2 like '%" + searchTerm + "%') OR ("
		+ "a.shippingCity like '%" + searchTerm + "%') OR ("
		+ "a.shippingCountry like '%" + searchTerm + "%') OR ("
		+ "a.shippingPostalCode like '%" + searchTerm + "%') OR ("
		+ "a.shippingState like '%" + searchTerm + "%')"
		+ ") then '1' else '0' end as 'shipping_address_match',\n"
		+ "case when ("
		+ "(c.value like '%" + searchTerm + "%')OR ("
		+ "c.name like '%" + searchTerm + "%')"
		+ ") then '1' else '0' end as 'custom_field_match',\n"
		+ "a._id, "
		+ "a.object_id, "
		+ "a.name, "
		+ "a.status, "
		+ "a.modified_at, "
		+ "a.created_at, "
		+ "a.subscriber_id, "
		+ "a.parentAccountId, "
		+ "a.allocatedTo, "
		+ "a.email, "
		+ "a.billingAddress1, "
		+ "a.billingAddress2, "
		+ "a.billingCity, "
		+ "a.billingCountry, "
		+ "a.billingPostalCode, "
		+ "a.billingState, "
		+ "a.shippingAddress1, "
		+ "a.shippingAddress2, "
		+ "a.shippingCity, "
		+ "a.shippingCountry, "
		+ "a.shippingPostalCode, "
		+ "a.shippingState, "
		+ "a.mobile, "
		+ "a.telephone, "
		+ "a.comment, "
		+ "a.industryCode, "
		+ "a.website, "
		+ "a.taxNumber, "
		+ "a.isDeleted, "
		+ "a.uniqueId, "
		+ "a.applyDiscountPercentage, "
		+ "a.discountPercentage, "
		+ "a.allowUserOverrideDiscountPercentage, "
		+ "a.maxAllowableDiscountPercentage, "
		+ "a.groups, "
		+ "a.gpsCoords, "
		+ "a.comment, "
		+ "a.billingEmail"
		+ " from Account a \n"
		+ "inner join Contact b on b.accountId = a.object_id \n"
		+ "left outer join AccountCustomField c on c.account_id = a.object_id \n"
		+ "where a.subscriber_id = " + subscriberId + " and a.[status] = 'Active' and "
		+ "( "
		+ "a.name like  '%" + searchTerm + "%' \n"
		+ "or b.name like '%" + searchTerm + "%' \n"
		+ "or b.surname like '%" + searchTerm + "%' \n"
		+ "or b.email like '%" + searchTerm + "%' \n"
		+ "or a.email like '%" + searchTerm + "%' \n"
		+ "or c.name like '%" + searchTerm + "%' \n"
		+ "or c.value like '%" + searchTerm + "%' \n"
		+ "or a.billingAddress1 like '%" + searchTerm + "%' \n"
		+ "or a.billingAddress2 like '%" + searchTerm + "%' \n"
		+ "or a.billingCity like '%" + searchTerm + "%' \n"
		+ "or a.billingCountry like '%" + searchTerm + "%' \n"
		+ "or a.billingPostalCode like '%" + searchTerm + "%' \n"
		+ "or a.billingState like '%" + searchTerm + "%' \n"
		+ "or a.shippingAddress1 like '%" + searchTerm + "%' \n"
		+ "or a.shippingAddress2 like '%" + searchTerm + "%' \n"
		+ "or a.shippingCity like '%" + searchTerm + "%' \n"
		+ "or a.shippingCountry like '%" + searchTerm + "%' \n"
		+ "or a.shippingPostalCode like '%" + searchTerm + "%' \n"
		+ "or a.shippingState like '%" + searchTerm + "%')";

		// searchTerm is embedded in the SQL after its single quotes were doubled, so a quote in
		// the term stays inside the string literal.
		Cursor cursor = database.rawQuery(query, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SubscriberAccount account = SubscriberAccount.cursorToAccountSearch(cursor);
			if (accountIds.contains(account.objectId) == false) {
				accounts.add(account);
				accountIds.add(account.objectId);
			}
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return accounts;
	}

	/**
	 * Ten most recently created customers the user may see. Access type 1 sees every active
	 * account of the subscriber; other users see only accounts whose allocatedTo contains their
	 * id.
	 */
	public List<SubscriberAccount> getRecentCustomersAccessibleToUser(User user) {
	List<SubscriberAccount> accounts = new ArrayList<SubscriberAccount>();

	String where = "";

	if(user.accessType == 1) {
	where = "subscriber_id" + " = " + user.subscriberId + " and " + "status" + " = 'Active' and " + "isDeleted" + " = 0";
	} else {
	where = "subscriber_id" + " = " + user.subscriberId + " and " + "status" + " = 'Active' and " + "isDeleted" + " = 0 and " + "('|' || " + "allocatedTo" + ") like '%|" + user.objectId + "|%'";
	}

	// The final argument "10" is the LIMIT, so at most ten rows come back.
	Cursor cursor = database.query("Account", AccountTable.Columns, where, null, null, null, "created_at" + " desc", "10");

	cursor.moveToFirst();
	while (!cursor.isAfterLast()) {
	SubscriberAccount account = SubscriberAccount.cursorToAccount(cursor);
	accounts.add(account);
	cursor.moveToNext();
	}
	// make sure to close the cursor
	cursor.close();
	return accounts;
	}

	/**
	 * Same visibility rule as the recent list, sorted by name without regard to case and with no
	 * limit. For user 12, allocatedTo "3|12|" becomes "|3|12|" and matches "%|12|%", while "112|"
	 * does not.
	 */
	public List<SubscriberAccount> getCustomersAccessibleToUser(User user) {
		List<SubscriberAccount> accounts = new ArrayList<SubscriberAccount>();

		String where = "";

		if(user.accessType == 1) {
            where = "subscriber_id" + " = " + user.subscriberId + " and " + "status" + " = 'Active' and " + "isDeleted" + " = 0";
        } else {
            where = "subscriber_id" + " = " + user.subscriberId + " and " + "status" + " = 'Active' and " + "isDeleted" + " = 0 and " + "('|' || " + "allocatedTo" + ") like '%|" + user.objectId + "|%'";
        }

		Cursor cursor = database.query("Account", AccountTable.Columns, where, null, null, null, "name" + " COLLATE NOCASE");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SubscriberAccount account = SubscriberAccount.cursorToAccount(cursor);
			accounts.add(account);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return accounts;
	}

	/**
	 * Only accounts allocated to the user, whatever the access type, so access type 1 users here
	 * see just their own allocation.
	 */
	public List<SubscriberAccount> getCustomersAssignedToUser(User user) {
		List<SubscriberAccount> accounts = new ArrayList<SubscriberAccount>();

		String where = "";

        where = "subscriber_id" + " = " + user.subscriberId + " and " + "status" + " = 'Active' and " + "isDeleted" + " = 0 and " + "('|' || " + "allocatedTo" + ") like '%|" + user.objectId + "|%'";

		Cursor cursor = database.query("Account", AccountTable.Columns, where, null, null, null, "name" + " COLLATE NOCASE");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SubscriberAccount account = SubscriberAccount.cursorToAccount(cursor);
			accounts.add(account);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return accounts;
	}
	
	/**
	 * Incomplete active instances of the user's subscriber. Only subscriberId is read from the
	 * user, so instances of other users of the subscriber are included.
	 */
	public List<ScheduledActivityInstance> getIncompleteScheduledActivityInstancesByUser(User user) {
		List<ScheduledActivityInstance> instances = new ArrayList<ScheduledActivityInstance>();

		String where = "";
		where = "subscriber_id" + " = " + user.subscriberId;
		where += " and " + "status" + " = 'Active'";
		where += " and complete = 0";

		Cursor cursor = database.query("ScheduledActivityInstance", ScheduledActivityInstanceTable.Columns, where, null, null, null, "name" + " COLLATE NOCASE");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ScheduledActivityInstance instance = ScheduledActivityInstance.cursorToScheduledActivityInstance(cursor);
			instances.add(instance);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return instances;
	}
	
	/**
	 * Completed active instances, with the same subscriber-only filter as the incomplete list.
	 */
	public List<ScheduledActivityInstance> completeScheduledActivityInstanceListByUser(User user) {
		List<ScheduledActivityInstance> instances = new ArrayList<ScheduledActivityInstance>();

		String where = "";
		where = "subscriber_id" + " = " + user.subscriberId;
		where += " and " + "status" + " = 'Active'";
		where += " and complete = 1";

		Cursor cursor = database.query("ScheduledActivityInstance", ScheduledActivityInstanceTable.Columns, where, null, null, null, "name" + " COLLATE NOCASE");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ScheduledActivityInstance instance = ScheduledActivityInstance.cursorToScheduledActivityInstance(cursor);
			instances.add(instance);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return instances;
	}
	
	/**
	 * Active forms of the user's subscriber sorted by name without regard to case; only
	 * subscriberId is read from the user.
	 */
	public List<SubscriberForm> getFormsByUser(User user) {
		List<SubscriberForm> forms = new ArrayList<SubscriberForm>();
		String where = "subscriber_id" + " = " + user.subscriberId;
		where += " and " + "status" + " = 'Active'";
		Cursor cursor = database.query("Form", FormTable.Columns, where, null, null, null, "name" + " COLLATE NOCASE");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SubscriberForm formItem = SubscriberForm.cursorToSubscriberForm(cursor);
			forms.add(formItem);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return forms;
	}

	/**
	 * Responses whose created_at sorts after the date of three days ago. date('now') is UTC and
	 * the comparison is textual, so created_at must be stored in a format that sorts like a date.
	 */
	public List<SubscriberFormResponse> getRecentFormResponsesByUser(User user) {
		List<SubscriberFormResponse> formResponses = new ArrayList<SubscriberFormResponse>();
		String where = "subscriber_id" + " = " + user.subscriberId;
		where += " and " + "created_at" + " > date('now','-3 days')";
		Cursor cursor = database.query("FormResponse", FormResponseTable.Columns, where, null, null, null, "created_at" + " desc");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SubscriberFormResponse formResponse = SubscriberFormResponse.cursorToSubscriberFormResponse(cursor);
			formResponses.add(formResponse);
			cursor.moveToNext();
		}
		cursor.close();
		return formResponses;
	}

// Query methods that read form responses, customers, contacts, products, taxes, icons and
// documents from the local database.
    // region Other
    // endregion

    // region Forms

    public List<SubscriberFormResponse> getFormResponsesBySubscriberUserForm(User user, SubscriberForm form) {
        // Responses one user made for one form, newest first. All three ids are formatted with %d
        // into the selection.
        List<SubscriberFormResponse> subscriberFormResponses = new ArrayList<SubscriberFormResponse>();

        String responseSelection = String.format("%s = %d and %s = %d and %s = %d",
                "subscriber_id", user.subscriberId,
                "created_by", user.objectId,
                "form_id", form.objectId);

        Cursor responseCursor = this.database.query(
                "FormResponse", FormResponseTable.Columns,
                responseSelection, null, null, null, "created_at desc");

        responseCursor.moveToFirst();

        while (!responseCursor.isAfterLast()) {
            SubscriberFormResponse subscriberFormResponse = SubscriberFormResponse.cursorToSubscriberFormResponse(responseCursor);
            subscriberFormResponses.add(subscriberFormResponse);
            responseCursor.moveToNext();
        }

        responseCursor.close();
        return subscriberFormResponses;
    }

    /**
     * Responses by the user for one scheduled activity instance, limited to the allowed form ids.
     * A null or empty id list returns an empty list without querying.
     */
    public List<SubscriberFormResponse> getFormResponsesByUserScheduledActivityInstanceForms(User user, ScheduledActivityInstance scheduledActivityInstance, String subscriberAllowedformIds) {
        List<SubscriberFormResponse> subscriberFormResponses = new ArrayList<SubscriberFormResponse>();

        if (subscriberAllowedformIds != null && !subscriberAllowedformIds.isEmpty()) {
            // The ids are '|'-terminated; each one is bound as a parameter of an SQL list
            String[] formIds = splitIdList(subscriberAllowedformIds);
            String subscriberAllowedformIdsReformatted = idPlaceholders(formIds.length);

            // The selection ends with "form_id in (?,?)" for two ids; the instance key is bound to
            // the first ? and the ids to the rest.
            String responseSelection = String.format("%s = %d and %s = %d and %s = ? and %s in %s",
                    "subscriber_id", user.subscriberId,
                    "created_by", user.objectId,
                    "scheduled_activity_instance_key",
                    "form_id", subscriberAllowedformIdsReformatted);

            // Arguments are ordered to follow the placeholders: the key first, then each form id,
            // e.g. ["key", "4", "9"] for "4|9|".
            String[] selectionArgs = new String[formIds.length + 1];
            selectionArgs[0] = String.valueOf(scheduledActivityInstance.instanceKey);
            System.arraycopy(formIds, 0, selectionArgs, 1, formIds.length);

            Cursor responseCursor = this.database.query(
                    "FormResponse", FormResponseTable.Columns,
                    responseSelection, selectionArgs, null, null, "created_at desc");

            responseCursor.moveToFirst();

            while (!responseCursor.isAfterLast()) {
                SubscriberFormResponse subscriberFormResponse = SubscriberFormResponse.cursorToSubscriberFormResponse(responseCursor);
                subscriberFormResponses.add(subscriberFormResponse);
                responseCursor.moveToNext();
            }

            responseCursor.close();
        }

        return subscriberFormResponses;
    }

    /**
     * Responses by the user for any of the allowed forms, newest first; the form ids are the only
     * bound arguments.
     */
    public List<SubscriberFormResponse> getFormResponsesByUserForms(User user, String subscriberAllowedformIds) {
        List<SubscriberFormResponse> subscriberFormResponses = new ArrayList<SubscriberFormResponse>();

        if (subscriberAllowedformIds != null && !subscriberAllowedformIds.isEmpty()) {
            // The ids are '|'-terminated; each one is bound as a parameter of an SQL list
            String[] formIds = splitIdList(subscriberAllowedformIds);
            String subscriberAllowedformIdsReformatted = idPlaceholders(formIds.length);

            String responseSelection = String.format("%s = %d and %s = %d and %s in %s",
                    "subscriber_id", user.subscriberId,
                    "created_by", user.objectId,
                    "form_id", subscriberAllowedformIdsReformatted);

            Cursor responseCursor = this.database.query(
                    "FormResponse", FormResponseTable.Columns,
                    responseSelection, formIds, null, null, "created_at desc");

            responseCursor.moveToFirst();

            while (!responseCursor.isAfterLast()) {
                SubscriberFormResponse subscriberFormResponse = SubscriberFormResponse.cursorToSubscriberFormResponse(responseCursor);
                subscriberFormResponses.add(subscriberFormResponse);
                responseCursor.moveToNext();
            }

            responseCursor.close();
        }

        return subscriberFormResponses;
    }

    /**
     * Splits a pipe-separated id list, trims each part and drops empty ones, so "4| 9||" gives
     * ["4", "9"] whether or not the input ends with a pipe.
     */
    private static String[] splitIdList(String ids) {
        List<String> values = new ArrayList<>();
        for (String id : ids.split("\\|")) {
            String trimmed = id.trim();
            if (!trimmed.isEmpty())
                values.add(trimmed);
        }
        return values.toArray(new String[0]);
    }

    /**
     * Builds a placeholder list such as "(?,?,?)" for three ids. A count of 0 gives "()", which
     * SQLite accepts as an empty list that matches nothing.
     */
    private static String idPlaceholders(int count) {
        StringBuilder builder = new StringBuilder("(");
        for (int i = 0; i < count; i++) {
            if (i > 0)
                builder.append(",");
            builder.append("?");
        }
        return builder.append(")").toString();
    }

    // endregion

    // region Customers

    public SubscriberAccount getCustomerByPrimaryKey(long primaryKey) {
        // Returns a new, empty SubscriberAccount when no row has this _id, never null.
        SubscriberAccount subscriberAccount = new SubscriberAccount();

        Cursor cursor = this.database.query(
                "Account", AccountTable.Columns,
                "_id = " + primaryKey, null, null, null, null);

        if (cursor.moveToFirst()) {
            subscriberAccount = SubscriberAccount.cursorToAccount(cursor);
        }

        cursor.close();
        return subscriberAccount;
    }

    // endregion

    // region CustomerCheckIn

    public CustomerCheckIn getCustomerCheckInByPrimaryKey(long primaryKey) {
        // Empty CustomerCheckIn when the primary key is unknown.
        CustomerCheckIn customerCheckIn = new CustomerCheckIn();

        Cursor cursor = this.database.query(
                "CustomerCheckIn", CustomerCheckInTable.Columns,
                "_id = " + primaryKey, null, null, null, null);

        if (cursor.moveToFirst()) {
            customerCheckIn = CustomerCheckIn.cursorToCustomerCheckIn(cursor);
        }

        cursor.close();
        return customerCheckIn;
    }

    /**
     * Looks a check-in up by unique_id, the same key insertOrUpdateCustomerCheckIn uses, and
     * returns an empty model when none matches.
     */
    public CustomerCheckIn getCustomerCheckInByUniqueId(String uniqueId) {
        CustomerCheckIn customerCheckIn = new CustomerCheckIn();

        Cursor cursor = this.database.query(
                "CustomerCheckIn", CustomerCheckInTable.Columns,
                "unique_id = ?", new String[]{String.valueOf(uniqueId)}, null, null, null);

        if (cursor.moveToFirst()) {
            customerCheckIn = CustomerCheckIn.cursorToCustomerCheckIn(cursor);
        }

        cursor.close();
        return customerCheckIn;
    }

    // endregion

    // region FormResponses

    public SubscriberFormResponse getFormResponseByPrimaryKey(long primaryKey) {
        // Empty response model when no row has this _id.
        SubscriberFormResponse subscriberFormResponse = new SubscriberFormResponse();

        Cursor cursor = this.database.query(
                "FormResponse", FormResponseTable.Columns,
                "_id = " + primaryKey, null, null, null, null);

        if (cursor.moveToFirst()) {
            subscriberFormResponse = SubscriberFormResponse.cursorToSubscriberFormResponse(cursor);
        }

        cursor.close();
        return subscriberFormResponse;
    }

    /**
     * Returns an empty model when nothing matches, whereas getFormResponseByUniqueSessionId
     * returns null for the same miss.
     */
    public SubscriberFormResponse getFormResponseByUniqueId(String uniqueId) {
        SubscriberFormResponse subscriberFormResponse = new SubscriberFormResponse();

        Cursor cursor = this.database.query(
                "FormResponse", FormResponseTable.Columns,
                "unique_id = ?", new String[]{String.valueOf(uniqueId)}, null, null, null);

        if (cursor.moveToFirst()) {
            subscriberFormResponse = SubscriberFormResponse.cursorToSubscriberFormResponse(cursor);
        }

        cursor.close();
        return subscriberFormResponse;
    }

    /**
     * Same unique_id lookup as getFormResponseByUniqueId, but null marks "not found", so callers
     * can test for absence directly.
     */
    public SubscriberFormResponse getFormResponseByUniqueSessionId(String uniqueSessionId) {
        SubscriberFormResponse subscriberFormResponse = null;

        Cursor cursor = this.database.query(
                "FormResponse", FormResponseTable.Columns,
                "unique_id = ?", new String[]{String.valueOf(uniqueSessionId)}, null, null, null);

        if (cursor.moveToFirst()) {
            subscriberFormResponse = SubscriberFormResponse.cursorToSubscriberFormResponse(cursor);
        }

        cursor.close();
        return subscriberFormResponse;
    }

    // endregion

    // region FormQuestionResponse

    public SubscriberFormQuestionResponse getFormQuestionResponse(long primaryKey) {
        // Empty question-response model when the _id is unknown.
        SubscriberFormQuestionResponse subscriberFormQuestionResponse = new SubscriberFormQuestionResponse();

        Cursor cursor = this.database.query(
                "FormQuestionResponse", FormQuestionResponseTable.Columns,
                "_id = " + primaryKey, null, null, null, null);

        if (cursor.moveToFirst()) {
            subscriberFormQuestionResponse = SubscriberFormQuestionResponse.cursorToSubscriberFormQuestionResponse(cursor);
        }

        cursor.close();

        return subscriberFormQuestionResponse;
    }

    // endregion

    // region DeviceEvent

    public DeviceEvent getDeviceEvent(long primaryKey) {
        // Empty DeviceEvent when the _id is unknown.
        DeviceEvent deviceEvent = new DeviceEvent();

        Cursor cursor = this.database.query(
                "DeviceEvent", DeviceEventTable.Columns,
                "_id = " + primaryKey, null, null, null, null);

        if (cursor.moveToFirst()) {
            deviceEvent = DeviceEvent.cursorToDeviceEvent(cursor);
        }

        cursor.close();
        return deviceEvent;
    }

    // endregion

    // region Menu

    public List<Menu> getAllMenuItems() {
        // Every menu row, with no subscriber or status filter, sorted by name without regard to
        // case.
        List<Menu> menuItems = new ArrayList<Menu>();

        Cursor cursor = this.database.query(
                "Menu", MenuTable.Columns,
                null, null, null, null, "name COLLATE NOCASE");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Menu menuItem = Menu.cursorToMenu(cursor);
            menuItems.add(menuItem);
            cursor.moveToNext();
        }

        cursor.close();
        return menuItems;
    }

    // endregion

    // region Contact

    public List<Contact> getContactsByAccountUniqueId(String accountUniqueId) {
        // Active contacts of the account with this unique id. Soft-deleted contacts are not
        // excluded, because isDeleted is not tested here.
        List<Contact> contacts = new ArrayList<Contact>();

        Cursor cursor = this.database.query(
                "Contact", ContactTable.Columns,
                "status = 'Active' and account_uniqueId = ?", new String[]{String.valueOf(accountUniqueId)}, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Contact contact = Contact.cursorToContact(cursor);
            contacts.add(contact);
            cursor.moveToNext();
        }

        cursor.close();
        return contacts;
    }

    // endregion

    // region ProductAccountGroup

    public List<ProductAccountGroup> getAccountGroupsByProductObjectId(long productObjectId){
        // Active pricing rows of a product across all account groups, sorted by product_id.
        List<ProductAccountGroup> productAccountGroups = new ArrayList<ProductAccountGroup>();

        Cursor cursor = this.database.query(
                "ProductAccountGroup", ProductAccountGroupTable.Columns,
                "product_id = " + productObjectId + " and status = 'Active'", null, null, null, "product_id");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ProductAccountGroup productAccountGroup = ProductAccountGroup.cursorToProductAccountGroup(cursor);
            productAccountGroups.add(productAccountGroup);
            cursor.moveToNext();
        }

        cursor.close();
        return productAccountGroups;
    }

    // endregion

    // region AccountCustomField

    public List<SubscriberAccountCustomField> getCustomFieldsByAccountObjectId(long accountObjectId){
        // Custom fields of an account that have a value. "value != ''" also drops NULL values,
        // because a comparison with NULL is never true.
        List<SubscriberAccountCustomField> accountCustomFields = new ArrayList<SubscriberAccountCustomField>();

        Cursor cursor = this.database.query(
                "AccountCustomField", AccountCustomFieldTable.Columns,
                "value != '' and account_id = " + accountObjectId, null, null, null, "name COLLATE NOCASE");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SubscriberAccountCustomField accountCustomField = SubscriberAccountCustomField.cursorToAccountCustomField(cursor);
            accountCustomFields.add(accountCustomField);
            cursor.moveToNext();
        }

        cursor.close();
        return accountCustomFields;
    }

    // endregion

    // region ProductCustomField

    public List<ProductCustomField> getCustomFieldsByProductObjectId(long productObjectId){
        // Product custom fields with a value, sorted by name without regard to case.
        List<ProductCustomField> productCustomFields = new ArrayList<ProductCustomField>();

        Cursor cursor = this.database.query(
                "ProductCustomField", ProductCustomFieldTable.Columns,
                "value != '' and product_id = " + productObjectId, null, null, null, "name COLLATE NOCASE");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ProductCustomField productCustomField = ProductCustomField.cursorToProductCustomField(cursor);
            productCustomFields.add(productCustomField);
            cursor.moveToNext();
        }

        cursor.close();
        return productCustomFields;
    }

    /**
     * All product custom fields of the subscriber that have a value, across every product.
     */
    public List<ProductCustomField> getProductCustomFieldsBySubscriberObjectId(long subscriberObjectId){
        List<ProductCustomField> productCustomFields = new ArrayList<ProductCustomField>();

        Cursor cursor = this.database.query(
                "ProductCustomField", ProductCustomFieldTable.Columns,
                "value != '' and subscriber_id = " + subscriberObjectId, null, null, null, "name COLLATE NOCASE");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ProductCustomField productCustomField = ProductCustomField.cursorToProductCustomField(cursor);
            productCustomFields.add(productCustomField);
            cursor.moveToNext();
        }

        cursor.close();
        return productCustomFields;
    }

    /**
     * All account custom fields of the subscriber that have a value.
     */
    public List<SubscriberAccountCustomField> getCustomerCustomFieldsBySubscriberObjectId(long subscriberObjectId){
        List<SubscriberAccountCustomField> customerCustomFields = new ArrayList<SubscriberAccountCustomField>();

        Cursor cursor = this.database.query(
                "AccountCustomField", AccountCustomFieldTable.Columns,
                "value != '' and subscriber_id = " + subscriberObjectId, null, null, null, "name COLLATE NOCASE");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SubscriberAccountCustomField customerCustomField = SubscriberAccountCustomField.cursorToAccountCustomField(cursor);
            customerCustomFields.add(customerCustomField);
            cursor.moveToNext();
        }

        cursor.close();
        return customerCustomFields;
    }

    // endregion

    // region Contact

    public List<Contact> contactListByUser(User user) {
        // Active, not soft-deleted contacts the user may see, sorted by name without regard to
        // case. Access type 1 sees the whole subscriber; others see contacts whose account is
        // allocated to them.
        List<Contact> contacts = new ArrayList<>();
        String sql;
        // Users with access type 1 see all contacts; others only those of accounts allocated to them
        if (user.accessType == 1) {
            sql = String.format("select * from %s where subscriber_id = %d and status = 'Active' and isDeleted = 0 ORDER BY name COLLATE NOCASE", "Contact", user.subscriberId);
        } else {
            // In the format string %% yields a literal percent sign. With objectId 12 the pattern
            // becomes '%|12|%' against allocatedTo with a leading pipe, so only the whole id 12 matches.
            sql = String.format("select * from %s where subscriber_id = %d and status = 'Active' and isDeleted = 0 and accountId in (select %s from %s where subscriber_id = %d and status = 'Active' and isDeleted = 0 and ('|' || %s) like '%%|%d|%%') ORDER BY name COLLATE NOCASE", "Contact", user.subscriberId, "object_id", "Account", user.subscriberId, "allocatedTo",  user.objectId);
        }

        Cursor cursor = this.database.rawQuery(sql, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Contact contact = Contact.cursorToContact(cursor);

            contacts.add(contact);
            cursor.moveToNext();
        }

        cursor.close();
        return contacts;
    }

    // endregion

    // region DeletedEntity

    public void deleteEntity(DeletedEntity deletedEntity) {
        // Removes the entity named by a deletion notice. Only AccountAttribute, ProductAttribute
        // and ProductAssociation are handled; any other type changes nothing.
        String sql;

        if(deletedEntity.entityType.equals("AccountAttribute")) {
            sql = String.format("delete from AccountCustomField where object_id = %d",
                    deletedEntity.entityId);

            // The delete is sent through rawQuery, and moving through the returned cursor makes
            // SQLite execute it before the cursor is closed.
            Cursor deleteCursor = this.database.rawQuery(sql, null);
            try {
                deleteCursor.moveToFirst();
                while (!deleteCursor.isAfterLast()) {
                    deleteCursor.moveToNext();
                }
            } finally {
                deleteCursor.close();
            }
        }
        else if(deletedEntity.entityType.equals("ProductAttribute")) {
            sql = String.format("delete from ProductCustomField where object_id = %d",
                    deletedEntity.entityId);

            Cursor deleteCursor = this.database.rawQuery(sql, null);
            try {
                deleteCursor.moveToFirst();
                while (!deleteCursor.isAfterLast()) {
                    deleteCursor.moveToNext();
                }
            } finally {
                deleteCursor.close();
            }
        }
        else if(deletedEntity.entityType.equals("ProductAssociation")) {
            sql = String.format("delete from ProductAssociation where object_id = %d",
                    deletedEntity.entityId);

            Cursor deleteCursor = this.database.rawQuery(sql, null);
            try {
                deleteCursor.moveToFirst();
                while (!deleteCursor.isAfterLast()) {
                    deleteCursor.moveToNext();
                }
            } finally {
                deleteCursor.close();
            }
        }
    }

    // endregion

    // region Contact

    public Contact getContactByPrimaryKey(long primaryKey) {
        // Empty Contact when the _id is unknown.
        Contact contact = new Contact();

        Cursor cursor = this.database.query(
                "Contact", ContactTable.Columns,
                "_id = " + primaryKey, null, null, null, null);

        if (cursor.moveToFirst()) {
            contact = Contact.cursorToContact(cursor);
        }

        cursor.close();
        return contact;
    }

    // endregion

    // region TaxType

    public List<TaxType> getProductTaxesByProduct(Product product) {
        // Finds active taxes whose object_id or tax_type_id appears in the product's tax id list.
        // For "2|5|" the SQL gets "(?,?)" twice and the arguments ["2","5","2","5"].
        String sql;
        List<TaxType> productTaxes = new ArrayList<>();
        // Matched on both object id and tax type id

        String[] ids = splitIdList(product.taxIds);
        String let = idPlaceholders(ids.length);
        String[] args = new String[ids.length * 2];
        System.arraycopy(ids, 0, args, 0, ids.length);
        // The ids are copied twice because each list of placeholders needs its own set of
        // arguments.
        System.arraycopy(ids, 0, args, ids.length, ids.length);

        sql = "SELECT * FROM TaxType where (object_id in " + let + " or tax_type_id in " + let + ") and status = 'Active'";

        Cursor cursor = this.database.rawQuery(sql, args);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            TaxType taxType = TaxType.cursorToTaxType(cursor);
            productTaxes.add(taxType);
            cursor.moveToNext();
        }
        cursor.close();
        return productTaxes;
    }

    /**
     * Same double match for the account's applicable tax ids. An empty list gives "()" and
     * therefore no taxes.
     */
    public List<TaxType> getAccountTaxesByAccount(SubscriberAccount subscriberAccount) {
        String sql;
        List<TaxType> accountTaxes = new ArrayList<>();

        // Matched on both object id and tax type id
        String[] ids = splitIdList(subscriberAccount.applicableTaxIds);
        String let = idPlaceholders(ids.length);
        String[] args = new String[ids.length * 2];
        System.arraycopy(ids, 0, args, 0, ids.length);
        System.arraycopy(ids, 0, args, ids.length, ids.length);

        sql = "SELECT * FROM TaxType where (object_id in           " + let + " or tax_type_id in " + let + ") and status = 'Active'";

        Cursor cursor = this.database.rawQuery(sql, args);
        try {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                TaxType taxType = TaxType.cursorToTaxType(cursor);
                accountTaxes.add(taxType);
                cursor.moveToNext();
            }

            cursor.close();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return accountTaxes;
    }

    //endregion

    //region Icon

    public List<Icon> getProductIconsByProduct(Product product) {
        // Active icons whose object_id is in the product's pipe-separated icon list, with one
        // bound argument per id.
        String sql;
        List<Icon> productIcons = new ArrayList<>();

        String[] ids = splitIdList(product.IconIds);
        String let = idPlaceholders(ids.length);

        sql = "SELECT * FROM Icon where object_id             in " + let + " and status = 'Active'";
        Cursor cursor = this.database.rawQuery(sql, ids);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Icon icon = Icon.cursorToIcon(cursor);
            productIcons.add(icon);
            cursor.moveToNext();
        }
        cursor.close();
        return productIcons;
    }
    // endregion

    //region Document

    public List<Document> recentOrdersOnlyListBySubscriberAndUser(User user) {
        // Ten most recent active sales orders that are not canceled. Access type 1 sees every
        // user's orders in the subscriber; others see only orders they created.
        List<Document> documents = new ArrayList<>();
        String sql = String.format("%s = %d and %s = %d and %s = 'SalesOrder' and %s = 'Active' and %s <> 'Canceled'", "subscriber_id", user.subscriberId, "createdById", user.objectId, "type", "status", "documentStatus");
        if (user.accessType == 1) {
            sql = String.format("%s = %d and %s = 'SalesOrder' and %s = 'Active' and %s <> 'Canceled'", "subscriber_id", user.subscriberId, "type", "status", "documentStatus");
        }

        Cursor cursor = this.database.query("Document", DocumentTable.Columns, sql, null, null, null, "created_at desc", "10");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Document document = Document.cursorToDocument(cursor);

            documents.add(document);
            cursor.moveToNext();
        }
        cursor.close();

        return documents;
    }

    /**
     * Same filter as the recent orders, with no limit and no order.
     */
    public List<Document> ordersOnlyListBySubscriberAndUser(User user) {
        List<Document> documents = new ArrayList<>();
        String sql = String.format("%s = %d and %s = %d and %s = 'SalesOrder' and %s = 'Active' and %s <> 'Canceled'", "subscriber_id", user.subscriberId, "createdById", user.objectId, "type", "status", "documentStatus");
        if (user.accessType == 1) {
            sql = String.format("%s = %d and %s = 'SalesOrder' and %s = 'Active' and %s <> 'Canceled'", "subscriber_id", user.subscriberId, "type", "status", "documentStatus");
        }

        Cursor cursor = this.database.query("Document", DocumentTable.Columns, sql, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Document document = Document.cursorToDocument(cursor);

            documents.add(document);
            cursor.moveToNext();
        }
        cursor.close();

        return documents;
    }

    /**
     * Ten most recent orders the user created for their own customer, matched through accountId
     * equal to the user's customerId.
     */
    public List<Document> recentOrdersOnlyListBySubscriberAndCustomerUser(User user) {
        List<Document> documents = new ArrayList<>();
        String sql = String.format("%s = %d and %s = %d and %s = 'SalesOrder' and %s = 'Active' and %s <> 'Canceled' and %s = %d", "subscriber_id", user.subscriberId, "createdById", user.objectId, "type", "status", "documentStatus", "accountId", user.customerId);

        Cursor cursor = this.database.query("Document", DocumentTable.Columns, sql, null, null, null, "created_at desc", "10");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Document document = Document.cursorToDocument(cursor);

            documents.add(document);
            cursor.moveToNext();
        }
        cursor.close();

        return documents;
    }

    /**
     * All such orders for the user's customer, unordered.
     */
    public List<Document> ordersOnlyListBySubscriberAndCustomerUser(User user) {
        List<Document> documents = new ArrayList<>();
        String sql = String.format("%s = %d and %s = %d and %s = 'SalesOrder' and %s = 'Active' and %s <> 'Canceled' and %s = %d", "subscriber_id", user.subscriberId, "createdById", user.objectId, "type", "status", "documentStatus", "accountId", user.customerId);

        Cursor cursor = this.database.query("Document", DocumentTable.Columns, sql, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Document document = Document.cursorToDocument(cursor);

            documents.add(document);
            cursor.moveToNext();
        }
        cursor.close();

        return documents;
    }

    /**
     * Active, not canceled quotes; access type 1 sees all quotes of the subscriber.
     */
    public List<Document> quotesOnlyListBySubscriberAndUser(User user) {
        List<Document> documents = new ArrayList<>();
        String sql = String.format("%s = %d and %s = %d and %s = 'Quote' and %s = 'Active' and %s <> 'Canceled'", "subscriber_id", user.subscriberId, "createdById", user.objectId, "type", "status", "documentStatus");
        if (user.accessType == 1) {
            sql = String.format("%s = %d and %s = 'Quote' and %s = 'Active' and %s <> 'Canceled'", "subscriber_id", user.subscriberId, "type", "status", "documentStatus");
        }

        Cursor cursor = this.database.query("Document", DocumentTable.Columns, sql, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Document document = Document.cursorToDocument(cursor);

            documents.add(document);
            cursor.moveToNext();
        }
        cursor.close();

        return documents;
    }

    /**
     * The ten newest quotes under the same visibility rule.
     */
    public List<Document> recentQuotesOnlyListBySubscriberAndUser(User user) {
        List<Document> documents = new ArrayList<>();
        String sql = String.format("%s = %d and %s = %d and %s = 'Quote' and %s = 'Active' and %s <> 'Canceled'", "subscriber_id", user.subscriberId, "createdById", user.objectId, "type", "status", "documentStatus");
        if (user.accessType == 1) {
            sql = String.format("%s = %d and %s = 'Quote' and %s = 'Active' and %s <> 'Canceled'", "subscriber_id", user.subscriberId, "type", "status", "documentStatus");
        }

        Cursor cursor = this.database.query("Document", DocumentTable.Columns, sql, null, null, null, "created_at desc", "10");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Document document = Document.cursorToDocument(cursor);

            documents.add(document);
            cursor.moveToNext();
        }
        cursor.close();

        return documents;
    }

    // endregion

/**
 * Reads and writes the app's local SQLite tables and maps rows into model objects. Each method
 * opens its own cursor and closes it before returning.
 */
	// Gets the ten most recent active quotes created by the user for the user's customer.
	public List<Document> recentQuotesOnlyListBySubscriberAndCustomerUser(User user){

		// Filters on the user's subscriber, creator and customer at once, so only the user's own
		// quotes for that customer qualify.
		List<Document> documents=new ArrayList<>();

		String whereClause = String.format("%s = %d and %s = %d and %s = 'Quote' " +
						"and %s = 'Active' and %s <> 'Canceled' and %s = %d",

				"subscriber_id", user.subscriberId, "createdById", user.objectId, "type",
				"status", "documentStatus", "accountId", user.customerId);
		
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
	
	/**
	 * Empty model when no question response has this _id.
	 */
	public SubscriberFormQuestionResponse getSubscriberFormQuestionResponseById(long id) {
		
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
	 * Returns an empty Document when the _id is unknown or the document is not Active.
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
	
	/**
	 * Looks up an active document by uniqueId, which is bound, and returns an empty Document when
	 * nothing matches.
	 */
	public Document getDocumentByUniqueId(String uniqueId) {
		
		Document document =new Document();
				
		Cursor cursor=database.query("Document", DocumentTable.Columns, "status = 'Active'" +
				" and uniqueId = ?", new String[] {String.valueOf(uniqueId)}, null, null, null);
				
		
		if (cursor.moveToFirst()) {
			document = Document.cursorToDocument(cursor);
		}
		
		cursor.close();
		
		return document;
		
		
	}
	
	/**
	 * Lines whose document_id equals the given int key; the table stores one document_id column,
	 * whatever value the caller passes.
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
	
    /**
     * Same lookup with a long key. The returned lines have no fixed order, because no sort is
     * given.
     */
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
	 * True when at least one active child category exists; moveToFirst reports whether the cursor
	 * has a row.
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
	 * True when an active top-level product lists the category as its main one or in
	 * secondaryCategory. For category 5, the values "5", "3|5" and "5|8" match.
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
		
		// Order-insensitive check: {"a","b"} and {"b","a"} compare equal, while arrays of
		// different length never do.
		if (columns1.length != columns2.length) {
			
			return false;
		}
		
		for (String column : columns1 ) {
			
			if (!Arrays.asList(columns2).contains(column)) {
				
				return false;
			}
		}
		
		return true;
		
	}

	/**
	 * Active categories whose name contains searchString. The term is bound with % on both sides,
	 * and a % or _ typed by the user also acts as a wildcard.
	 */
	public List<ProductCategory> searchCategoriesForSubscriber(String searchString, long subscriberId) {

		List<ProductCategory> productCategories = new ArrayList<>();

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

	/**
	 * Active products of any type whose name contains the term, with the same bound LIKE.
	 */
	public List<Product> searchProductsForSubscriber(String searchString, long subscriberId) {

		List<Product> products = new ArrayList<>();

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
	
	/**
	 * Counts the accounts the user may see, using the same access-type rule as
	 * getCustomersAccessibleToUser.
	 */
	public long getNumberOfAccountsByUser(User user){

        // %% is a literal percent in String.format. For user 12 the pattern becomes like '%|12|%'
        // against allocatedTo with a leading pipe, matching accounts allocated to user 12.
        String allAccountsQuery = String.format("select count(*) from %s where subscriber_id = %d and status = 'Active' and isDeleted = 0 and ('|' || %s) like '%%|%d|%%'",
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

        cursor.moveToFirst();

        long numberOfAccountsForUser = cursor.getLong(0);

        cursor.close();

        return numberOfAccountsForUser;
	}

	/**
	 * Counts active forms of the user's subscriber; nothing but subscriberId is read from the
	 * user.
	 */
	public long getNumberOfFormsByUser(User user){

        String queryToExecute = String.format("select count(*) from %s where subscriber_id = %d and status = 'Active'",
                "Form", user.subscriberId);

        Cursor cursor = database.rawQuery(queryToExecute, null);

        cursor.moveToFirst();

        long numberOfFormsForUser = cursor.getLong(0);

        cursor.close();

        return numberOfFormsForUser;
	}

	/**
	 * Counts the contacts the user may see, matching contactListByUser.
	 */
	public long getNumberOfContactsByUser(User user){

        // For users whose access type is not 1, only contacts belong in the count. Each such
        // contact's account must be active, not deleted and allocated to the user with the same
        // '%|id|%' pattern as the account count.
        String allContactsQuery = String.format("select count(*) from %s where subscriber_id = %d and status = 'Active' and isDeleted = 0 and accountId in (select %s from %s where subscriber_id = %d and status = 'Active' and isDeleted = 0 and ('|' || %s) like '%%|%d|%%')",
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

	/**
	 * Active brochures of the subscriber, in no fixed order.
	 */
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

    /**
     * Deletes one queue entry by its local _id, even though the parameter is named objectId.
     */
    public void deleteFromDownloadQueueTable(long objectId) {

        database.delete("DownloadQueue", "_id = " + objectId, null);
    }

    /**
     * Empties the download queue in one statement, with no filter.
     */
    public void deleteAllFromDownloadQueueTable() {

        database.execSQL("delete from DownloadQueue");
    }

    /**
     * Adds a download unless the row with this object_id already has the same url. For object 7
     * queued with "a.png", a second call with "a.png" is skipped, while "b.png" adds another row.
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

                // Only the first row for the object id is compared, so an older url on a later row
                // is not considered.
                urlExists = url.equals(cursor.getString(0));

                cursor.close();
            }

            if (!urlExists) {

                database.insert("DownloadQueue", null,
                        values);
            }
        } catch (SQLiteConstraintException ec) {

            ec.printStackTrace();
        }
    }

    /**
     * Pages of a brochure in page_number order, with no status filter.
     */
    public List<BrochurePage> getBrochurePagesByBrochureId(long brochureId) {

        List<BrochurePage> brochurePages = new ArrayList<>();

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

    /**
     * All hot spots of a page, in no fixed order.
     */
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
     * Returns the newest modified_at of a table plus one second, in
     * AppConfiguration.PreferredRecordDateFormat, e.g. a time of 10:15:59 becomes 10:16:00.
     * Returns null when the table has no rows or the stored value cannot be parsed.
     */
    public String getOldestLastModifiedForEntity(long subscriberId, String tableName) {

		String lastModified = null;

		// tableName is formatted into the SQL, so only real table names may be passed.
		String sql = String.format("select max(modified_at) from %s where subscriber_id = %d",
				tableName, subscriberId);
		// The Subscriber table has no subscriber_id of its own, so its row is matched by
		// object_id.
		if (tableName.equals("Subscriber")) {
			
			sql = String.format("select max(modified_at) from %s where object_id = %d",
					tableName, subscriberId);
		}
		
		// Menu rows are read across every subscriber, because the query has no where clause.
		if (tableName.equals("Menu")) {
			
			sql = String.format("select max(modified_at) from %s"
					, tableName);
		}

		// For documents only server rows (device_created 0) that are not canceled count, so local
		// drafts cannot move the point forward.
		if (tableName.equals("Document")) {

			sql = String.format("select max(modified_at) from %s where subscriber_id = %d and %s = %d" +
                            " and %s != '%s'",
					tableName, subscriberId, "device_created", 0,
					"documentStatus", "Canceled");
		}

		Cursor cursor = null;

		try {

			cursor = database.rawQuery(sql, null);
			cursor.moveToFirst();

			// max() on an empty table returns a single NULL row, so getString yields null and the
			// date step is skipped.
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
				c.add(Calendar.SECOND, 1);

				// Returns the latest modification time plus one second
				lastModified = dateFormat.format(c.getTime());
			}

		} catch (Exception e) {
			Log.e("DateFormatter", "Error converting date to standard format");
			lastModified = null;
		}

		return lastModified;
	}

	/**
	 * Records a device event and returns its new local row id, or 0 when a constraint error is
	 * caught. Other SQL errors reach the caller.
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
	 * Builds an in-memory category that stands for the featured products, with -1 as both ids;
	 * nothing is read from or written to the database.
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
	 * In-memory category for featured packs, using -2 so it differs from the featured-products
	 * entry.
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

    /**
     * Empty ProductCategory when no row has this object id; the status is not checked.
     */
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

    /**
     * Returns the account with this server object id whatever its status or deletion flag, or an
     * empty account.
     */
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

	/**
	 * Returns the account with this unique id, bound as a parameter, or an empty account.
	 */
	public SubscriberAccount getSubscriberAccountByUniqueId(String uniqueId) {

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
	 * Empty ScheduledActivity when the object id is unknown. createScheduledActivityInstanceByKey
	 * reads fields from the result either way.
	 */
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

	/**
	 * Any form with this object id, active or not, or an empty form.
	 */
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

	/**
	 * Question by object id regardless of status, or an empty model.
	 */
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

	/**
	 * Option by object id regardless of status, or an empty model.
	 */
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

	/**
	 * Response header by server object id, or an empty model.
	 */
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
	 * Never returns null: a missing customer yields an empty account, which the pricing filters
	 * then treat according to its groups and override fields.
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
     * Loads the groups named in a pipe-separated list such as "1|2|3|", which becomes "object_id
     * in (?,?,?)" with the ids bound. A null or empty list returns an empty list without querying.
     */
    public List<SubscriberAccountGroup> getSubscriberAccountGroupsByObjectIds(String objectIds) {

	    List<SubscriberAccountGroup> accountGroups = new ArrayList<>();

	    if (objectIds == null || objectIds.isEmpty()) {

	        return accountGroups;
        }

        // Turns "1|2|3|" into the arguments for "(?,?,?)"
        String[] objectIdArgs = splitObjectIds(objectIds);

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

    /**
     * Taxes named in a pipe-separated id list, sorted by name; only object_id is matched here, not
     * tax_type_id.
     */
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

	/**
	 * Accounts named in a pipe-separated id list, whatever their status.
	 */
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

    /**
     * The id is bound as a string; an empty group is returned when none matches.
     */
    public SubscriberAccountGroup getSubscriberAccountGroupByObjectId(String objectId) {

        SubscriberAccountGroup subscriberAccountGroup = new SubscriberAccountGroup();

        Cursor cursor = database.query("AccountGroup", AccountGroupTable.Columns,
                "object_id = ?", new String[] {String.valueOf(objectId)}, null, null, null);

        cursor.moveToFirst();

        if(cursor.moveToFirst()) {

            subscriberAccountGroup = SubscriberAccountGroup.cursorToAccountGroup(cursor);
        }

        cursor.close();

        return subscriberAccountGroup;
    }

    /**
     * Users named in a pipe-separated id list, whatever their status.
     */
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

    /**
     * Contact by server object id, or an empty Contact.
     */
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

    /**
     * Contact by unique id, bound as a parameter, or an empty Contact.
     */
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
     * Drops the last character before splitting, so the input must end with "|": "1|2|" gives
     * ["1","2"], but "1|2" gives ["1",""]. The -1 limit keeps empty parts, so "1||2|" gives
     * ["1","","2"], and the empty string matches no id.
     */
    private static String[] splitObjectIds(String objectIds) {

        return objectIds.substring(0, objectIds.length() - 1).split("\\|", -1);
    }

    /**
     * Same shape as idPlaceholders, e.g. 2 gives "(?,?)"; the two helpers differ only in how the
     * commas are added.
     */
    private static String inPlaceholders(int count) {

        StringBuilder builder = new StringBuilder("(");

        for (int i = 0; i < count; i++) {

            builder.append(i == 0 ? "?" : ",?");
        }

        return builder.append(")").toString();
    }

    /**
     * Brochure by object id, or an empty Brochure.
     */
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


/**
 * Local SQLite access for the app's tables. Most lookups key on the server object_id, while
 * deletes of carts and drafts use the local _id.
 */
    //Cached date/time when the ProductTimedSetting was last updated



    public SubscriberFormResponse createFormResponse(SubscriberFormResponse formResponse){
        // Inserts a response header and sets the model's id; when the insert breaks a constraint,
        // the row with the same object_id is updated instead.
        long insertId = 0;
        ContentValues values = new ContentValues();
        values.put("object_id", formResponse.objectId);
        values.put("form_id", formResponse.formId);
        values.put("unique_id", formResponse.uniqueId);
        values.put("account_id", formResponse.accountId);
        values.put("contact_id", formResponse.contactId);
        values.put("subscriber_id", formResponse.subscriberId);
        values.put("created_by", formResponse.createdBy);
        values.put("modified_at", formResponse.modifiedAt);
        values.put("created_at", formResponse.createdAt);
        values.put("location", formResponse.location);
        values.put("scheduled_activity_instance_key", formResponse.scheduledActivityInstanceKey);

        try {
            insertId = database.insertOrThrow("FormResponse", null,values);
        }
        catch (SQLiteConstraintException ex) {
            Cursor cursor = database.query("FormResponse",
                    new String[] { PRIMARY_KEY_ID }, "object_id = " + formResponse.objectId, null, null, null, null);
            if(cursor.moveToFirst())
            {
                long existingId = cursor.getLong(0);
                cursor.close();
                database.update("FormResponse", values , "object_id = " + formResponse.objectId, null);
                insertId = existingId;
            }
        }

        // On the insert path this is the new row id. On the update path it is the id of the
        // updated row, and it stays 0 when no row matched.
        formResponse.id = insertId;
        return formResponse;
    }

    /**
     * Deletes the question responses through a subquery on the header's unique_id first. The
     * header must still exist for that subquery to find its _id, so it is deleted second.
     */
    public void deleteFormResponse(String uniqueId){
        //delete the question responses of the response header, then the header
        database.delete("FormQuestionResponse", "form_response_id_local IN (SELECT _id FROM FormResponse WHERE unique_id = ?)", new String[]{String.valueOf(uniqueId)});

        String whereClause = "unique_id = ?";
        database.delete("FormResponse", whereClause, new String[]{String.valueOf(uniqueId)});

    }

    /**
     * Insert or update a ProductTimedSetting record by object ID.
     */
    public void insertOrUpdateProductTimedSetting(long objectId, long productId, long subscriberId, String settingName, String createdAtDate, String modifiedAtDate, String value) {
        // capture local time that update was requested
        productTimedSettingLastUpdate = new Date();

        // Insert-first upsert of a timed setting keyed by objectId. The timestamp above is set
        // even if the write later fails.
        ContentValues values = new ContentValues();
        values.put("object_id", objectId);
        values.put("product_id", productId);
        values.put("subscriber_id", subscriberId);
        values.put("name", settingName);
        values.put("created_at", createdAtDate);
        values.put("modified_at", modifiedAtDate);
        values.put("value", value);

        Cursor cursor = null;
        try {
            database.insertOrThrow("ProductTimedSetting", null, values);
        }
        catch (SQLiteConstraintException ex) {
            cursor = database.query("ProductTimedSetting",
                    ProductTimedSettingTable.Columns, "object_id = " + objectId, null, null, null, null);
            if (cursor.moveToFirst()) {
                cursor.close();
                database.update("ProductTimedSetting", values, "object_id = " + objectId, null);
            }
        }
        finally {
            // Ensure that the cursor, if it exists, is closed so as to not to leak resources!
            if (cursor != null && (!cursor.isClosed())) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the first setting row found for the product, or an empty model; with several rows
     * the choice is up to SQLite.
     */
    public ProductTimedSetting getProductTimedSettingByProductObjectId(long productObjectId) {
        ProductTimedSetting productTimedSetting = new ProductTimedSetting();
        Cursor cursor = database.query("ProductTimedSetting",
                ProductTimedSettingTable.Columns, "product_id = " + productObjectId, null, null, null, null);
        if (cursor.moveToFirst()) {
            productTimedSetting = ProductTimedSetting.cursorToProductTimedSetting(cursor);
        }
        cursor.close();
        return productTimedSetting;
    }

    /**
     * Deletion notice by object id, or an empty model.
     */
    public DeletedEntity getDeletedEntityByObjectId(long objectId) {
        DeletedEntity deletedEntity = new DeletedEntity();
        Cursor cursor = database.query("DeletedEntity",
                DeletedEntityTable.Columns, "object_id = " + objectId, null, null, null, null);
        if (cursor.moveToFirst()) {
            deletedEntity = DeletedEntity.cursorToDeletedEntity(cursor);
        }
        cursor.close();
        return deletedEntity;
    }

    /**
     * Returns the cached time, which is null if no timed setting has been written in this process
     * and none was set.
     */
    public Date getProductTimedSettingLastUpdated() {
        return productTimedSettingLastUpdate;
    }

    /**
     * Lets callers reset or restore the cached time, for example to null.
     */
    public void setProductTimedSettingLastUpdated(Date productTimedSettingLastUpdate){
        this.productTimedSettingLastUpdate = productTimedSettingLastUpdate;
    }

    public List<OrderHistory> getOrderHistoryByAccount(String accountUniqueId, long subscriberObjectId){
        List<OrderHistory> itemsList = new ArrayList<OrderHistory>();

        // Products ordered by the account within the subscriber's last 10 documents
        String sql = "" +
                "select p.Object_Id ,p.imagelocation,p.primaryImage,p.name,p.price, a.quantity,a.created_at\n" +
                " from DocumentLine as a   \n" +
                " join Product as p on p.Object_Id =a.product_id\n" +
                " join (\n" +
                "           select  b.product_id , max (b.created_at) As MaxDateTime\n" +
                "           from DocumentLine as b " +
                " where document_id in ( select  distinct object_id  from document " +
                " where subscriber_id = '" + subscriberObjectId + "'" +
                " order by created_at " +
                "  desc limit 10) \n" +
                "          group by b.product_id \n" +
                "  ) as c \n" +
                " join Document as d on d.Object_id = a.document_id \n" +
                " join Account as e on e.uniqueId = d.account_uniqueId \n" +
                " where e.uniqueId = ? and p.Type != 'Fee' \n" +
                " group by p.Object_Id, a.created_at  \n" +
                " order by a.created_at desc";


        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{String.valueOf(accountUniqueId)});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                OrderHistory orderHistory = OrderHistory.cursorToOrderHistory(cursor);
                itemsList.add(orderHistory);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null && (!cursor.isClosed())) {
                cursor.close();
            }

        }
        return itemsList;
    }

    /**
     * Loads the product regardless of status, so a product from an old order can still be shown;
     * an empty Product is returned when none matches.
     */
    public Product getProductForOrderHistory(long productObjectId){
        Product product = new Product();
        String productQuery = "Select * From Product where object_id = "+productObjectId;
        Cursor cursor = database.rawQuery(productQuery,null);
        if(cursor.moveToFirst()){
            product = Product.cursorToProduct(cursor);
        }

        cursor.close();
        return product;

    }

    /**
     * Returns the stored instance for the key, or builds a new one that is not saved. The built
     * one has objectId 0 and its id unset, so callers must save it before treating it as a row.
     */
    public ScheduledActivityInstance getScheduledActivityInstanceByInstanceKey(String instanceKey) throws Exception {

        Cursor cursor = database.query("ScheduledActivityInstance", ScheduledActivityInstanceTable.Columns, "instance_key = ?", new String[]{String.valueOf(instanceKey)}, null, null, null);
        ScheduledActivityInstance scheduledActivityInstance = null;
        if(cursor.moveToFirst())
        {
            scheduledActivityInstance = ScheduledActivityInstance.cursorToScheduledActivityInstance(cursor);
        }

        cursor.close();

        if(scheduledActivityInstance == null){
            scheduledActivityInstance = createScheduledActivityInstanceByKey(instanceKey);
        }

        return scheduledActivityInstance;


    }

    /**
     * Parses a key such as "42|7|NONE|" plus a yyyy-MM-dd due date into activity 42, user 7 and no
     * account. A key with fewer than four parts throws ArrayIndexOutOfBoundsException, and
     * non-numeric ids throw NumberFormatException.
     */
    private ScheduledActivityInstance createScheduledActivityInstanceByKey(String instanceKey) {

        // key format: activityObjectId|userObjectId|accountUniqueId or NONE|dueDate
        String[] keyComponents = instanceKey.split("\\|");
        long scheduledActivityObjectId = Long.parseLong(keyComponents[0]);
        ScheduledActivity scheduledActivity = getScheduledActivityByObjectId(scheduledActivityObjectId);

        long userObjectId = Long.parseLong(keyComponents[1]);
        String dueDate = keyComponents[3];

        String accountUniqueId = keyComponents[2];
        long accountObjectId = 0L;

        if(!accountUniqueId.equals("NONE"))
        {
            // A named account is resolved to its object id by unique id; an unknown unique id
            // yields the id of an empty account.
            SubscriberAccount subscriberAccount = getCustomerByUniqueId(accountUniqueId);
            accountObjectId = subscriberAccount.objectId;
        }

        ScheduledActivityInstance scheduledActivityInstance = new ScheduledActivityInstance();
        scheduledActivityInstance.accountId = accountObjectId;
        scheduledActivityInstance.complete = false;
        scheduledActivityInstance.createdAt = scheduledActivity.createdAt;
        scheduledActivityInstance.modifiedAt = scheduledActivity.modifiedAt;
        scheduledActivityInstance.dueDate = dueDate;
        scheduledActivityInstance.startTime = scheduledActivity.startTime;
        scheduledActivityInstance.endTime = scheduledActivity.endTime;
        scheduledActivityInstance.name = scheduledActivity.name;
        scheduledActivityInstance.status = "Active";
        scheduledActivityInstance.userId = userObjectId;
        scheduledActivityInstance.objectId = 0;
        scheduledActivityInstance.subscriberId = scheduledActivity.subscriberId;
        scheduledActivityInstance.instanceKey = instanceKey;
        scheduledActivityInstance.uniqueId = UUID.randomUUID().toString();
        scheduledActivityInstance.setScheduledActivity(scheduledActivity);

        return scheduledActivityInstance;
    }

    /**
     * Builds a schedule Event from the activity and returns the occurrences that fall inside the
     * range. With frequency None, only the start date is used and the repeat settings are zeroed,
     * giving at most one date.
     */
    public List<DateTime> datesForActivityWithinRange(ScheduledActivity scheduledActivity, DateRange dateRange) throws Exception {
        List<DateTime> dates = new ArrayList<>();

        Event event = new Event();
        event.frequency = scheduledActivity.frequency;

        if (event.getFrequencyTypeOptions() == FrequencyTypeEnum.None) {
            // one-off activity
            event.oneTimeOnlyEventDate = scheduledActivity.getStartAtDateTime();
            event.repeatInterval = 0;
            event.daysOfWeek = 0;
            event.monthlyInterval = 0;
        } else {
            event.daysOfWeek = scheduledActivity.daysOfWeek;
            event.repeatInterval = scheduledActivity.weeklyInterval;
            event.monthlyInterval = scheduledActivity.monthlyInterval;
            event.startDateTime = scheduledActivity.getStartAtDateTime();
            event.endDateTime = scheduledActivity.getEndAtDateTime();
        }

        Schedule schedule = new Schedule(event);
        dates.addAll(schedule.occurrences(dateRange));

        return dates;
    }

    public List<ScheduledActivityInstance> createScheduledActivityInstances(User user, ScheduledActivity scheduledActivity,
                                                                            final DateRange dateRange) throws Exception {
        List<ScheduledActivityInstance> scheduledActivityInstanceList = new ArrayList<>();

        // existing instances whose due date falls within the range, bounds included
        List<ScheduledActivityInstance> existingInstances = scheduledActivity.getActivityInstances();
        scheduledActivityInstanceList.addAll(Collections2.filter(existingInstances, new Predicate<ScheduledActivityInstance>() {
            @Override
            public boolean apply(ScheduledActivityInstance existingInstance) {
                // Interval.contains includes the start but not the end, so the end check is what
                // makes an instance due on the last day count.
                DateTime dueDate = DateTime.parse(existingInstance.dueDate);
                return new Interval(dateRange.startDateTime.toInstant(), dateRange.endDateTime.toInstant()).contains(dueDate)
                        || dueDate.equals(dateRange.startDateTime)
                        || dueDate.equals(dateRange.endDateTime);
            }
        }));

        List<DateTime> dates = datesForActivityWithinRange(scheduledActivity, dateRange);

        if (scheduledActivity.hasCustomerAssignment()) {
            List<SubscriberAccount> activityCustomers = scheduledActivity.getAssignedToAllCustomers();
            // The customer list comes from the session's current user, not from the user argument,
            // so the two can differ if a caller passes another user.
            List<SubscriberAccount> userCustomers = AppSession.getInstance().getCurrentUser().getAssignedCustomers();

            for (SubscriberAccount subscriberAccount : activityCustomers) {
                // only customers assigned to the current user
                if (subscriberAccount.objectId == 0L || !userCustomers.contains(subscriberAccount)) {
                    continue;
                }

                for (DateTime date : dates) {
                    ScheduledActivityInstance scheduledActivityInstance = new ScheduledActivityInstance();
                    scheduledActivityInstance.accountId = subscriberAccount.objectId;
                    scheduledActivityInstance.complete = false;
                    scheduledActivityInstance.createdAt = scheduledActivity.createdAt;
                    scheduledActivityInstance.modifiedAt = scheduledActivity.modifiedAt;
                    scheduledActivityInstance.dueDate = date.toString("yyyy-MM-dd");
                    scheduledActivityInstance.startTime = scheduledActivity.startTime;
                    scheduledActivityInstance.endTime = scheduledActivity.endTime;
                    scheduledActivityInstance.name = scheduledActivity.name;
                    scheduledActivityInstance.status = "Active";
                    scheduledActivityInstance.userId = user.objectId;
                    scheduledActivityInstance.objectId = 0L;
                    scheduledActivityInstance.subscriberId = user.subscriberId;
                    // The key joins activity id, user id, account unique id and the due date with
                    // pipes, the format createScheduledActivityInstanceByKey parses.
                    scheduledActivityInstance.instanceKey = scheduledActivity.objectId + "|" + user.objectId + "|"
                            + subscriberAccount.uniqueId + "|" + date.toString("yyyy-MM-dd");
                    scheduledActivityInstance.uniqueId = UUID.randomUUID().toString();
                    scheduledActivityInstance.setScheduledActivity(scheduledActivity);

                    // A generated instance is skipped when the stored list already contains an
                    // equal one, as decided by ScheduledActivityInstance.equals.
                    if (!existingInstances.contains(scheduledActivityInstance)) {
                        scheduledActivityInstanceList.add(scheduledActivityInstance);
                    }
                }
            }
        } else {
            for (DateTime date : dates) {
                ScheduledActivityInstance scheduledActivityInstance = new ScheduledActivityInstance();
                scheduledActivityInstance.accountId = 0L;
                scheduledActivityInstance.complete = false;
                scheduledActivityInstance.createdAt = scheduledActivity.createdAt;
                scheduledActivityInstance.modifiedAt = scheduledActivity.modifiedAt;
                scheduledActivityInstance.dueDate = date.toString("yyyy-MM-dd");
                scheduledActivityInstance.startTime = scheduledActivity.startTime;
                scheduledActivityInstance.endTime = scheduledActivity.endTime;
                scheduledActivityInstance.name = scheduledActivity.name;
                scheduledActivityInstance.status = "Active";
                scheduledActivityInstance.userId = user.objectId;
                scheduledActivityInstance.objectId = 0L;
                scheduledActivityInstance.subscriberId = user.subscriberId;
                scheduledActivityInstance.instanceKey = scheduledActivity.objectId + "|" + user.objectId + "|NONE|"
                        + date.toString("yyyy-MM-dd");
                scheduledActivityInstance.uniqueId = UUID.randomUUID().toString();
                scheduledActivityInstance.setScheduledActivity(scheduledActivity);

                if (!existingInstances.contains(scheduledActivityInstance)) {
                    scheduledActivityInstanceList.add(scheduledActivityInstance);
                }
            }
        }

        return scheduledActivityInstanceList;
    }

    public List<ScheduledActivity> getScheduledActivitiesBySubscriberObjectIdStartingAtPoint(long subscriberObjectId, DateTime startingPoint) {
        List<ScheduledActivity> scheduledActivityList = new ArrayList<>();

        // %% yields a literal percent in String.format, so STRFTIME receives '%Y-%m-%d'. The
        // starting point is formatted with the Date's toString and compared as text.
        String selection = String.format("%s = %d and %s = 'Active' and STRFTIME('%%Y-%%m-%%d', %s) < '%s'",
                "subscriber_id", subscriberObjectId, "status", "start_at", startingPoint.toDate());

        Cursor cursor = database.query("ScheduledActivity", ScheduledActivityTable.Columns, selection, null, null, null, "start_at asc");

        cursor.moveToFirst();

        while(!cursor.isAfterLast())
        {
            ScheduledActivity scheduledActivity = ScheduledActivity.cursorToScheduledActivity(cursor);
            scheduledActivityList.add(scheduledActivity);
            cursor.moveToNext();
        }

        cursor.close();
        return scheduledActivityList;
    }

    /**
     * Generates instances for every active activity of the subscriber selected by the starting
     * point, then sorts them by due date and breaks ties by start time.
     */
    public List<ScheduledActivityInstance> getScheduledActivitiesByUserForCurrentWeek(User user, DateTime dateRangeStart, DateTime dateRangeEnd) throws Exception {
        List<ScheduledActivityInstance> scheduledActivityInstanceList = new ArrayList<>();

        List<ScheduledActivity> scheduledActivityList = getScheduledActivitiesBySubscriberObjectIdStartingAtPoint(user.subscriberId, dateRangeStart);

        DateRange dateRange = new DateRange();
        dateRange.startDateTime = dateRangeStart;
        dateRange.endDateTime = dateRangeEnd;

        for (ScheduledActivity scheduledActivity : scheduledActivityList) {
            scheduledActivityInstanceList.addAll(createScheduledActivityInstances(user, scheduledActivity, dateRange));
        }

        Collections.sort(scheduledActivityInstanceList, new Comparator<ScheduledActivityInstance>() {
            @Override
            public int compare(ScheduledActivityInstance lhs, ScheduledActivityInstance rhs) {
                // Dates are compared as yyyy-MM-dd strings, which sort in time order; equal dates
                // fall back to comparing the startTime strings.
                int value = lhs.dueDate.compareTo(rhs.dueDate);
                if(value == 0)
                {
                    //compare based on time now
                    return lhs.startTime.compareTo(rhs.startTime);
                }
                else
                {
                    return value;

                }

            }
        });

        return scheduledActivityInstanceList;
    }

    /**
     * Returns null when the primary key is unknown, unlike most lookups here, which return an
     * empty model.
     */
    public ScheduledActivityInstance getScheduledActivityInstanceByPrimaryKey(long primaryKey){
        Cursor cursor = database.query("ScheduledActivityInstance", ScheduledActivityInstanceTable.Columns, "_id = " + primaryKey, null, null, null, null);
        ScheduledActivityInstance scheduledActivityInstance = null;

        if(cursor.moveToFirst())
        {
            scheduledActivityInstance = ScheduledActivityInstance.cursorToScheduledActivityInstance(cursor);
        }

        cursor.close();

        return scheduledActivityInstance;
    }

    /**
     * Every form link of an activity, with no status filter and no order.
     */
    public List<ScheduledActivityForm> getScheduledActivityFormsByActivityObjectId(long scheduledActivityObjectId){
        List<ScheduledActivityForm> scheduledActivityFormList = new ArrayList<>();

        Cursor cursor = database.query("ScheduledActivityForm", ScheduledActivityFormTable.Columns, "scheduled_activity_id = " + scheduledActivityObjectId, null, null, null, null);

        cursor.moveToFirst();

        while(!cursor.isAfterLast())
        {
            ScheduledActivityForm scheduledActivityForm = ScheduledActivityForm.cursorToScheduledActivityForm(cursor);
            scheduledActivityFormList.add(scheduledActivityForm);
            cursor.moveToNext();
        }

        cursor.close();
        return scheduledActivityFormList;
    }

    /**
     * Turns "3|8|" into "(3,8)" and places it in the SQL. The input must end with "|", because the
     * last character is dropped after the pipes become commas.
     */
    public List<SubscriberForm> getFormsByObjectIds(String formIds){
        List<SubscriberForm> itemsList = new ArrayList<SubscriberForm>();
        if(formIds == null || formIds.isEmpty()){
            return  itemsList;
        }

        // "|"-separated ids with a trailing separator become an SQL list
        formIds = formIds.replace("|",",");
        formIds = "(" + formIds.substring(0,formIds.length() - 1) + ")";

        Cursor cursor = database.query("Form",
               FormTable.Columns,  "object_id in " + formIds, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            SubscriberForm subscriberForm = SubscriberForm.cursorToSubscriberForm(cursor);
            itemsList.add(subscriberForm);
            cursor.moveToNext();
        }
        cursor.close();

        return itemsList;
    }

    /**
     * Get scheduled activity instances for a specific ScheduledActivity and User object IDs,
     * ordered by due date.
     */
    public List<ScheduledActivityInstance> getScheduledActivityInstancesByScheduledActivityUser(
            ScheduledActivity scheduledActivity, User user) {
        // Instances of one activity and user sorted by due_date, as stored; nothing is generated
        // here.
        List<ScheduledActivityInstance> scheduledActivityInstanceList = new ArrayList<>();
        Cursor cursor = database
                .query("ScheduledActivityInstance",
                        ScheduledActivityInstanceTable.Columns,
                        "scheduled_activity_id = " + scheduledActivity.objectId  +
                                " and user_id = " + user.objectId ,
                        null,
                        null,
                        null,
                        "due_date");

        cursor.moveToFirst();

        while(!cursor.isAfterLast())
        {
            ScheduledActivityInstance scheduledActivityInstance = ScheduledActivityInstance.cursorToScheduledActivityInstance(cursor);
            scheduledActivityInstanceList.add(scheduledActivityInstance);
            cursor.moveToNext();
        }

        // Ensure that we close our cursor to free up resources!
        cursor.close();
        return scheduledActivityInstanceList;
    }


    /**
     * Lines of a saved cart in position order. The cart id is formatted into the SQL with %d.
     */
    public List<PersistedCartLine> getPersistedCartLinesById(long cartId) {
        List<PersistedCartLine> cartLines = new ArrayList<>();

        String sql = String.format("select * from %s where %s = %d order by %s", "PersistedCartLine",
                "cart_id", cartId, "position");

        Cursor cursor = database.rawQuery(sql, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PersistedCartLine syncPersistedCartLine = PersistedCartLine.cursorToSyncPersistedCartLine(cursor);
            cartLines.add(syncPersistedCartLine);
            cursor.moveToNext();
        }
        cursor.close();

        return cartLines;
    }

    /**
     * Carts the user created in the subscriber, sorted by name.
     */
    public List<PersistedCart> getCartsBySubscriberAndUser(Subscriber subscriber, User user) {
        List<PersistedCart> carts = new ArrayList<>();

        String sql = String.format("select * from %s where %s = %d and %s = %d order by %s",
                "PersistedCart", "subscriber_id", subscriber.objectId,
                "created_by_id", user.objectId, "name");

        Cursor cursor = database.rawQuery(sql, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PersistedCart syncPersistedCart = PersistedCart.cursorToSyncPersistedCart(cursor);
            carts.add(syncPersistedCart);
            cursor.moveToNext();
        }
        cursor.close();

        return carts;
    }
    /**
     * Carts of the user with exactly this name, which is bound; more than one can match, since
     * nothing here enforces unique names.
     */
    public List<PersistedCart> getCartsBySubscriberAndUserAndName(Subscriber subscriber, User user, String cartName) {
        List<PersistedCart> carts = new ArrayList<>();

        String sql = String.format("select * from %s where %s = %d and %s = %d and %s = ? order by %s",
                "PersistedCart", "subscriber_id", subscriber.objectId,
                "created_by_id", user.objectId, "name", "name");

        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(cartName)});

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PersistedCart syncPersistedCart = PersistedCart.cursorToSyncPersistedCart(cursor);
            carts.add(syncPersistedCart);
            cursor.moveToNext();
        }
        cursor.close();

        return carts;
    }

    /**
     * Leaves the connection open. The single SQLiteDatabase remains in use for the whole lifetime
     * of the repository.
     */
    public void closeDatabase() {
    }

    /**
     * Inserts a saved cart and returns its new local row id, which saveCartItem takes as cartId,
     * or 0 when a constraint error is caught.
     */
    public long saveCart(long subscriberId, String name, long createdById, String createdAt, String modifiedAt) {
       long insertId = 0;
        ContentValues values = new ContentValues();
        values.put("subscriber_id", subscriberId);
        values.put("name", name);
        values.put("created_by_id", createdById);
        values.put("created_at", createdAt);
        values.put("modified_at", modifiedAt);
        try {
            insertId = database.insertOrThrow("PersistedCart", null,values);
        }
        catch (SQLiteConstraintException ex) {
            Log.e("Database", "An exception occurred updating database " + Arrays.toString(ex.getStackTrace()));
        }
        return insertId;
    }

    /**
     * Adds one line to a saved cart; position sets its order in getPersistedCartLinesById.
     */
    public void saveCartItem(long cartId, long subscriberId, long productId, Double quantity, long position,
                             String createdAt, String modifiedAt) {
        ContentValues values = new ContentValues();
        values.put("cart_id", cartId);
        values.put("subscriber_id", subscriberId);
        values.put("product_id", productId);
        values.put("quantity", quantity);
        values.put("position", position);
        values.put("created_at", createdAt);
        values.put("modified_at", modifiedAt);
        try {
            database.insertOrThrow("PersistedCartLine", null,values);
        }
        catch (SQLiteConstraintException ex) {
            Log.e("Database", "An exception occurred updating database " + Arrays.toString(ex.getStackTrace()));
        }
    }

    /**
     * Deletes only the cart row by local _id; its lines are deleted separately, for example one by
     * one with deleteCartItem.
     */
    public void deleteCart(long pk) {
        database.delete("PersistedCart", "_id = " + pk, null);
    }

    /**
     * Removes one cart line by its local _id.
     */
    public void deleteCartItem(long pk) {
        database.delete("PersistedCartLine", "_id = " + pk, null);
    }


    //Deletes a draft order by its primary key
    public void deleteDraft(Document draft){
        // Deletes the document row by local _id; its lines are not removed here, and
        // deleteDraftItem handles them one at a time.
        database.delete("Document", "_id = " + draft.id,null);
    }

    /**
     * Removes one document line by its local _id.
     */
    public void deleteDraftItem(DocumentLine documentLine){
        database.delete("DocumentLine", "_id = " + documentLine.id, null);
    }

    public void prepareDocumentTableForUsers(){
        // Targets every document whose documentStatus is not Draft. Rows with a NULL
        // documentStatus are not matched, because NULL <> 'Draft' is never true.
        String cleanTableQuery= "DELETE FROM Document WHERE documentStatus <> 'Draft'";
        database.rawQuery(cleanTableQuery,null);
    }

    /**
     * Stores one category's computed count, replacing the -1 that refreshCategoryCounts wrote to
     * every row.
     */
    public void captureCategoryItemCount(ProductCategory category) {
        ContentValues values = new ContentValues();
        values.put("item_count", category.itemCount);
        String where = "object_id = " + category.objectId;
        database.update("ProductCategory", values, where, null );
    }

    /**
     * Marks a new product as viewed, so that it is no longer shown as new.
     */
    public void changeViewedStatus(Product product) {
        // Only a new product changes. The in-memory flag is set as well as the stored column.
        if (product.isNew()) {
            ContentValues values = new ContentValues();
            product.hasBeenViewed = true;
            values.put("hasBeenViewed", product.hasBeenViewed);
            String where = "object_id = " + product.objectId;
            database.update("Product", values, where, null);
        }
    }
}
