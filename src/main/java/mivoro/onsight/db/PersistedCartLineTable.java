/*
 * Declares the PersistedCartLine table: its column-name constants, its create statement, and the
 * create and upgrade hooks that OnSightDatabaseHelper calls. Each row requires cart_id,
 * subscriber_id and product_id and may carry a quantity and a position. No index is built on any
 * column.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class PersistedCartLineTable {
    public static final String TABLE_NAME = "PersistedCartLine";

    public static final String COLUMN_ID = "_id";
    public static final String CART_ID = "cart_id";
    public static final String SUBSCRIBER_ID = "subscriber_id";
    public static final String PRODUCT_ID = "product_id";
    public static final String QUANTITY = "quantity";
    public static final String POSITION = "position";
    public static final String CREATED_AT = "created_at";
    public static final String MODIFIED_AT = "modified_at";

    /**
     * Lists the columns in the same order as DATABASE_CREATE, so it can be passed whole as a query
     * projection.
     */
    public static String[] Columns = {
            COLUMN_ID,
            CART_ID,
            SUBSCRIBER_ID,
            PRODUCT_ID,
            QUANTITY,
            POSITION,
            CREATED_AT,
            MODIFIED_AT,
    };

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + "cart_id real not null, "
            + "subscriber_id real not null, "
            + "product_id real not null, "
            + "quantity integer, "
            + "position real, "
            + "created_at text, "
            + "modified_at text"
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        Log.v("PersistedCartLineData", "PersistedCartLineTable created");
    }

    /**
     * oldVersion and newVersion appear only in the log message; app_version alone decides whether
     * the table is rebuilt.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion, int app_version) {
        Log.w(PersistedCartLineTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will NOT destroy all old data");
        // Taking this branch discards every stored cart line. IF EXISTS keeps the drop from
        // failing when the table is missing, and onCreate then builds an empty table.
        if (app_version < OnSightDatabaseHelper.LAST_UPGRADED_VERSION) {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(database);
        }
    }
}
