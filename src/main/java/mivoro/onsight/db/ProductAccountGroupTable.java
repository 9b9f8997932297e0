/*
 * Declares the ProductAccountGroup table, which pairs a product_id with a group_id and stores
 * availability, price, discount and status for that pair. onCreate builds the table and its three
 * indexes, and onUpgrade drops and rebuilds it when app_version is below LAST_UPGRADED_VERSION.
 * Rows inserted without available, discount_percentage or object_id receive 0, 0 and -1.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ProductAccountGroupTable {
    public static final String TABLE_NAME = "ProductAccountGroup";

    public static final String COLUMN_ID = "_id";
    public static final String PRODUCT_ID = "product_id";
    public static final String GROUP_ID = "group_id";
    public static final String AVAILABLE = "available";
    public static final String PRICE = "price";
    public static final String DISCOUNT_PERCENTAGE = "discount_percentage";
    public static final String STATUS = "status";
    public static final String MODIFIED_AT = "modified_at";
    public static final String CREATED_AT = "created_at";
    public static final String SUBSCRIBER_ID = "subscriber_id";
    public static final String OBJECT_ID = "object_id";

    /**
     * Lists the columns in the same order as DATABASE_CREATE.
     */
    public static String[] Columns = {
            COLUMN_ID,
            PRODUCT_ID,
            GROUP_ID,
            AVAILABLE,
            PRICE,
            DISCOUNT_PERCENTAGE,
            STATUS,
            MODIFIED_AT,
            CREATED_AT,
            SUBSCRIBER_ID,
            OBJECT_ID
    };

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + PRODUCT_ID + " integer, "
            + GROUP_ID + " integer, "
            + AVAILABLE + " integer default 0, "
            + PRICE + " text, "
            + DISCOUNT_PERCENTAGE + " real default 0, "
            + STATUS + " text, "
            + MODIFIED_AT + " text, "
            + CREATED_AT + " text, "
            + SUBSCRIBER_ID + " real, "
            + OBJECT_ID + " real default -1"
            + ");";


    /**
     * The CREATE INDEX statements have no IF NOT EXISTS, so this method fails if the indexes
     * already exist. onUpgrade calls it only after DROP TABLE, and in SQLite dropping a table also
     * removes its indexes, so the same names can be created again.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        database.execSQL(
                "CREATE INDEX IDX_ProductAccountGroup_SUBSCRIBER_ID ON ProductAccountGroup" +
                        "(subscriber_id);"
        );
        // Composite index for lookups that filter on subscriber_id and group_id together. Index
        // names share one namespace across the whole database, so every table's index names must
        // differ.
        database.execSQL(
                "CREATE INDEX IDX_ProductAccountGroup_SUBSCRIBER_GROUP ON ProductAccountGroup" +
                        "(subscriber_id,group_id);"
        );
        // Not unique, because object_id defaults to -1 and many rows can hold that value at once.
        database.execSQL(
                "CREATE INDEX IDX_ProductAccountGroup_OBJECT_ID ON ProductAccountGroup" +
                        "(object_id);"
        );
        Log.v("ProductData", "ProductAccountGroupTable created");
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion, int app_version) {
        Log.w(ProductAccountGroupTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will NOT destroy all old data");
        // Rebuilding discards all stored product-group prices and flags.
        if (app_version < OnSightDatabaseHelper.LAST_UPGRADED_VERSION) {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(database);
        }
    }
}
