/*
 * Declares the ProductAssociation table, where each row links a product_id to a related_product_id
 * with a type and a quantity. onCreate builds the table, a subscriber index and a unique object_id
 * index, and onUpgrade drops and rebuilds them when app_version is below LAST_UPGRADED_VERSION.
 * subscriber_id is the only required column.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ProductAssociationTable {
    public static final String TABLE_NAME = "ProductAssociation";

    public static final String COLUMN_ID = "_id";
    public static final String SUBSCRIBER_ID = "subscriber_id";
    public static final String PRODUCT_ID = "product_id";
    public static final String RELATED_PRODUCT_ID = "related_product_id";
    public static final String TYPE = "type";
    public static final String MODIFIED_AT = "modified_at";
    public static final String CREATED_AT = "created_at";
    public static final String QUANTITY = "quantity";
    public static final String OBJECT_ID = "object_id";

    /**
     * Lists the columns in the same order as DATABASE_CREATE.
     */
    public static String[] Columns = {
            COLUMN_ID,
            SUBSCRIBER_ID,
            PRODUCT_ID,
            RELATED_PRODUCT_ID,
            TYPE,
            MODIFIED_AT,
            CREATED_AT,
            QUANTITY,
            OBJECT_ID
    };

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key, "
            + SUBSCRIBER_ID + " real not null, "
            + PRODUCT_ID + " real, "
            + RELATED_PRODUCT_ID + " real, "
            + TYPE + " text, "
            + MODIFIED_AT + " text , "
            + CREATED_AT + " text , "
            + QUANTITY + " integer, "
            + OBJECT_ID + " real"
            + ");";


    /**
     * Unlike several sibling tables, _id here is "integer primary key" without autoincrement, so
     * SQLite assigns one more than the largest current rowid. An id freed by deleting the top row
     * can therefore be reused.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        database.execSQL(
                "CREATE INDEX IDX_ProductAssociation_SUBSCRIBER_ID ON ProductAssociation" +
                        "(subscriber_id);"
        );
        // Inserting a second row with the same non-null object_id fails. object_id has no default,
        // so rows inserted without it hold NULL, and SQLite allows any number of NULLs in a unique
        // index.
        database.execSQL(
                "CREATE UNIQUE INDEX IDX_ProductAssociation_OBJECT_ID ON ProductAssociation" +
                        "(object_id);"
        );

        Log.v("ProductAssociationData", "ProductAssociationTable created");
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion, int app_version) {
        Log.w(ProductAssociationTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will NOT destroy all old data");
        // Runs only when app_version is below 255; the drop removes both indexes together with the
        // table, so onCreate can recreate them under the same names.
        if (app_version < OnSightDatabaseHelper.LAST_UPGRADED_VERSION) {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(database);
        }
    }
}
