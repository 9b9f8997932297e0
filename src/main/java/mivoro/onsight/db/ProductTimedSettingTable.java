/*
 * Defines the SQLite schema for timed settings tied to products: column-name constants, a
 * projection array matching the create statement column for column, and static create and upgrade
 * hooks. onCreate builds the table and indexes on subscriber_id, object_id and product_id.
 * onUpgrade changes nothing when dataVersion is at or above
 * OnSightDatabaseHelper.LAST_UPGRADED_VERSION. Below that threshold it drops the table and
 * recreates it empty.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Database table for storing ProductTimedSetting information
 * 
 * 
 */
public class ProductTimedSettingTable {

	public static final String TABLE_NAME = "ProductTimedSetting";

	// columns

	public static final String COLUMN_ID = "_id";
	public static final String PRODUCT_ID = "product_id";
	public static final String SUBSCRIBER_ID = "subscriber_id";
	public static final String NAME = "name";
	public static final String CREATED_AT = "created_at";
	public static final String MODIFIED_AT = "modified_at";
	public static final String CREATED_BY = "created_by";
	public static final String MODIFIED_BY = "modified_by";
	public static final String VALUE = "value";
	public static final String OBJECT_ID = "object_id";

	public static String[] Columns = { COLUMN_ID, PRODUCT_ID, SUBSCRIBER_ID,
			NAME, CREATED_AT, MODIFIED_AT, CREATED_BY, MODIFIED_BY, VALUE,OBJECT_ID };

	private static final String DATABASE_CREATE = "create table " + TABLE_NAME
			+ "(" + COLUMN_ID
			+ " integer primary key, " + PRODUCT_ID + " real, "
			+ SUBSCRIBER_ID + " real not null, " + NAME
			+ " text not null, " + CREATED_AT + " text not null, "
			+ MODIFIED_AT + " text not null, " + CREATED_BY
			+ " text, " + MODIFIED_BY + " text, " + VALUE
			+ " text, "+OBJECT_ID+" real);";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
		database.execSQL("CREATE INDEX IDX_ProductTimedSetting_SUBSCRIBER_ID ON "
				+ TABLE_NAME + "(" + SUBSCRIBER_ID + ");");
		// Unique: a second row with the same object_id is rejected, while rows whose object_id is
		// NULL can repeat.
		database.execSQL("CREATE UNIQUE INDEX IDX_ProductTimedSetting_OBJECT_ID ON "
				+ TABLE_NAME + "(" + OBJECT_ID + ");");
		database.execSQL("CREATE INDEX IDX_ProductTimedSetting_PRODUCT_ID ON "
				+ TABLE_NAME + "(" + PRODUCT_ID + ");");
		Log.v("ProductData", "ProductTimedSettingTable created");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion, int dataVersion) {
		Log.w(ProductTimedSettingTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will NOT destroy all old data");
		
		// oldVersion and newVersion only feed the log line, and the decision rests on dataVersion
		// alone. There is no column-adding branch here, so a schema change reaches an existing
		// table only through this drop and rebuild.
		if(dataVersion < OnSightDatabaseHelper.LAST_UPGRADED_VERSION){
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(database);
		}
	}

}
