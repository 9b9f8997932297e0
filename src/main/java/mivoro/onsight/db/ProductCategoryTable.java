/*
 * Declares the ProductCategory table, which holds categories keyed by object_id and linked to a
 * parent through parent_category_id. onCreate builds the table and three indexes. onUpgrade either
 * rebuilds the table from scratch or, when the table is kept, adds the item_count column if it is
 * missing. ColumnAlreadyExists supplies that check by reading the column names of a query result.
 */
package mivoro.onsight.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ProductCategoryTable {
    public static final String TABLE_NAME = "ProductCategory";
    public static final String COLUMN_ID = "_id";
    public static final String SUBSCRIBER_ID = "subscriber_id";
    public static final String PARENT_CATEGORY_ID = "parent_category_id";
    public static final String NAME = "name";
    public static final String BLURB = "blurb";
    public static final String PRIMARY_IMAGE = "primaryImage";
    public static final String STATUS = "status";
    public static final String IMAGE_LOCATION = "imagelocation";
    public static final String CREATED_AT = "created_at";
    public static final String MODIFIED_AT = "modified_at";
    public static final String CREATED_BY = "created_by";
    public static final String MODIFIED_BY = "modified_by";
    public static final String OBJECT_ID = "object_id";
    public static final String TYPE = "type";
    /**
     * Defaults to -1 both in DATABASE_CREATE and in the ALTER statement in onUpgrade, so rebuilt
     * tables and altered tables agree on rows that never set it.
     */
    public static final String ITEM_COUNT = "item_count";

    public static String[] Columns = {
            COLUMN_ID,
            SUBSCRIBER_ID,
            PARENT_CATEGORY_ID,
            NAME,
            BLURB,
            PRIMARY_IMAGE,
            STATUS,
            IMAGE_LOCATION,
            CREATED_AT,
            MODIFIED_AT,
            CREATED_BY,
            MODIFIED_BY,
            OBJECT_ID,
            TYPE,
            ITEM_COUNT
    };
    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key, "
            + SUBSCRIBER_ID + " real not null, "
            + PARENT_CATEGORY_ID + " real, "
            + NAME + " text not null, "
            + BLURB + " text, "
            + PRIMARY_IMAGE + " text, "
            + STATUS + " integer, "
            + IMAGE_LOCATION + " text, "
            + CREATED_AT + " text not null, "
            + MODIFIED_AT + " text not null, "
            + CREATED_BY + " text, "
            + MODIFIED_BY + " text, "
            + OBJECT_ID + " real, "
            + TYPE + " text, "
            + ITEM_COUNT + " integer default -1"
            + ");";

    /**
     * Inserts fail without name, created_at and modified_at, which are declared not null.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        database.execSQL(
                "CREATE INDEX IDX_ProductCategory_SUBSCRIBER_ID ON ProductCategory" +
                        "(subscriber_id);"
        );
        // Rejects a second row with the same non-null object_id; rows whose object_id is NULL are
        // not restricted.
        database.execSQL(
                "CREATE UNIQUE INDEX IDX_ProductCategory_OBJECT_ID ON ProductCategory" +
                        "(object_id);"
        );
        // Supports looking up the children of a category by parent_category_id.
        database.execSQL(
                "CREATE INDEX IDX_ProductCategory_PARENT_CATEGORY_ID ON ProductCategory" +
                        "(parent_category_id);"
        );

        Log.v("ProductData", "ProductCategoryTable created");
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion, int app_version) {
        Log.w(ProductCategoryTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will NOT destroy all old data");
        // Below 255 the table is rebuilt empty, and the item_count check is skipped because
        // onCreate already declares that column.
        if (app_version < OnSightDatabaseHelper.LAST_UPGRADED_VERSION) {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(database);
        } else {
            // For example, an upgrade from 3 to 7 gives newVersion 7, which is at least 4, so the
            // column is added when ColumnAlreadyExists reports it absent. The check makes a
            // repeated run harmless, since adding an existing column would fail.
            if (newVersion >= 4 && !ColumnAlreadyExists(database, TABLE_NAME, ITEM_COUNT)) {
                // SQLite fills every existing row with the default -1 when it adds the column.
                database.execSQL("ALTER TABLE " + TABLE_NAME + " add " + ITEM_COUNT + " integer default -1");
            }
        }
    }

    /**
     * The table name is concatenated straight into the SQL; the only caller passes TABLE_NAME.
     */
    private static boolean ColumnAlreadyExists(SQLiteDatabase database, String tableName, String columnName) {
        //Check if table is already upgraded
        Cursor cursor = database.rawQuery("select * from " + tableName, null);
        // Reads only the result's column names, so the check works on an empty table too.
        // getColumnIndex returns -1 when the name is not among them.
        int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex == -1) {
            return false;
        } else {
            return true;
        }
    }
}
