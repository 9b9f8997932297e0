/*
 * Describes a LogQueue table of event name, event info and object_id rows, and the hooks that
 * create it and, on upgrade, drop and recreate it when minAllowed is below
 * OnSightDatabaseHelper.LAST_UPGRADED_VERSION.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class LogQueueTable {

	public static final String TABLE_NAME = "LogQueue";
	public static final String COLUMN_ID = "_id";


	public static final String EVENT_NAME = "event_name";
	public static final String EVENT_INFO = "event_info";

	public static final String OBJECT_ID = "object_id";

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" + COLUMN_ID + " integer primary key autoincrement, " + EVENT_NAME + " text, " + EVENT_INFO + " text, " + OBJECT_ID + " real );";

	public static String[] Columns = { COLUMN_ID, EVENT_NAME, EVENT_INFO, OBJECT_ID };


	/**
	 * Creates only the table; unlike the other tables here it gets no indexes, and object_id has
	 * no default, so omitted values are null.
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
		Log.v(TABLE_NAME, TABLE_NAME + "Table created");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion, int minAllowed) {
		Log.w(DownloadQueueTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will NOT destroy all old data");
		if (minAllowed < OnSightDatabaseHelper.LAST_UPGRADED_VERSION) {
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(database);
		}

	}

}
