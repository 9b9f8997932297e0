/*
 * Defines the Form table's SQLite schema with column constants, a create statement and a
 * projection, and provides the create and upgrade hooks. onCreate builds the table and indexes
 * subscriber_id and object_id; onUpgrade drops and recreates the table only when minAllowed is
 * below OnSightDatabaseHelper.LAST_UPGRADED_VERSION.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class FormTable {
	
	public static final String TABLE_NAME = "Form";
	
	public static final String COLUMN_ID = "_id";
	public static final String NAME = "name";
	public static final String STATUS = "status";
	/**
	 * Named in camelCase like forceGpsTracking; both are integer columns defaulting to 0 when an
	 * insert omits them.
	 */
	public static final String REQUIRES_CUSTOMER = "requiresCustomer";
	public static final String MODIFIED_AT = "modified_at";
	public static final String CREATED_AT = "created_at";
	public static final String SUBSCRIBER_ID = "subscriber_id";
	public static final String OBJECT_ID = "object_id";
	public static final String FORCE_GPS_TRACKING="forceGpsTracking";
	
  // Database creation sql statement
  private static final String DATABASE_CREATE = "create table "
      + TABLE_NAME + "(" 
      + COLUMN_ID + " integer primary key autoincrement, " 
      + NAME + " text , "
      + STATUS + " text , "
      + MODIFIED_AT + " text , "
      + CREATED_AT + " text , "
      + REQUIRES_CUSTOMER + " integer default 0 , "
      + SUBSCRIBER_ID + " real , "
      + OBJECT_ID + " real default -1,"
      + FORCE_GPS_TRACKING + "  integer default 0"
      + ");";
  /**
   * Matches the create order except that requiresCustomer comes before modified_at here, so in a
   * projected cursor it is index 3 and forceGpsTracking index 8.
   */
  public static String[] Columns = { COLUMN_ID,
      NAME,
      STATUS,
      REQUIRES_CUSTOMER,
      MODIFIED_AT,
      CREATED_AT,
      SUBSCRIBER_ID,
      OBJECT_ID,FORCE_GPS_TRACKING };
  	
  
	
  public static void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
    database.execSQL("CREATE INDEX IDX_" + TABLE_NAME + "_SUBSCRIBER_ID ON " + TABLE_NAME+"("+SUBSCRIBER_ID+");" );
    database.execSQL("CREATE INDEX IDX_" + TABLE_NAME + "_OBJECT_ID ON " + TABLE_NAME+"("+OBJECT_ID+");" );
    Log.v(FormTable.class.getName(), TABLE_NAME + "Table created");
  }

  public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion, int minAllowed) {
    Log.w(FormTable.class.getName(), "Upgrading database from version "
        + oldVersion + " to " + newVersion
        + ", which will NOT destroy all old data");
    // Dropping the table removes its indexes as well, so the indexes created again by onCreate do
    // not clash.
    if (minAllowed < OnSightDatabaseHelper.LAST_UPGRADED_VERSION) {
      database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
      onCreate(database);
    }
    
  }
  
}
