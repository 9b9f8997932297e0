/*
 * Defines the SQLite schema for scheduled activities and their recurrence settings: column-name
 * constants, a projection array in create-statement order, and static create and upgrade hooks.
 * onCreate builds the table, an index on subscriber_id and a unique index on object_id. onUpgrade
 * drops and recreates the table, losing its rows, only when dataVersion is below
 * OnSightDatabaseHelper.LAST_UPGRADED_VERSION; otherwise it only logs.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ScheduledActivityTable 
{
	public static final String TABLE_NAME = "ScheduledActivity";
	
	public static final String COLUMN_ID="_id";
	public static final String NAME="name";
	public static final String STATUS="status";
	public static final String START_AT="start_at";
	public static final String END_AT="end_at";
	public static final String FREQUENCY="frequency";
	public static final String DAYS_OF_WEEK="days_of_week";
	public static final String WEEKLY_INTERVAL="weekly_interval";
	public static final String MONTHLY_INTERVAL="monthly_interval";
	public static final String OCCURENCES="occurences";
	public static final String COMPLETION_RULES="completion_rules";
	public static final String ALERT_USER = "alert_user";
	public static final String ALL_CUSTOMERS = "all_customers";
	public static final String SUBSCRIBER_ID="subscriber_id";
	public static final String MODIFIED_AT="modified_at";
	public static final String CREATED_AT="created_at";
	public static final String OBJECT_ID = "object_id";
	public static final String START_TIME="start_time";
	public static final String END_TIME="end_time";
	public static final String CUSTOMERS = "customers";
	public static final String CUSTOMER_GROUPS = "customer_groups";
	public static final String FORCE_GPS_TRACKING = "force_gps_tracking";
	
	/**
	 * Same 22 columns as DATABASE_CREATE, in the same order, so a cursor built from this
	 * projection lines up with the table's column positions.
	 */
	public static String[] Columns = {
		COLUMN_ID,NAME,STATUS,MODIFIED_AT,CREATED_AT,SUBSCRIBER_ID,ALL_CUSTOMERS,START_AT,END_AT,FREQUENCY,DAYS_OF_WEEK,WEEKLY_INTERVAL,MONTHLY_INTERVAL,OCCURENCES,COMPLETION_RULES,ALERT_USER, OBJECT_ID,START_TIME,END_TIME,CUSTOMERS,CUSTOMER_GROUPS,FORCE_GPS_TRACKING
	};

	/**
	 * frequency, days_of_week, weekly_interval, monthly_interval, occurences, completion_rules and
	 * alert_user are integer, while start_at, end_at, start_time and end_time are text.
	 * all_customers and force_gps_tracking default to 0, and object_id to -1, when an insert omits
	 * them.
	 */
	private static final String DATABASE_CREATE = 
			"create table "+TABLE_NAME+"("+
					COLUMN_ID+" integer primary key autoincrement, "+
					NAME+" text , "+
					STATUS+" text , "+
					MODIFIED_AT+" text , "+
					CREATED_AT+" text , "+
					SUBSCRIBER_ID+" real , "+
					ALL_CUSTOMERS+" integer default 0 , "+
					START_AT+" text , "+
					END_AT+" text , "+
					FREQUENCY+" integer , "+
					DAYS_OF_WEEK+" integer , "+
					WEEKLY_INTERVAL+" integer , "+
					MONTHLY_INTERVAL+" integer , "+
					OCCURENCES+" integer , "+
					COMPLETION_RULES+" integer , "+
					ALERT_USER+" integer , "+
					OBJECT_ID+" real default -1, "+
					START_TIME+" text , "+
					END_TIME+" text, "+
					CUSTOMERS+" text, "+
					CUSTOMER_GROUPS+" text,"+
					FORCE_GPS_TRACKING+" integer default 0"+
					");";
	
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
		database.execSQL("CREATE INDEX IDX_ScheduledActivity_SUBSCRIBER_ID ON "+TABLE_NAME+"("+SUBSCRIBER_ID+");");
		// This index is unique and object_id defaults to -1, so only one row can be inserted
		// without an explicit object_id. A second such insert hits the constraint.
		database.execSQL("CREATE UNIQUE INDEX IDX_ScheduledActivity_OBJECT_ID ON "+TABLE_NAME+"("+OBJECT_ID+");");
		Log.v(ScheduledActivityTable.class.getName(), "ScheduledActivityTable created");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion, int dataVersion) {
		Log.w(ScheduledActivityTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will NOT destroy all old data");
		// Above the threshold nothing changes, so a column added to DATABASE_CREATE reaches an
		// existing table only through this drop-and-recreate path.
		if(dataVersion < OnSightDatabaseHelper.LAST_UPGRADED_VERSION){
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(database);
		}
	}
}
