/*
 * Defines the schema of a table of named custom-field values linked to accounts, along with its
 * create and upgrade steps. Callers pass an open database to onCreate when the database is first
 * built and to onUpgrade on a version change. Both run plain SQL through execSQL, and onUpgrade
 * reuses onCreate so a rebuilt table gets the same columns and indexes as a new one.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AccountCustomFieldTable {
    public static final String TABLE_NAME = "AccountCustomField";
    public static final String COLUMN_ID = "_id";
    public static final String NAME = "name";
    public static final String MODIFIED_AT = "modified_at";
    public static final String CREATED_AT = "created_at";
    public static final String SUBSCRIBER_ID = "subscriber_id";
    public static final String OBJECT_ID = "object_id";
    public static final String VALUE= "value";
    public static final String TO_BE_DELETED = "to_be_deleted";
    public static final String ACCOUNT_ID = "account_id";

    /**
     * The order matches the create statement, so cursor positions from a query using this
     * projection follow the table layout.
     */
    public static String[] Columns=new String[] { COLUMN_ID, NAME,MODIFIED_AT, CREATED_AT, SUBSCRIBER_ID, OBJECT_ID, VALUE, TO_BE_DELETED, ACCOUNT_ID};

    /**
     * No column is declared not null, so an insert may omit any of them; object_id then defaults
     * to -1 and to_be_deleted to 0.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME
            // sqlite type are dynamic, so real is inclusive of long and
            // short/int
            + "("+ COLUMN_ID +" integer primary key autoincrement"
            + ", "+ NAME +" text "
            + ", "+ MODIFIED_AT +" text "
            + ", "+ CREATED_AT +" text "
            + ", "+ SUBSCRIBER_ID +" real "
            + ", "+ OBJECT_ID +" real default -1 "
            + "," + VALUE + " text " //Custom Field Value
            + ", "+ TO_BE_DELETED +" integer default 0 "
            + ", "+ ACCOUNT_ID +" real" +
            ");";
    public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
        //indexes go here
        database.execSQL("CREATE INDEX IDX_"+TABLE_NAME+"_SUBSCRIBER_ID ON "+TABLE_NAME+"(" + SUBSCRIBER_ID +");");
        // This index is not unique, so several rows may share an object_id, including the default
        // -1.
        database.execSQL("CREATE INDEX IDX_"+TABLE_NAME+"_OBJECT_ID ON "+TABLE_NAME+"(" + OBJECT_ID +");");
        Log.v("AccountCustomFieldData", "AccountCustomFieldTable created");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion, int oldestCompatibleVersion) {
		Log.w(AccountCustomFieldTable.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will NOT destroy all old data");
        // The table is rebuilt only when oldestCompatibleVersion is below
        // OnSightDatabaseHelper.LAST_UPGRADED_VERSION, and the drop discards every stored row;
        // otherwise the table is left as it is.
        if (oldestCompatibleVersion < OnSightDatabaseHelper.LAST_UPGRADED_VERSION) {
           database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
          onCreate(database);
        }
    }
}
