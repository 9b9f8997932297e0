/*
 * Describes the TaxType table and its two indexes, and creates or conditionally rebuilds it.
 * onCreate builds the table, a plain index on subscriber_id and a unique index on object_id.
 * onUpgrade keeps existing rows unless productVersion is below
 * OnSightDatabaseHelper.LAST_UPGRADED_VERSION, in which case it drops the table and onCreate
 * rebuilds it empty with both indexes.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TaxTypeTable {
	public static final String TABLE_NAME = "TaxType";

	public static final String COLUMN_ID = "_id";
	public static final String SUBSCRIBER_ID = "subscriber_id";
	public static final String NAME = "name";

	public static final String STATUS = "status";
	public static final String VALUE = "value";
	
	public static final String CAP_VALUE = "cap_value";

	public static final String MODIFIED_AT = "modified_at";
	public static final String CREATED_AT = "created_at";
	public static final String OBJECT_ID = "object_id";
	public static final String CHARGE_TYPE = "charge_type";
	public static final String TAX_TYPE_ID  ="tax_type_id";

	public static String[] Columns = { COLUMN_ID, SUBSCRIBER_ID, NAME,
			CHARGE_TYPE,STATUS, VALUE, MODIFIED_AT, CREATED_AT, OBJECT_ID,
			CAP_VALUE, TAX_TYPE_ID };
	
	/**
	 * _id is an integer primary key without autoincrement, and subscriber_id, object_id and
	 * tax_type_id are stored as real.
	 */
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "("
			+ COLUMN_ID + " integer primary key, " + SUBSCRIBER_ID+ " real, "+NAME+" text, "+
			CHARGE_TYPE+" text, "+STATUS+  " text, "+ VALUE+ " text, "+MODIFIED_AT
			+ " text, "+CREATED_AT+ " text, "+  OBJECT_ID+ " real, "+CAP_VALUE+" text, "+ TAX_TYPE_ID+" real );";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
		database.execSQL("CREATE INDEX IDX_" + TABLE_NAME + "_SUBSCRIBER_ID ON " + TABLE_NAME + "(" + SUBSCRIBER_ID + ");");
		// A second row with an object_id already present fails this unique index, though SQLite
		// lets any number of rows hold NULL there.
		database.execSQL("CREATE UNIQUE INDEX IDX_" + TABLE_NAME + "_OBJECT_ID ON " + TABLE_NAME + "(" + OBJECT_ID + ");");
		Log.v("ProductData", "TaxTypeTable created");

	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion, int productVersion) {
		Log.w(TaxTypeTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will NOT destroy all old data");

		// Only productVersion decides: if the constant were 5, a productVersion of 4 would rebuild
		// the table and a productVersion of 5 would keep it, whatever oldVersion and newVersion
		// say.
		if (productVersion < OnSightDatabaseHelper.LAST_UPGRADED_VERSION) {
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(database);
		}
	}
}
