/*
 * Holds the User table's column names, create statement and indexes, along with its upgrade rule.
 * onCreate builds the table, a plain index on subscriber_id and a unique index on object_id.
 * onUpgrade drops and rebuilds the table only when productVersion is below
 * OnSightDatabaseHelper.LAST_UPGRADED_VERSION, and otherwise leaves the stored users untouched.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class UserTable {
	public static final String TABLE_NAME = "User";

	public static final String COLUMN_ID = "_id";
	public static final String FIRST_NAME = "first_name";
	public static final String LAST_NAME = "last_name";
	public static final String STATUS = "status";
	public static final String EMAIL = "email";
	public static final String MOBILE = "mobile";
	public static final String TELEPHONE = "telephone";
	public static final String ACCESS_TYPE = "access_type";
	public static final String SUBSCRIBER_ID = "subscriber_id";
	public static final String CREATED_AT = "created_at";
	public static final String MODIFIED_AT = "modified_at";
	public static final String ACCESSIBLE_MODULES = "accessible_modules";
	public static final String OBJECT_ID = "object_id";
	/**
	 * The constant is named CUSTOMER_ID, but the column it names is account_id, so queries built
	 * from it read and write account_id.
	 */
	public static final String CUSTOMER_ID = "account_id";
	public static final String DEFAULT_LANGUAGE = "default_language";
	public static final String MAX_DISC_PERC = "max_disc_perc";
	public static final String MIN_MARGIN_PERC = "min_margin_perc";
	public static final String APPROVAL_CODE = "approval_code";
	public static final String SHOW_PRICES = "show_prices";
	public static final String SHOW_MARGIN = "show_margin";
	public static final String SHOW_MARKUP = "show_markup";
	public static final String SHOW_DISC = "show_disc";

	/**
	 * The 22 entries follow the same order as DATABASE_CREATE, so position 12 is object_id and
	 * position 13 is account_id.
	 */
	public static String[] Columns = { COLUMN_ID, FIRST_NAME, LAST_NAME,
			STATUS, EMAIL, MOBILE, TELEPHONE, ACCESS_TYPE, SUBSCRIBER_ID,
			CREATED_AT, MODIFIED_AT, ACCESSIBLE_MODULES, OBJECT_ID, CUSTOMER_ID, DEFAULT_LANGUAGE, MAX_DISC_PERC,
			MIN_MARGIN_PERC, APPROVAL_CODE, SHOW_PRICES, SHOW_MARGIN, SHOW_MARKUP, SHOW_DISC};

	/**
	 * When an insert omits them, object_id defaults to -1 and the four show_ flags default to 0.
	 * Because object_id carries a unique index, only one row at a time can hold the default -1,
	 * and a second insert that leaves object_id out fails the constraint.
	 */
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "("
			+ COLUMN_ID + " integer primary key autoincrement, "+ FIRST_NAME + " text , "+LAST_NAME+" text , "+STATUS+" text , "+EMAIL+" text null, "+
			MOBILE+" text , "+ TELEPHONE+
			" text , "+ACCESS_TYPE+" integer , "+ SUBSCRIBER_ID+" real , "+CREATED_AT+" text , "+
			MODIFIED_AT+" text , "+ ACCESSIBLE_MODULES +" text , "+  OBJECT_ID+" real default -1 ," + CUSTOMER_ID + " real , "
			+ DEFAULT_LANGUAGE + " text , "+ MAX_DISC_PERC +" real , "+ MIN_MARGIN_PERC+" real , "+ APPROVAL_CODE+ " text , "+ SHOW_PRICES+ " integer  default 0 , "
			+ SHOW_MARGIN + " integer  default 0 , " + SHOW_MARKUP + " integer  default 0 , " + SHOW_DISC + " integer  default 0 );";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
		database.execSQL("CREATE INDEX IDX_" + TABLE_NAME + "_SUBSCRIBER_ID ON " + TABLE_NAME + "(" + SUBSCRIBER_ID + ");");
		// The unique index makes object_id the key that identifies one user row. Rows with NULL
		// are not limited by it.
		database.execSQL("CREATE UNIQUE INDEX IDX_" + TABLE_NAME + "_OBJECT_ID ON " + TABLE_NAME + "(" + OBJECT_ID + ");");
		Log.v("ProductData", "AccountTable created");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion, int productVersion) {
		Log.w(UserTable.class.getName(),
				"Upgrading database from version " + oldVersion + " to " + newVersion + ", which will NOT destroy all old data");

		// Rows survive the upgrade unless productVersion is below the helper's constant. When it
		// is, the table and both indexes are recreated empty.
		if (productVersion < OnSightDatabaseHelper.LAST_UPGRADED_VERSION) {
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(database);
		}
	}
}
