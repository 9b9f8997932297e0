/*
 * Defines the SQLite schema linking scheduled activities to forms, with a projection array, a
 * create statement and static create and upgrade hooks. onCreate builds the table and non-unique
 * indexes on subscriber_id and object_id. onUpgrade drops and recreates the table, emptying it,
 * only when dataVersion is below OnSightDatabaseHelper.LAST_UPGRADED_VERSION.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ScheduledActivityFormTable 
{
	public static final String TABLE_NAME = "ScheduledActivityForm";
	
	public static final String COLUMN_ID="_id";
	public static final String STATUS="status";
	public static final String SCHEDULED_ACTIVITY_ID="scheduled_activity_id";
	public static final String FORM_ID="form_id";
	public static final String POSITION="position";
	public static final String MODIFIED_AT="modified_at";
	public static final String CREATED_AT="created_at";
	public static final String SUBSCRIBER_ID = "subscriber_id";
	public static final String OBJECT_ID = "object_id";

	/**
	 * Holds the same nine columns as DATABASE_CREATE but in a different order: status is followed
	 * by scheduled_activity_id here and by modified_at there. Cursor positions from this
	 * projection therefore differ from table positions, so values are read by column name.
	 */
	public static String[] Columns = {
		COLUMN_ID,STATUS,SCHEDULED_ACTIVITY_ID,FORM_ID,POSITION,MODIFIED_AT,CREATED_AT,SUBSCRIBER_ID,OBJECT_ID
	};

	/**
	 * autoincrement keeps the _id values of deleted rows from being reused. object_id defaults to
	 * -1 when an insert omits it, and its index is not unique, so many rows can share -1.
	 */
	private static final String DATABASE_CREATE = 
			"create table "+TABLE_NAME+"("+
					COLUMN_ID+" integer primary key autoincrement, "+
					STATUS+" text , "+
					MODIFIED_AT+" text , "+
					CREATED_AT+" text , "+
					SCHEDULED_ACTIVITY_ID+ " integer , "+
					FORM_ID+" integer , "+
					POSITION+" integer , "+
					SUBSCRIBER_ID+" real , "+
					OBJECT_ID+" real default -1"+
					");";
	
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
		database.execSQL("CREATE INDEX IDX_ScheduledActivityForm_SUBSCRIBER_ID ON "+TABLE_NAME+"("+SUBSCRIBER_ID+");");
		database.execSQL("CREATE INDEX IDX_ScheduledActivityForm_OBJECT_ID ON "+TABLE_NAME+"("+OBJECT_ID+");");
		Log.v(ScheduledActivityFormTable.class.getName(), "ScheduledActivityFormTable created");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion, int dataVersion) {
		Log.w(ScheduledActivityFormTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will NOT destroy all old data");
		if(dataVersion < OnSightDatabaseHelper.LAST_UPGRADED_VERSION){
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(database);
		}
	}
}
