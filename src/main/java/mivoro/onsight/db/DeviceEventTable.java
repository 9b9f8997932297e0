/*
 * Defines the table of device events, where each row holds an event code, event data text, an
 * event date and a device date, and the device, platform, location and app version it came from.
 * onCreate creates only the table, with no extra indexes, so a lookup by subscriber_id or user_id
 * scans every row.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DeviceEventTable {
    // Database table
    public static final String TABLE_NAME = "DeviceEvent";

    public static final String EVENT_CODE = "event_code";

    public static final String EVENT_DATA = "event_data";

    public static final String EVENT_DATE = "event_date";

    public static final String SUBSCRIBER_ID = "subscriber_id";

    public static final String COLUMN_ID = "_id";

    public static final String USER_ID = "user_id";

    public static final String PLATFORM = "platform";

    public static final String DEVICE = "device";

    public static final String LOCATION = "location";

    public static final String APP_VERSION = "app_version";

    public static final String DEVICE_DATE = "device_date";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" + COLUMN_ID + " integer primary key autoincrement" + ", " + EVENT_DATE + " text" + ", " + SUBSCRIBER_ID + " real" + ", " + USER_ID + " real" + ", " + DEVICE + " text" + ", " + PLATFORM + " text" + ", " + LOCATION + " text" + ", " + APP_VERSION + " text" + ", " + EVENT_CODE + " text" + ", " + EVENT_DATA + " text" + ", " + DEVICE_DATE + " text" + ");";

    /**
     * Eleven columns in schema order, so cursor indexes 0 to 10 match this array when it is used
     * as the projection.
     */
    public static String[] Columns = {COLUMN_ID, EVENT_DATE, SUBSCRIBER_ID, USER_ID, DEVICE, PLATFORM, LOCATION, APP_VERSION, EVENT_CODE, EVENT_DATA, DEVICE_DATE
    };

    public static void onCreate(SQLiteDatabase database) {
        // With AUTOINCREMENT on _id, SQLite never hands out the id of a deleted row again, because
        // it tracks the highest id used in its sqlite_sequence table.
        database.execSQL(DATABASE_CREATE);
        Log.v("Database", "DeviceEventTable created");
    }

    /**
     * When compatVersion is below LAST_UPGRADED_VERSION, every stored event is lost because the
     * table is dropped and recreated. oldVersion and newVersion only feed the log message.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion, int compatVersion) {
        Log.w(DeviceEventTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will NOT destroy all old data");

        int lastVersion = OnSightDatabaseHelper.LAST_UPGRADED_VERSION;
        if (compatVersion < lastVersion) {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(database);
        }
    }

}
