/*
 * Defines the SQLite schema for customer check-in rows: column-name constants, a private create
 * statement and the Columns projection. onCreate builds the table and then two indexes on it.
 * onUpgrade calls onCreate again after dropping the table, but only when the compat version it is
 * given is below the helper's LAST_UPGRADED_VERSION.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class CustomerCheckInTable {
    // Database table
    public static final String TABLE_NAME = "CustomerCheckIn";

    public static final String CHECK_IN_LOCATION = "check_in_location";

    public static final String CHECK_IN_DATE = "check_in_date";

    public static final String CHECK_OUT_DATE = "check_out_date";

    public static final String CREATED_BY = "created_by";

    public static final String MODIFIED_BY = "modified_by";

    public static final String CHECK_OUT_LOCATION = "check_out_location";

    public static final String CREATED_AT = "created_at";

    public static final String MODIFIED_AT = "modified_at";

    public static final String ACCOUNT_ID = "account_id";

    public static final String USER_ID = "user_id";

    public static final String ACCOUNT_UNIQUE_ID = "account_unique_id";

    public static final String SUBSCRIBER_ID = "subscriber_id";

    public static final String UNIQUE_ID = "unique_id";

    public static final String COLUMN_ID = "_id";

    public static final String OBJECT_ID = "object_id";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" + COLUMN_ID + " integer primary key, " + SUBSCRIBER_ID + " real not null, " + ACCOUNT_ID + " real not null, " + USER_ID + " real not null, " + ACCOUNT_UNIQUE_ID + " text not null, " + UNIQUE_ID + " text not null, " + CHECK_IN_LOCATION + " text, " + CHECK_IN_DATE + " text not null, " + CHECK_OUT_DATE + " text not null, " + CREATED_AT + " text not null, " + MODIFIED_AT + " text not null, " + CREATED_BY + " text, " + MODIFIED_BY + " text, " + CHECK_OUT_LOCATION + " text, " + OBJECT_ID + " real " + ");";

    /**
     * Lists all 15 columns in the same order as the create statement. A query that uses this
     * projection returns them at cursor indexes 0 to 14 in this order, so a new column has to be
     * added both here and in the create statement.
     */
    public static String[] Columns = {COLUMN_ID, SUBSCRIBER_ID, ACCOUNT_ID, USER_ID, ACCOUNT_UNIQUE_ID, UNIQUE_ID, CHECK_IN_LOCATION, CHECK_IN_DATE, CHECK_OUT_DATE, CREATED_AT, MODIFIED_AT, CREATED_BY, MODIFIED_BY, CHECK_OUT_LOCATION, OBJECT_ID
    };

    public static void onCreate(SQLiteDatabase database) {
        // The table is created before the indexes because they refer to it. The statement has no
        // IF NOT EXISTS, so it throws if the table is already there. Subscriber, account and user
        // ids, both unique ids and the four date columns are NOT NULL, so an insert that leaves
        // any of them out fails.
        database.execSQL(DATABASE_CREATE);
        String subscriberIndex = "CREATE INDEX IDX_" + TABLE_NAME + "_SUBSCRIBER_ID ON " + TABLE_NAME + "(" + SUBSCRIBER_ID + ");";
        database.execSQL(subscriberIndex);

        // Unlike the subscriber index, this index is unique, so inserting a second row with an
        // existing unique_id fails with a constraint error.
        String uniqueIndex = "CREATE UNIQUE INDEX IDX_" + TABLE_NAME + "_UNIQUE_ID ON " + TABLE_NAME + "(" + UNIQUE_ID + ");";
        database.execSQL(uniqueIndex);

        Log.v("CheckInData", "CustomerCheckInTable created");
    }


    /**
     * oldVersion and newVersion appear only in the log, and compatVersion alone decides. For
     * example, compatVersion 3 with LAST_UPGRADED_VERSION 5 drops every check-in and recreates the
     * table empty, while a compatVersion of 5 or more leaves the stored rows as they are.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion, int compatVersion) {
        Log.w(CustomerCheckInTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will NOT destroy all old data");
        int lastVersion = OnSightDatabaseHelper.LAST_UPGRADED_VERSION;

        if (compatVersion < lastVersion) {
            // Dropping the table also drops its indexes, so onCreate can reuse the same index
            // names without a name clash.
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(database);
        }
    }

}
