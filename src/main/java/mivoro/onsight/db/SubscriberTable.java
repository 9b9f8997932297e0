/*
 * Defines the SQLite schema for subscriber settings: column-name constants, a projection array
 * matching the create statement, and static create and upgrade hooks. onCreate builds the table
 * and a unique index on object_id. When dataVersion is at or above
 * OnSightDatabaseHelper.LAST_UPGRADED_VERSION and newVersion is 3 or more, onUpgrade adds
 * show_discounted_catalog if ColumnAlreadyExists reports it missing. Below that threshold it drops
 * the table and recreates it empty through onCreate.
 */
package mivoro.onsight.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Database table for storing subscriber details
 * 
 * 
 */
public class SubscriberTable {

	public static final String TABLE_NAME = "Subscriber";

	// columns

	public static final String COLUMN_ID = "_id";
	public static final String NAME = "name";
	public static final String STATUS = "status";
	public static final String CREATED_AT = "created_at";
	public static final String MODIFIED_AT = "modified_at";
	public static final String TELEPHONE = "telephone";
	public static final String USER_LIMIT = "user_limit";
	public static final String BILLING_CONTACT = "billing_contact";
	public static final String BILLING_EMAIL = "billing_email";
	public static final String BILLING_ADDRESS1 = "billing_address_1";
	public static final String BILLING_ADDRESS2 = "billing_address_2";
	public static final String BILLING_CITY = "billing_city";
	public static final String BILLING_COUNTRY = "billing_country";
	public static final String BILLING_POSTALCODE = "billing_postal_code";
	public static final String BILLING_STATE = "billing_state";
	public static final String APP_FONT_COLOUR = "app_font_colout";
	public static final String APP_TINT_COLOUR = "app_tint_colour";
	public static final String CURRENCY_CODE = "currency_code";
	public static final String SHOW_PRICE_WITH_TAXES = "show_price_with_taxes";
	public static final String EMAIL_ORDERS_TO = "email_orders_to";
	public static final String ACCESSIBLE_MODULES = "accessible_modules";
	public static final String CAN_CREATE_CUSTOMERS = "can_create_customers";
	public static final String OBJECT_ID="object_id";
	public static final String ANDROID_VERSION_CODE = "android_version_code";
	public static final String ANDROID_APK_DOWNLOAD_URL = "android_apk_download_url";
	public static final String SHOW_ALL_PRICE_AVAILABLE_PER_PRODUCT = "showAllPriceAvailblePerProduct";
	public static final String NUMBER_OF_ORDERS_TO_DOWNLOAD = "number_of_orders_to_download";
	public static final String HIDE_PRICES_ON_DEVICE = "hide_prices_on_device";
	public static final String ACCESSIBLE_FEATURES = "accessible_Features";
	public static final String AVAILABLE_PAYMENT_TYPES = "available_payment_types";
	public static final String CURRENT_BILLING_PACKAGE = "current_billing_package";
	public static final String MAX_CHECKIN_DISTANCE = "max_checkin_distance";
	public static final String CHARGES_TAXES = "charges_taxes";
	public static final String TAX_CALC_OPTION = "tax_calc_option";
	public static final String CUSTOMERS_TAXABLE = "customers_taxable";
	public static final String EARLY_ADOPTER = "early_adopter";
	public static final String USE_NAME_AS_PHOTO_CAPTION = "use_name_as_photo_caption";
	public static final String SHOW_DISCOUNTED_CATALOG = "show_discounted_catalog";


	/**
	 * Lists the same 38 columns as DATABASE_CREATE, in the same order, so cursor positions from
	 * this projection match the table's.
	 */
	public static String[] Columns = { COLUMN_ID, NAME, STATUS, CREATED_AT,
			MODIFIED_AT, TELEPHONE, USER_LIMIT, BILLING_CONTACT,
			BILLING_EMAIL, BILLING_ADDRESS1, BILLING_ADDRESS2, BILLING_CITY,
			BILLING_COUNTRY, BILLING_POSTALCODE, BILLING_STATE,
			APP_FONT_COLOUR, APP_TINT_COLOUR, CURRENCY_CODE,
			SHOW_PRICE_WITH_TAXES, EMAIL_ORDERS_TO, ACCESSIBLE_MODULES,OBJECT_ID,CAN_CREATE_CUSTOMERS,ANDROID_VERSION_CODE,ANDROID_APK_DOWNLOAD_URL,SHOW_ALL_PRICE_AVAILABLE_PER_PRODUCT,NUMBER_OF_ORDERS_TO_DOWNLOAD,HIDE_PRICES_ON_DEVICE, ACCESSIBLE_FEATURES, AVAILABLE_PAYMENT_TYPES, CURRENT_BILLING_PACKAGE, MAX_CHECKIN_DISTANCE, CHARGES_TAXES, TAX_CALC_OPTION, CUSTOMERS_TAXABLE,EARLY_ADOPTER,USE_NAME_AS_PHOTO_CAPTION,SHOW_DISCOUNTED_CATALOG };

