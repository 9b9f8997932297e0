/*
 * Holds the schema of the FormScreen table and the two hooks that build it. onCreate creates the
 * table, then indexes subscriber_id and object_id; onUpgrade drops and recreates it, discarding
 * its rows, only when minAllowed is below OnSightDatabaseHelper.LAST_UPGRADED_VERSION.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class FormScreenTable {
	
	public static final String TABLE_NAME = "FormScreen";
	
	public static final String COLUMN_ID = "_id";
	public static final String NAME = "name";
	public static final String STATUS = "status";
	public static final String FORM_ID = "form_id";
	/**
	 * Integer without a default, so a screen inserted with no position has null here.
	 */
	public static final String POSITION = "position";
	public static final String MODIFIED_AT = "modified_at";
	public static final String CREATED_AT = "created_at";
	public static final String SUBSCRIBER_ID = "subscriber_id";
	/**
	 * Defaults to -1 when an insert leaves it out; the index created in onCreate is not unique, so
	 * several rows may share -1.
	 */
	public static final String OBJECT_ID = "object_id";
	
	
  // Database creation sql statement
  private static final String DATABASE_CREATE = "create table "
      + TABLE_NAME + "(" 
      + COLUMN_ID + " integer primary key autoincrement, " 
      + NAME + " text , "
      + STATUS + " text , "
      + FORM_ID + " real , "
      + POSITION + " integer , "
      + MODIFIED_AT + " text , "
      + CREATED_AT + " text , "
      + SUBSCRIBER_ID + " real , "
      + OBJECT_ID + " real default -1" 
      + ");";
  /**
   * Follows the create statement's order, so object_id is cursor index 8.
   */
  public static String[] Columns = { COLUMN_ID,
      NAME,
      STATUS,
      FORM_ID,
      POSITION,
      MODIFIED_AT,
      CREATED_AT,
      SUBSCRIBER_ID,
      OBJECT_ID };
  	
  
	
  public static void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
    database.execSQL("CREATE INDEX IDX_" + TABLE_NAME + "_SUBSCRIBER_ID ON " + TABLE_NAME+"("+SUBSCRIBER_ID+");" );
    database.execSQL("CREATE INDEX IDX_" + TABLE_NAME + "_OBJECT_ID ON " + TABLE_NAME+"("+OBJECT_ID+");" );
    Log.v(FormScreenTable.class.getName(), TABLE_NAME + "Table created");
  }

  public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion, int minAllowed) {
    Log.w(FormScreenTable.class.getName(), "Upgrading database from version "
        + oldVersion + " to " + newVersion
        + ", which will NOT destroy all old data");
    // Otherwise only the warning is logged.
    if (minAllowed < OnSightDatabaseHelper.LAST_UPGRADED_VERSION) {
      database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
      onCreate(database);
    }
    
  }
  
}
