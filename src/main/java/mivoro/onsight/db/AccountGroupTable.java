/*
 * Defines the account-group table schema and its create and upgrade steps. onUpgrade either
 * rebuilds the table through onCreate, giving it the same columns and indexes as a new one, or
 * leaves it untouched.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AccountGroupTable {
    public static final String TABLE_NAME = "AccountGroup";
    public static final String COLUMN_ID = "_id";
    public static final String NAME = "name";
    public static final String STATUS = "status";
    public static final String MODIFIED_AT = "modified_at";
    public static final String CREATED_AT = "created_at";
    public static final String SUBSCRIBER_ID = "subscriber_id";
    public static final String OBJECT_ID = "object_id";

    /**
     * The order matches the create statement, so cursor positions follow the table layout.
     */
    public static String[] Columns=new String[] { COLUMN_ID, NAME, STATUS,MODIFIED_AT, CREATED_AT, SUBSCRIBER_ID, OBJECT_ID };

    /**
     * No column is declared not null, and object_id defaults to -1 when an insert omits it.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME
            // sqlite type are dynamic, so real is inclusive of long and
            // short/int
            + "("+ COLUMN_ID +" integer primary key autoincrement"
            + ", "+ NAME +" text "
            + ", "+ STATUS  + " text "
            + ", "+ MODIFIED_AT +" text "
            + ", "+ CREATED_AT +" text "
            + ", "+ SUBSCRIBER_ID +" real "
            + ", "+ OBJECT_ID +" real default -1"
            + ");";
    public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
        //indexes go here
        database.execSQL("CREATE INDEX IDX_"+TABLE_NAME+"_SUBSCRIBER_ID ON "+TABLE_NAME+"(" + SUBSCRIBER_ID +");");
        // Unlike the subscriber index, this one is unique. Because object_id defaults to -1, only
        // one row can be inserted without an explicit object_id, and a second such insert fails on
        // this index.
        database.execSQL("CREATE UNIQUE INDEX IDX_"+TABLE_NAME+"_OBJECT_ID ON "+TABLE_NAME+"(" + OBJECT_ID +");");
        Log.v("ProductData", "AccountTable created");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion, int oldestCompatibleVersion) {
		Log.w(AccountGroupTable.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will NOT destroy all old data");
        // The table is rebuilt only when oldestCompatibleVersion is below
        // OnSightDatabaseHelper.LAST_UPGRADED_VERSION, and the drop discards all stored groups.
        if (oldestCompatibleVersion < OnSightDatabaseHelper.LAST_UPGRADED_VERSION) {
           database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
          onCreate(database);
        }
    }
}
