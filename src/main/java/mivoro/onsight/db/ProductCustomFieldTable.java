/*
 * Declares the ProductCustomField table, which stores name and value pairs attached to a
 * product_id. onCreate builds the table with a subscriber index and an object_id index, and
 * onUpgrade drops and rebuilds it when app_version is below LAST_UPGRADED_VERSION. New rows
 * default object_id to -1 and to_be_deleted to 0 unless the insert sets them.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ProductCustomFieldTable {

    public static final String TABLE_NAME = "ProductCustomField";

    public static final String COLUMN_ID = "_id";
    public static final String NAME = "name";
    public static final String MODIFIED_AT = "modified_at";
    public static final String CREATED_AT = "created_at";
    public static final String SUBSCRIBER_ID = "subscriber_id";
    public static final String OBJECT_ID = "object_id";
    public static final String VALUE = "value";
    public static final String TO_BE_DELETED = "to_be_deleted";
    public static final String PRODUCT_ID = "product_id";

    /**
     * Lists the columns in the same order as DATABASE_CREATE.
     */
    public static String[] Columns = {
            COLUMN_ID,
            NAME,
            MODIFIED_AT,
            CREATED_AT,
            SUBSCRIBER_ID,
            OBJECT_ID,
            VALUE,
            TO_BE_DELETED,
            PRODUCT_ID
    };

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + NAME + " text , "
            + MODIFIED_AT + " text , "
            + CREATED_AT + " text , "
            + SUBSCRIBER_ID + " real , "
            + OBJECT_ID + " real default -1 ,"
            + VALUE + " text , "
            + TO_BE_DELETED + " integer default 0 , "
            + PRODUCT_ID + " real"
            + ");";

    /**
     * _id uses autoincrement, so SQLite never hands out an id already used by a deleted row.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        database.execSQL(
                "CREATE INDEX IDX_ProductCustomField_SUBSCRIBER_ID ON ProductCustomField" +
                        "(subscriber_id);"
        );
        // Not unique, since every row inserted without an object_id shares the default -1.
        database.execSQL(
                "CREATE INDEX IDX_ProductCustomField_OBJECT_ID ON ProductCustomField" +
                        "(object_id);"
        );
        Log.v("ProductCustomFieldData", "ProductCustomFieldTable created");
    }

    /**
     * The version arguments appear only in the log message; app_version alone decides.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion, int app_version) {
        Log.w(ProductCustomFieldTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will NOT destroy all old data");
        // Rebuilding discards all stored custom-field values, including rows with to_be_deleted
        // set.
        if (app_version < OnSightDatabaseHelper.LAST_UPGRADED_VERSION) {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(database);
        }
    }

}
