/*
 * Declares the PersistedCart table: its column-name constants, its create statement, and the
 * create and upgrade hooks that OnSightDatabaseHelper calls. Only subscriber_id is required, and
 * no index is built on any column.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class PersistedCartTable {
    public static final String TABLE_NAME = "PersistedCart";

    public static final String COLUMN_ID = "_id";
    public static final String SUBSCRIBER_ID = "subscriber_id";
    public static final String NAME = "name";
    public static final String CREATED_BY_ID = "created_by_id";
    public static final String CREATED_AT = "created_at";
    public static final String MODIFIED_AT = "modified_at";

    /**
     * Lists the columns in the same order as DATABASE_CREATE, so it can serve as a full query
     * projection.
     */
    public static String[] Columns = {
            COLUMN_ID,
            SUBSCRIBER_ID,
            NAME,
            CREATED_BY_ID,
            CREATED_AT,
            MODIFIED_AT,
    };

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + "subscriber_id real not null, "
            + "name text, "
            + "created_by_id text, "
            + "created_at text, "
            + "modified_at text"
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        Log.v("PersistedCartData", "PersistedCartTable created");
    }

    /**
     * The version arguments feed only the log message; the rebuild depends on app_version alone.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion, int app_version) {
        Log.w(PersistedCartTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will NOT destroy all old data");
        // When app_version is below 255, every saved cart row is discarded and an empty table is
        // recreated.
        if (app_version < OnSightDatabaseHelper.LAST_UPGRADED_VERSION) {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(database);
        }
    }
}
