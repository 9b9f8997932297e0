/*
 * Defines the account table schema, its indexes and how an existing table is brought up to date.
 * onCreate builds the full current layout. onUpgrade either drops the table and rebuilds it
 * through onCreate or, for a compatible database, adds the comment and billingEmail columns that
 * later versions need. Before each addition it checks with ColumnAlreadyExists, so an existing
 * column is not added again. The constants supply the names used by Columns, the create statement
 * and the upgrade checks.
 */
package mivoro.onsight.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AccountTable {
    public static final String TABLE_NAME = "Account";
    public static final String COLUMN_ID = "_id";
    public static final String NAME = "name";
    public static final String STATUS = "status";
    public static final String MODIFIED_AT = "modified_at";
    public static final String CREATED_AT = "created_at";
    public static final String SUBSCRIBER_ID = "subscriber_id";
    public static final String PARENT_ACCOUNT_ID = "parentAccountId";
    public static final String EMAIL = "email";
    public static final String BILLING_ADDRESS_1 = "billingAddress1";
    public static final String BILLING_ADDRESS_2 = "billingAddress2";
    public static final String BILLING_CITY = "billingCity";
    public static final String BILLING_COUNTRY = "billingCountry";
    public static final String BILLING_POSTAL_CODE = "billingPostalCode";
    public static final String BILLING_STATE = "billingState";
    public static final String SHIPPING_ADDRESS_1= "shippingAddress1";
    public static final String SHIPPING_ADDRESS_2= "shippingAddress2";
    public static final String SHIPPING_CITY= "shippingCity";
    public static final String SHIPPING_COUNTRY= "shippingCountry";
    public static final String SHIPPING_POSTAL_CODE= "shippingPostalCode";
    public static final String SHIPPING_STATE= "shippingState";
    public static final String MOBILE= "mobile";
    public static final String TELEPHONE= "telephone";
    public static final String COMMENT= "comment";
    /**
     * NOTES resolves to the same "comment" column as COMMENT, so either constant works in queries
     * and values. Columns lists that column once, through COMMENT.
     */
    public static final String NOTES= "comment";
    public static final String INDUSTRY_CODE= "industryCode";
    public static final String WEBSITE= "website";
    public static final String TAX_NUMBER= "taxNumber";
    public static final String OBJECT_ID= "object_id";
    public static final String IS_DELETED = "isDeleted";
    public static final String ALLOCATED_TO = "allocatedTo";
    public static final String UNIQUE_ID = "uniqueId";
    public static final String APPLY_DISCOUNT_PERCENTAGE = "applyDiscountPercentage";
    public static final String DISCOUNT_PERCENTAGE = "discountPercentage";
    public static final String ALLOW_USER_OVERRIDE_DISCOUNT_PERCENTAGE = "allowUserOverrideDiscountPercentage";
    public static final String MAX_ALLOWABLE_DISCOUNT_PERCENTAGE = "maxAllowableDiscountPercentage";
    public static final String GROUPING = "groups";
    public static final String GPSCOORDS = "gpsCoords";
    public static final String IS_TAXABLE = "is_taxable";
    public static final String APPLICABLE_TAX_IDS = "applicable_tax_ids";
    public static final String IMAGE_LOCATION = "image_location";
    public static final String PRIMARY_IMAGE = "primary_image";
    public static final String BILLING_EMAIL="billingEmail";

    /**
     * These names are neither created as columns here nor listed in Columns, so a query against
     * this table cannot select them.
     */
    public static final String NAME_MATCH = "company_name_match";
    public static final String BILLING_ADDRESS_MATCH = "billing_address_match";
    public static final String SHIPPING_ADDRESS_MATCH = "shipping_address_match";
    public static final String CONTACT_NAME_MATCH = "contact_name_match";
    public static final String CONTACT_EMAIL_MATCH = "contact_email_match";
    public static final String BILLING_EMAIL_MATCH = "billing_email_match";

    /**
     * This order follows the create statement except that OBJECT_ID comes before IS_DELETED.
     * Cursor positions follow this array, not the table layout.
     */
    public static String[] Columns=new String[] { COLUMN_ID, NAME, STATUS, MODIFIED_AT, CREATED_AT, SUBSCRIBER_ID,
            PARENT_ACCOUNT_ID, EMAIL, BILLING_ADDRESS_1, BILLING_ADDRESS_2, BILLING_CITY, BILLING_COUNTRY,
            BILLING_POSTAL_CODE, BILLING_STATE, SHIPPING_ADDRESS_1, SHIPPING_ADDRESS_2, SHIPPING_CITY,
            SHIPPING_COUNTRY, SHIPPING_POSTAL_CODE, SHIPPING_STATE, MOBILE, TELEPHONE, COMMENT, INDUSTRY_CODE,
            WEBSITE, TAX_NUMBER, OBJECT_ID, IS_DELETED, ALLOCATED_TO, UNIQUE_ID, APPLY_DISCOUNT_PERCENTAGE,
            DISCOUNT_PERCENTAGE, ALLOW_USER_OVERRIDE_DISCOUNT_PERCENTAGE, MAX_ALLOWABLE_DISCOUNT_PERCENTAGE,
            GROUPING,GPSCOORDS,IS_TAXABLE,APPLICABLE_TAX_IDS,IMAGE_LOCATION,PRIMARY_IMAGE, BILLING_EMAIL};

    /**
     * isDeleted, the discount flags and the discount amounts default to 0, and object_id defaults
     * to -1. is_taxable has no default, so it is NULL when an insert omits it.
     */
    private static final String DATABASE_CREATE =
            "create table "
            + TABLE_NAME
            // sqlite type are dynamic, so real is inclusive of long and
            // short/int
            + "("
            + COLUMN_ID + " integer primary key autoincrement"
            + ", " + NAME + " text "
            + ", " + STATUS + " text "
            + ", " + MODIFIED_AT + " text "
            + ", " + CREATED_AT + " text "
            + ", " + SUBSCRIBER_ID + " real "
            + ", " + PARENT_ACCOUNT_ID + " real "
            + ", " + EMAIL + " text null"
            + ", " + BILLING_ADDRESS_1 + " text "
            + ", " + BILLING_ADDRESS_2 + " text "
            + ", " + BILLING_CITY + " text "
            + ", " + BILLING_COUNTRY + " text "
            + ", " + BILLING_POSTAL_CODE + " text "
            + ", " + BILLING_STATE + " text "
            + ", " + SHIPPING_ADDRESS_1 + " text "
            + ", " + SHIPPING_ADDRESS_2 + " text "
            + ", " + SHIPPING_CITY + " text "
            + ", " + SHIPPING_COUNTRY + " text "
            + ", " + SHIPPING_POSTAL_CODE + " text "
            + ", " + SHIPPING_STATE + " text "
            + ", " + MOBILE + " text "
            + ", " + TELEPHONE + " text "
            + ", " + COMMENT + " text "
            + ", " + INDUSTRY_CODE + " text "
            + ", " + WEBSITE + " text "
            + ", " + TAX_NUMBER + " text"
            + ",  " + IS_DELETED +" integer default 0"
            + ", " + OBJECT_ID +" real default -1"
            + ", " + ALLOCATED_TO + " text"
            + ", " + UNIQUE_ID + " text"
            + ", " + APPLY_DISCOUNT_PERCENTAGE + " integer default 0"
            + ", " + DISCOUNT_PERCENTAGE + " real default 0"
            + ", " + ALLOW_USER_OVERRIDE_DISCOUNT_PERCENTAGE + " integer default 0"
            + ", " + MAX_ALLOWABLE_DISCOUNT_PERCENTAGE + " real default 0"
            + ", " + GROUPING + " text"
            + "," + GPSCOORDS + " text"
            + ", " + IS_TAXABLE + " integer"
            + ", " + APPLICABLE_TAX_IDS + " text"
            + ", " + IMAGE_LOCATION + " text"
            + ", " + PRIMARY_IMAGE + " text"
            + ", " + BILLING_EMAIL + " text "
            +  ");";
    public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
        //indexes go here
        database.execSQL("CREATE INDEX IDX_"+TABLE_NAME+"_SUBSCRIBER_ID ON "+TABLE_NAME+"(" + SUBSCRIBER_ID +");");
        // This object_id index is not unique, so several accounts can share the default -1.
        database.execSQL("CREATE INDEX IDX_"+TABLE_NAME+"_OBJECT_ID ON "+TABLE_NAME+"(" + OBJECT_ID +");");
        Log.v("ProductData", "AccountTable created");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion, int oldestCompatibleVersion) {
		Log.w(AccountTable.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will NOT destroy all old data");
        // An incompatible database is rebuilt from scratch and loses all account rows. A
        // compatible one keeps its rows and only gains missing columns.
        if (oldestCompatibleVersion < OnSightDatabaseHelper.LAST_UPGRADED_VERSION) {
           database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
          onCreate(database);
        } else {
          // add columns introduced after the table was first created
          if (newVersion >= 4 && !ColumnAlreadyExists(database, TABLE_NAME, COMMENT)) {
			// Example: upgrading a compatible database to version 5 whose Account table lacks both
			// columns runs both ALTERs, while upgrading to version 4 adds only comment. Each step
			// checks the live table rather than oldVersion, so running onUpgrade again does not
			// try to add a duplicate column, which SQLite would reject. The table and column names
			// are literal here, so renaming TABLE_NAME or COMMENT means changing this text too.
			// Existing rows get NULL in the new column because no default is given.
			database.execSQL("ALTER TABLE Account add comment text");
			}
          if (newVersion >= 5 && !ColumnAlreadyExists(database, TABLE_NAME, BILLING_EMAIL)) {
              // As above for billingEmail: keep this literal in step with BILLING_EMAIL. Existing
              // rows read NULL in the new column.
              database.execSQL("ALTER TABLE Account add billingEmail text");
          }
        }
    }
	/**
	 * Detects a column through the result columns of select *, which are known even when the table
	 * has no rows. getColumnIndex returns -1 for a name that is not among them, and that case is
	 * reported as false.
	 */
	private static boolean ColumnAlreadyExists(SQLiteDatabase db, String TableName, String ColumnName) {
    	// TableName is concatenated straight into the SQL, so it must be a plain table name such
    	// as TABLE_NAME.
    	Cursor dbCursor = db.rawQuery("select * from " + TableName, null);
    	int columnIndex = dbCursor.getColumnIndex(ColumnName);
    	return (columnIndex != -1);
    }


}
