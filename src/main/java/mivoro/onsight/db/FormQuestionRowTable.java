/*
 * Defines the SQLite schema for the FormQuestionRow table and the hooks that create it or, on
 * upgrade, drop and rebuild it. onCreate runs the create statement followed by indexes on
 * subscriber_id and object_id; onUpgrade reuses onCreate after a DROP TABLE, which happens only
 * when minAllowed is below OnSightDatabaseHelper.LAST_UPGRADED_VERSION.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class FormQuestionRowTable {
	
	public static final String TABLE_NAME = "FormQuestionRow";
	
	public static final String COLUMN_ID = "_id";
	public static final String FORM_QUESTION_ID = "form_question_id";
	public static final String NAME = "name";
	public static final String STATUS = "status";
	/**
	 * Created as integer default 0, so a row inserted without a position gets 0.
	 */
	public static final String POSITION = "position";
	public static final String MODIFIED_AT = "modified_at";
	public static final String CREATED_AT = "created_at";
	public static final String SUBSCRIBER_ID = "subscriber_id";
	public static final String OBJECT_ID = "object_id";
	
	
  // Database creation sql statement
  private static final String DATABASE_CREATE = "create table "
      + TABLE_NAME + "(" 
      + COLUMN_ID + " integer primary key autoincrement, " 
      + FORM_QUESTION_ID + " real , "
      + STATUS + " text , "
      + NAME + " text , "
      + POSITION + " integer default 0 , "
      + MODIFIED_AT + " text , "
      + CREATED_AT + " text , "
      + SUBSCRIBER_ID + " real , "
      + OBJECT_ID + " real default -1" 
      + ");";
  /**
   * Matches the create statement's order, giving _id index 0 and object_id index 8 in a cursor
   * projected with it.
   */
  public static String[] Columns = { COLUMN_ID,
      FORM_QUESTION_ID,
      STATUS,
      NAME,
      POSITION,
      MODIFIED_AT,
      CREATED_AT,
      SUBSCRIBER_ID,
      OBJECT_ID };
  	
  
	
  public static void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
    database.execSQL("CREATE INDEX IDX_" + TABLE_NAME + "_SUBSCRIBER_ID ON " + TABLE_NAME+"("+SUBSCRIBER_ID+");" );
    database.execSQL("CREATE INDEX IDX_" + TABLE_NAME + "_OBJECT_ID ON " + TABLE_NAME+"("+OBJECT_ID+");" );
    Log.v(FormQuestionRowTable.class.getName(), TABLE_NAME + "Table created");
  }

  public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion, int minAllowed) {
    Log.w(FormQuestionRowTable.class.getName(), "Upgrading database from version "
        + oldVersion + " to " + newVersion
        + ", which will NOT destroy all old data");
    // When this branch is skipped, the table, its rows and its indexes are left as they are.
    if (minAllowed < OnSightDatabaseHelper.LAST_UPGRADED_VERSION) {
      database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
      onCreate(database);
    }
    
  }
  
}
