/*
 * Sets up the FormResponse table in SQLite: column constants, a create statement, and a projection
 * used when reading rows. onCreate adds four indexes after the table, one of them unique on
 * unique_id. onUpgrade drops and rebuilds the table through onCreate only when minAllowed is below
 * OnSightDatabaseHelper.LAST_UPGRADED_VERSION.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class FormResponseTable {
	
	public static final String TABLE_NAME = "FormResponse";
	
	public static final String COLUMN_ID = "_id";
	public static final String MODIFIED_AT = "modified_at";
	public static final String CREATED_AT = "created_at";
	public static final String SUBSCRIBER_ID = "subscriber_id";
	public static final String FORM_ID = "form_id";
	/**
	 * Backed by a unique index, so inserting a second row with the same unique_id fails, while
	 * rows with a null unique_id do not conflict with each other.
	 */
	public static final String UNIQUE_ID = "unique_id";
	public static final String LOCATION = "location";
	public static final String ACCOUNT_ID = "account_id";
	public static final String CONTACT_ID = "contact_id";
	public static final String OBJECT_ID = "object_id";
	public static final String CREATED_BY = "created_by";
	public static final String SCHEDULED_ACTIVITY_INSTANCE_KEY = "scheduled_activity_instance_key";
	
	
  // Database creation sql statement
  private static final String DATABASE_CREATE = "create table "
      + TABLE_NAME + "(" 
      + COLUMN_ID + " integer primary key autoincrement, " 
      + MODIFIED_AT + " text , "
      + CREATED_AT + " text , "
      + SUBSCRIBER_ID + " real , "
      + FORM_ID + " real , "
      + UNIQUE_ID + " real , "
      + LOCATION + " text , "
      + ACCOUNT_ID + " real , "
      + CONTACT_ID + " real , "
      + OBJECT_ID + " real default -1," 
      + CREATED_BY + " real,"
      + SCHEDULED_ACTIVITY_INSTANCE_KEY + " text"
      + ");";
  /**
   * This order differs from the create statement: object_id comes before unique_id and location
   * follows contact_id, so in a cursor projected with it object_id is index 5, unique_id 6 and
   * location 9.
   */
  public static String[] Columns = { COLUMN_ID,
      MODIFIED_AT,
      CREATED_AT,
      SUBSCRIBER_ID,
      FORM_ID,
      OBJECT_ID,
      UNIQUE_ID,
      ACCOUNT_ID,
      CONTACT_ID,
      LOCATION,
      CREATED_BY,
      SCHEDULED_ACTIVITY_INSTANCE_KEY};
  	
  
	
  public static void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
    database.execSQL("CREATE INDEX IDX_" + TABLE_NAME + "_SUBSCRIBER_ID ON " + TABLE_NAME+"("+SUBSCRIBER_ID+");" );
    database.execSQL("CREATE INDEX IDX_" + TABLE_NAME + "_OBJECT_ID ON " + TABLE_NAME+"("+OBJECT_ID+");" );
    database.execSQL("CREATE INDEX IDX_" + TABLE_NAME + "_FORM_ID ON " + TABLE_NAME+"("+FORM_ID+");" );
    // Created last among the indexes; it enforces the no-duplicate rule on unique_id described at
    // that column.
    database.execSQL("CREATE UNIQUE INDEX IDX_" + TABLE_NAME + "_UNIQUE_ID ON " + TABLE_NAME+"("+UNIQUE_ID+");" );
    Log.v(FormTable.class.getName(), TABLE_NAME + "Table created");
  }

  public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion, int minAllowed) {
    Log.w(FormResponseTable.class.getName(), "Upgrading database from version "
        + oldVersion + " to " + newVersion
        + ", which will NOT destroy all old data");
    if (minAllowed < OnSightDatabaseHelper.LAST_UPGRADED_VERSION) {
      database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
      onCreate(database);
    }
    
  }
  
}
