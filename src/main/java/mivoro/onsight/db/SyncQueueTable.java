/*
 * Defines the SyncQueue table's name, column names and schema, and creates or rebuilds it on a
 * given SQLiteDatabase. onUpgrade drops the table and then calls onCreate, so every upgrade leaves
 * an empty queue.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SyncQueueTable {
	public static final String TABLE_NAME = "SyncQueue";

	public static final String COLUMN_ID = "_id";
	public static final String ACTION = "action";
	public static final String OBJECT_ID = "object_id";
	public static final String RETRY_COUNT = "retry_count";

	public static final String TYPE = "type";

	public static final String DATE_ADDED = "date_added";
	public static final String WAIT_UNTIL = "wait_until";

	/**
	 * Columns follows the column order of DATABASE_CREATE, from _id first to wait_until last.
	 */
	public static String[] Columns = { COLUMN_ID, ACTION, OBJECT_ID,
			RETRY_COUNT, TYPE, DATE_ADDED, WAIT_UNTIL };
	
	/**
	 * With autoincrement, SQLite does not reuse the _id of a deleted row for a new one.
	 */
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "("
			+ COLUMN_ID + " integer primary key autoincrement, "+ ACTION+ " text, "+ OBJECT_ID+ " real, "+ RETRY_COUNT+
 			" integer, "+ TYPE+" integer, "+DATE_ADDED+
 			" string, "+  WAIT_UNTIL  + " string );";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
 
		Log.v("ProductData", "SyncQueueTable created");

	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w(SyncQueueTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// The drop happens whatever oldVersion and newVersion are; the two versions are only
		// logged.
		database.execSQL("DROP TABLE IF EXISTS " +TABLE_NAME);
		onCreate(database);
	}
}