	/**
	 * Some settings are stored as text and others as integer. show_price_with_taxes,
	 * can_create_customers, hide_prices_on_device and showAllPriceAvailblePerProduct are text,
	 * while charges_taxes, customers_taxable, early_adopter, use_name_as_photo_caption and
	 * show_discounted_catalog are integer, so SQL comparisons must match the stored type. No
	 * column has a default, so omitted values are NULL. name, created_at and modified_at are not
	 * null, and an insert without them fails.
	 */
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME
			+ "(" + COLUMN_ID + " integer primary key, " + NAME
			+ " text not null, " + STATUS + " integer, " + CREATED_AT
			+ " text not null, " + MODIFIED_AT + " text not null, " + TELEPHONE
			+ " text, " + USER_LIMIT + " integer, " + BILLING_CONTACT
			+ " text, " + BILLING_EMAIL + " text, " + BILLING_ADDRESS1
			+ " text, " + BILLING_ADDRESS2 + " text, " + BILLING_CITY
			+ " text, " + BILLING_COUNTRY + " text, " + BILLING_POSTALCODE
			+ " text, " + BILLING_STATE + " text, " + APP_FONT_COLOUR
			+ " text, " + APP_TINT_COLOUR + " text, " + CURRENCY_CODE
			+ " text, " + SHOW_PRICE_WITH_TAXES + " text, " + EMAIL_ORDERS_TO
			+ " text, " + ACCESSIBLE_MODULES + " text , " + OBJECT_ID + " real, " + CAN_CREATE_CUSTOMERS + " text," + ANDROID_VERSION_CODE + " text," + ANDROID_APK_DOWNLOAD_URL+" text,"+SHOW_ALL_PRICE_AVAILABLE_PER_PRODUCT+" text, "+NUMBER_OF_ORDERS_TO_DOWNLOAD+" integer, "+HIDE_PRICES_ON_DEVICE+" text, "+ACCESSIBLE_FEATURES+" text, "+AVAILABLE_PAYMENT_TYPES+" text, "+CURRENT_BILLING_PACKAGE+" integer, "+MAX_CHECKIN_DISTANCE+" integer, "+CHARGES_TAXES+" integer, "+TAX_CALC_OPTION+" text, "+CUSTOMERS_TAXABLE+" integer, "+EARLY_ADOPTER+" integer, "+USE_NAME_AS_PHOTO_CAPTION+" integer, "+SHOW_DISCOUNTED_CATALOG+" integer"+" );";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
		// Unique: a second subscriber row with the same object_id is rejected, while NULL
		// object_ids may repeat.
		database.execSQL("CREATE UNIQUE INDEX IDX_Subscriber_OBJECT_ID ON "
				+ TABLE_NAME + "(" + OBJECT_ID + ");");
		Log.v("ProductData", "SubscriberTable created");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion, int dataVersion) {
		Log.w(SubscriberTable.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will NOT destroy all old data");
		
		// The in-place path needs both conditions: dataVersion at or above the threshold keeps the
		// rows, and newVersion 3 or higher asks for the column. Example: newVersion 2 with
		// dataVersion at the threshold leaves the table untouched. newVersion 3 adds
		// show_discounted_catalog once, and later upgrades skip the ALTER because the check finds
		// the column.
		if(dataVersion >= OnSightDatabaseHelper.LAST_UPGRADED_VERSION){
			if(newVersion >= 3)
				if(!ColumnAlreadyExists(database, TABLE_NAME, SHOW_DISCOUNTED_CATALOG))
					database.execSQL("ALTER TABLE "+TABLE_NAME+" add "+SHOW_DISCOUNTED_CATALOG+" integer");

		}else{
			// Every subscriber row is lost here. onCreate already includes
			// show_discounted_catalog, so this path needs no ALTER.
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(database);
		}
		
	}
	
	/**
	 * Reads the column list from the result shape of a select over the table, so an empty table
	 * still answers, and getColumnIndex returning -1 means the column is absent. The table must
	 * already exist for the query to run. The cursor is closed before the comparison, which
	 * releases it on both outcomes.
	 */
	private static boolean ColumnAlreadyExists(SQLiteDatabase database,String tableName,String columnName){
		Cursor cursor = database.rawQuery("select * from "+tableName,null);
		int columnIndex = cursor.getColumnIndex(columnName);
		cursor.close();
		
		if(columnIndex == -1)
			return false;
		else
			return true;
	}

}
