/*
 * Defines the table of document lines, with one row per line holding quantity, unit and discounted
 * costs, the line total, tax, a description, notes, position and the ids of the product and
 * document it belongs to. onCreate adds three non-unique indexes, one of them on document_id so
 * that all lines of one document can be found without a full scan. onUpgrade drops and rebuilds
 * the table when compatVersion is below the helper's LAST_UPGRADED_VERSION.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DocumentLineTable {
    // Database table
    public static final String TABLE_NAME = "DocumentLine";

    public static final String MODIFIED_AT = "modified_at";

    public static final String CREATED_AT = "created_at";

    public static final String QUANTITY = "quantity";

    public static final String INVOICED_QUANTITY = "invoiced_quantity";

    public static final String UNIT_COST = "unit_cost";

    public static final String LINE_ITEM_UNIT_COST = "line_item_unit_cost";

    public static final String DISCOUNT_PERCENTAGE = "discount_percentage";

    public static final String DISCOUNT_UNIT_COST = "discount_unit_cost";

    public static final String LINE_TOTAL = "line_total";

    public static final String TOTAL_TAX = "total_tax";

    public static final String DESCRIPTION = "description";

    public static final String PRODUCT_ID = "product_id";

    public static final String DOCUMENT_ID = "document_id";

    public static final String SUBSCRIBER_ID = "subscriber_id";

    public static final String COLUMN_ID = "_id";

    public static final String OBJECT_ID = "object_id";

    public static final String IMAGE = "image";

    public static final String PRODUCT_CODE = "product_code";

    public static final String NOTES = "notes";

    public static final String POSITION = "position";

    public static final String LINE_TAXABLE = "line_taxable";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key autoincrement, " + MODIFIED_AT + " text, "
            + CREATED_AT + " text, " + QUANTITY + " real, " + INVOICED_QUANTITY + " integer, "
            + UNIT_COST + " real, " + LINE_ITEM_UNIT_COST + " real, " + DISCOUNT_PERCENTAGE + " real, "
            + DISCOUNT_UNIT_COST + " real, " + LINE_TOTAL + " real, " + TOTAL_TAX + " real, "
            + DESCRIPTION + " text, " + NOTES + " text, " + POSITION + " integer, "
            + PRODUCT_ID + " real, " + DOCUMENT_ID + " real, " + SUBSCRIBER_ID + " real, "
            + OBJECT_ID + " real default -1, " + IMAGE + " text, " + PRODUCT_CODE + " text, " + LINE_TAXABLE + " integer "
            + ");";

    /**
     * The order here differs from the create statement: notes and position come after
     * product_code, at cursor indexes 18 and 19, where the schema has them after description. Code
     * that reads a cursor by index must follow this array, not the schema.
     */
    public static String[] Columns = {COLUMN_ID, MODIFIED_AT, CREATED_AT, QUANTITY, INVOICED_QUANTITY,
            UNIT_COST, LINE_ITEM_UNIT_COST, DISCOUNT_PERCENTAGE, DISCOUNT_UNIT_COST, LINE_TOTAL, TOTAL_TAX,
            DESCRIPTION, PRODUCT_ID, DOCUMENT_ID, SUBSCRIBER_ID, OBJECT_ID, IMAGE, PRODUCT_CODE, NOTES, POSITION, LINE_TAXABLE
    };

    public static void onCreate(SQLiteDatabase database) {
        // quantity is declared real while invoiced_quantity is integer, and line_taxable is an
        // integer column too. When an insert gives no object_id, SQLite stores the default -1.
        database.execSQL(DATABASE_CREATE);
        String subscriberIndex = "CREATE INDEX IDX_" + TABLE_NAME + "_SUBSCRIBER_ID ON " + TABLE_NAME + "(" + SUBSCRIBER_ID + ");";
        database.execSQL(subscriberIndex);

        // This index is not unique, so many lines can share an object_id, including the default -1
        // that lines inserted without one receive.
        String objectIndex = "CREATE INDEX IDX_" + TABLE_NAME + "_OBJECT_ID ON " + TABLE_NAME + "(" + OBJECT_ID + ");";
        database.execSQL(objectIndex);

        // Fetching one document's lines filters on document_id, and this index lets that query
        // avoid scanning the whole table.
        String documentIndex = "CREATE INDEX IDX_" + TABLE_NAME + "_DOCUMENT_ID ON " + TABLE_NAME + "(" + DOCUMENT_ID + ");";
        database.execSQL(documentIndex);
        Log.v("ProductData", "DocumentLineTable created");
    }

    /**
     * The drop-and-recreate path loses every line. It runs only when compatVersion is below
     * LAST_UPGRADED_VERSION, for example 1 against 3, and a higher value leaves the table as it
     * is.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion, int compatVersion) {
        Log.w(DocumentLineTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will NOT destroy all old data");
        int lastVersion = OnSightDatabaseHelper.LAST_UPGRADED_VERSION;
        if (compatVersion < lastVersion) {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(database);
        }
    }

}
