/*
 * Describes the FormQuestion table in SQLite: names for each column, the statement that creates
 * it, and a projection listing all fourteen columns. onCreate must run once on a database without
 * the table, creating it and then its subscriber_id and object_id indexes. onUpgrade drops and
 * recreates the table, losing its rows, only when minAllowed is below
 * OnSightDatabaseHelper.LAST_UPGRADED_VERSION, and otherwise does nothing beyond logging.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class FormQuestionTable {
	
	public static final String TABLE_NAME = "FormQuestion";
	
	public static final String COLUMN_ID = "_id";
	public static final String FORM_SCREEN_ID = "form_screen_id";
	public static final String STATUS = "status";
	/**
	 * Stored as integer default 0, as is inactive_products_included, so a question inserted
	 * without these values reads 0 for both.
	 */
	public static final String REQUIRED = "required";
	public static final String INACTIVE_PRODUCTS_INCLUDED = "inactive_products_included";
	public static final String QUESTION_TYPE = "question_type";
	public static final String LOWEST_CATEGORY = "lowest_category";
	/**
	 * Has no default, so an omitted position is null.
	 */
	public static final String POSITION = "position";
	public static final String QUESTION_TEXT = "question_text";
	public static final String MODIFIED_AT = "modified_at";
	public static final String CREATED_AT = "created_at";
	public static final String SUBSCRIBER_ID = "subscriber_id";
	public static final String OBJECT_ID = "object_id";
	/**
	 * Text column placed last in both the create statement and Columns, so it sits at cursor index
	 * 13.
	 */
	public static final String ROWS = "rows";
	
	
  // Database creation sql statement
  private static final String DATABASE_CREATE = "create table "
      + TABLE_NAME + "(" 
      + COLUMN_ID + " integer primary key autoincrement, " 
      + FORM_SCREEN_ID + " real , "
      + STATUS + " text , "
      + REQUIRED + " integer default 0 , "
      + INACTIVE_PRODUCTS_INCLUDED + " integer default 0 , "
      + QUESTION_TYPE + " text , "
      + LOWEST_CATEGORY + " real , "
      + POSITION + " integer , "
      + QUESTION_TEXT + " text , "
      + MODIFIED_AT + " text , "
      + CREATED_AT + " text , "
      + SUBSCRIBER_ID + " real , "
      + OBJECT_ID + " real default -1," 
      + ROWS + " text"
      + ");";
  public static String[] Columns = { COLUMN_ID,
      FORM_SCREEN_ID,
      STATUS,
      REQUIRED,
      INACTIVE_PRODUCTS_INCLUDED,
      QUESTION_TYPE,
      LOWEST_CATEGORY,
      POSITION,
      QUESTION_TEXT,
      MODIFIED_AT,
      CREATED_AT,
      SUBSCRIBER_ID,
      OBJECT_ID,
      ROWS };
  	
  
	
  public static void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
    database.execSQL("CREATE INDEX IDX_" + TABLE_NAME + "_SUBSCRIBER_ID ON " + TABLE_NAME+"("+SUBSCRIBER_ID+");" );
    database.execSQL("CREATE INDEX IDX_" + TABLE_NAME + "_OBJECT_ID ON " + TABLE_NAME+"("+OBJECT_ID+");" );
    Log.v(FormQuestionTable.class.getName(), TABLE_NAME + "Table created");
  }

  public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion, int minAllowed) {
    Log.w(FormQuestionTable.class.getName(), "Upgrading database from version "
        + oldVersion + " to " + newVersion
        + ", which will NOT destroy all old data");
    // DROP TABLE also removes the table's indexes, which lets the onCreate call recreate them
    // under the same names.
    if (minAllowed < OnSightDatabaseHelper.LAST_UPGRADED_VERSION) {
      database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
      onCreate(database);
    }
    
  }
  
}
