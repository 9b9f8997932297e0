/*
 * Defines the SQLite schema for individual occurrences of scheduled activities: column-name
 * constants, a projection array in create-statement order, and static create and upgrade hooks.
 * onCreate builds the table with an index on subscriber_id, a non-unique index on object_id and a
 * unique index on instance_key. onUpgrade leaves the table alone unless dataVersion is below
 * OnSightDatabaseHelper.LAST_UPGRADED_VERSION, in which case it drops the table and rebuilds it
 * empty.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ScheduledActivityInstanceTable 
{
	public static final String TABLE_NAME = "ScheduledActivityInstance";
	
	public static final String COLUMN_ID="_id";
	public static final String SCHEDULED_ACTIVITY_ID = "scheduled_activity_id";
	public static final String NAME="name";
	public static final String STATUS="status";
	public static final String FORMS="forms";
	public static final String USER_ID="user_id";
	public static final String ACCOUNT_ID="account_id";
	public static final String DUE_DATE="due_date";
	public static final String START_TIME="start_time";
	public static final String END_TIME="end_time";
	public static final String STARTED_AT="started_at";
	public static final String COMPLETED_AT="completed_at";
	public static final String COMPLETED_LOCATION="completed_location";
	public static final String SUBSCRIBER_ID="subscriber_id";
	public static final String MODIFIED_AT="modified_at";
	public static final String CREATED_AT="created_at";
	public static final String OBJECT_ID = "object_id";
	public static final String COMPLETE = "complete";
	public static final String UNIQUE_ID = "unique_id";
	public static final String INSTANCE_KEY = "instance_key";

	public static String[] Columns = {
		COLUMN_ID,SCHEDULED_ACTIVITY_ID,NAME,STATUS,USER_ID,ACCOUNT_ID,DUE_DATE,START_TIME,END_TIME,STARTED_AT,COMPLETED_AT, COMPLETED_LOCATION, SUBSCRIBER_ID,MODIFIED_AT,CREATED_AT, FORMS, OBJECT_ID, COMPLETE, UNIQUE_ID, INSTANCE_KEY
	};

	/**
	 * object_id defaults to -1 and complete to 0 when an insert omits them. due_date, start_time,
	 * end_time, started_at and completed_at are text, so SQL orders them as strings. user_id and
	 * account_id are integer while subscriber_id is real.
	 */
	private static final String DATABASE_CREATE = 
			"create table "+TABLE_NAME+"("+
					COLUMN_ID+" integer primary key autoincrement, "+
					SCHEDULED_ACTIVITY_ID+ " integer , "+
					NAME+" text , "+
					STATUS+" text , "+
					USER_ID+" integer , "+
					ACCOUNT_ID+" integer , "+
					DUE_DATE+" text , "+
					START_TIME+" text , "+
					END_TIME+" text , "+
					STARTED_AT+" text , "+
					COMPLETED_AT+" text , "+
					COMPLETED_LOCATION+" text , "+
					SUBSCRIBER_ID+" real , "+
					MODIFIED_AT+" text , "+
					CREATED_AT+" text , "+
					FORMS+" text , "+
					OBJECT_ID+" real default -1 ,"+
					COMPLETE+" integer default 0,"+
					UNIQUE_ID+" text, "+
					INSTANCE_KEY+" text"+
					");";
	
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
		database.execSQL("CREATE INDEX IDX_ScheduledActivityInstance_SUBSCRIBER_ID ON "+TABLE_NAME+"("+SUBSCRIBER_ID+");");
		// Not unique, so many instances can carry the default object_id of -1.
		database.execSQL("CREATE INDEX IDX_ScheduledActivityInstance_OBJECT_ID ON "+TABLE_NAME+"("+OBJECT_ID+");");
		// instance_key is the uniqueness rule for this table: a second row with a key already
		// stored violates the index, while rows with a NULL key may repeat. This index is created
		// after the create statement because it needs the table to exist.
		database.execSQL("CREATE UNIQUE INDEX IDX_ScheduledActivityInstance_INSTANCE_KEY ON "+TABLE_NAME+"("+INSTANCE_KEY+");");
		Log.v(ScheduledActivityInstanceTable.class.getName(), "ScheduledActivityInstanceTable created");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion, int dataVersion) {
		Log.w(ScheduledActivityInstanceTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will NOT destroy all old data");
		// Rebuilding discards every stored instance. At or above the threshold nothing is altered,
		// so a column added to DATABASE_CREATE reaches an existing install only through this drop
		// path.
		if(dataVersion < OnSightDatabaseHelper.LAST_UPGRADED_VERSION){
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(database);
		}
	}
}
