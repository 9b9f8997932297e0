/*
 * Declares the ProductImage table, which holds image records tied to a product_id with a source,
 * location, caption and status. onCreate builds the table and indexes on subscriber_id, object_id
 * and product_id. onUpgrade drops and rebuilds them when app_version is below
 * LAST_UPGRADED_VERSION. created_at and modified_at are the only required columns.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ProductImageTable {
    public static final String TABLE_NAME = "ProductImage";
    public static final String COLUMN_ID = "_id";
    public static final String PRODUCT_ID = "product_id";
    public static final String SOURCE = "source";
    public static final String IMAGE_LOCATION = "imagelocation";
    public static final String CAPTION = "caption";
    public static final String STATUS = "status";
    public static final String CREATED_AT = "created_at";
    public static final String MODIFIED_AT = "modified_at";
    public static final String SUBSCRIBER_ID = "subscriber_id";
    public static final String OBJECT_ID = "object_id";

    /**
     * Lists the columns in the same order as DATABASE_CREATE.
     */
    public static String[] Columns = {
            COLUMN_ID,
            PRODUCT_ID,
            SOURCE,
            IMAGE_LOCATION,
            CAPTION,
            STATUS,
            CREATED_AT,
            MODIFIED_AT,
            SUBSCRIBER_ID,
            OBJECT_ID
    };

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key, "
            + PRODUCT_ID + " real, "
            + SOURCE + " text, "
            + IMAGE_LOCATION + " text, "
            + CAPTION + " text, "
            + STATUS + " text, "
            + CREATED_AT + " text not null, "
            + MODIFIED_AT + " text not null, "
            + SUBSCRIBER_ID + " real, "
            + OBJECT_ID + " real"
            + ");";

    /**
     * _id is "integer primary key" without autoincrement, so SQLite may reuse the id of a deleted
     * top row.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        database.execSQL(
                "CREATE INDEX IDX_ProductImage_SUBSCRIBER_ID ON ProductImage" +
                        "(subscriber_id);"
        );
        // Rejects duplicate non-null object_id values; object_id has no default, so NULLs can
        // repeat.
        database.execSQL(
                "CREATE UNIQUE INDEX IDX_ProductImage_OBJECT_ID ON ProductImage(object_id);"
        );
        // Supports fetching all images of one product by product_id.
        database.execSQL(
                "CREATE INDEX IDX_ProductImage_PRODUCT_ID ON ProductImage(product_id);"
        );

        Log.v("ProductData", "ProductImageTable created");
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion, int app_version) {
        Log.w(ProductImageTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will NOT destroy all old data");
        // Below 255 the table and its three indexes are dropped together and recreated empty,
        // which is why onCreate can reuse the same index names.
        if (app_version < OnSightDatabaseHelper.LAST_UPGRADED_VERSION) {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(database);
        }
    }
}
