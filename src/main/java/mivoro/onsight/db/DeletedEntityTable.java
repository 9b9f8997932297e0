/*
 * Defines the table that records deleted entities by entity_type and entity_id, along with the
 * column names, a projection, and create and upgrade routines. The upgrade drops and rebuilds the
 * table when compatVersion is below the helper's LAST_UPGRADED_VERSION.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DeletedEntityTable {
    // Database table
    public static final String TABLE_NAME = "DeletedEntity";

    public static final String ENTITY_ID = "entity_id";

    public static final String MODIFIED_AT = "modified_at";

    public static final String ENTITY_TYPE = "entity_type";

    public static final String CREATED_AT = "created_at";

    public static final String SUBSCRIBER_ID = "subscriber_id";

    public static final String COLUMN_ID = "_id";

    public static final String OBJECT_ID = "object_id";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key" + ", " + SUBSCRIBER_ID + " real" + ", " + ENTITY_TYPE + " text" + ", " + ENTITY_ID + " real" + ", " + MODIFIED_AT + " text" + ", " + CREATED_AT + " text" + ", " + OBJECT_ID + " real" + ");";

    /**
     * Seven columns, in the same order as the create statement, so cursor indexes 0 to 6 follow
     * this array.
     */
    public static String[] Columns = {COLUMN_ID, SUBSCRIBER_ID, ENTITY_TYPE, ENTITY_ID, MODIFIED_AT, CREATED_AT, OBJECT_ID};

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        String subscriberIndex = "CREATE INDEX IDX_" + TABLE_NAME + "_SUBSCRIBER_ID ON " + TABLE_NAME + "(" + SUBSCRIBER_ID + ");";
        database.execSQL(subscriberIndex);
        // This unique index rejects a second row with the same non-null object_id. The column
        // allows NULL, and SQLite treats NULLs as distinct in a unique index, so several rows
        // without an object_id can coexist.
        String objectIndex = "CREATE UNIQUE INDEX IDX_" + TABLE_NAME + "_OBJECT_ID ON " + TABLE_NAME + "(" + OBJECT_ID + ");";
        database.execSQL(objectIndex);
        Log.v("ProductData", TABLE_NAME + " created");
    }

    /**
     * Stored rows survive only when compatVersion is at or above LAST_UPGRADED_VERSION. Below
     * that, the table is dropped and recreated empty, for example compatVersion 2 against a helper
     * value of 4.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion, int compatVersion) {
        Log.w(DeletedEntityTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will NOT destroy all old data");
        int lastVersion = OnSightDatabaseHelper.LAST_UPGRADED_VERSION;
        if (compatVersion < lastVersion) {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(database);
        }
    }

}
