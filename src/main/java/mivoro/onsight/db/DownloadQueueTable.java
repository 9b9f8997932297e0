/*
 * Defines a queue table of URLs to download, where each row has a retry count, the time it was
 * added, a time to wait until, and the object id and type it relates to. Apart from the
 * autoincrement key there are no indexes, and onUpgrade empties the queue by rebuilding the table
 * when compatVersion is below LAST_UPGRADED_VERSION.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DownloadQueueTable {

    // Database table
    public static final String TABLE_NAME = "DownloadQueue";

    public static final String COLUMN_ID = "_id";

    public static final String URL = "url";

    public static final String RETRY_COUNT = "retry_count";

    public static final String DATE_ADDED = "date_added";

    public static final String WAIT_UNTIL = "wait_until";

    public static final String OBJECT_ID = "object_id";

    public static final String TYPE = "type";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" + COLUMN_ID + " integer primary key autoincrement, " + URL + " text, " + RETRY_COUNT + " integer default 0, " + DATE_ADDED + " string, " + WAIT_UNTIL + " string, " + OBJECT_ID + " real, " + TYPE + " string " + ");";

    /**
     * Seven columns in schema order, so cursor indexes 0 to 6 follow this array.
     */
    public static String[] Columns = {COLUMN_ID, URL, RETRY_COUNT, DATE_ADDED, WAIT_UNTIL, OBJECT_ID, TYPE
    };

    public static void onCreate(SQLiteDatabase database) {
        // retry_count starts at 0 when an insert omits it. date_added, wait_until and type are
        // declared string, which SQLite maps to NUMERIC affinity, so a value that reads as a
        // number is stored as a number, not as text.
        database.execSQL(DATABASE_CREATE);
        Log.v("ImageDownload", "DownloadQueueTable created");
    }

    /**
     * Pending downloads are lost only on the drop path, that is, when compatVersion is below
     * LAST_UPGRADED_VERSION.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion, int compatVersion) {
        Log.w(DownloadQueueTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will NOT destroy all old data");
        int lastVersion = OnSightDatabaseHelper.LAST_UPGRADED_VERSION;

        if (compatVersion < lastVersion) {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(database);
        }

    }
}
