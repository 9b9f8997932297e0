/*
 * Holds the SQLite schema for the FormQuestionResponse table as column-name constants, a create
 * statement and a projection array, and exposes create and upgrade hooks that run against an open
 * database. onCreate builds the table and then four single-column indexes, so it expects neither
 * the table nor those index names to exist yet. onUpgrade calls onCreate only after dropping the
 * table, and only when minAllowed is below OnSightDatabaseHelper.LAST_UPGRADED_VERSION.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class FormQuestionResponseTable {
	
	public static final String TABLE_NAME = "FormQuestionResponse";
	
	public static final String COLUMN_ID = "_id";
		public static final String STATUS = "status";
		public static final String MODIFIED_AT = "modified_at";
		public static final String CREATED_AT = "created_at";
		public static final String SUBSCRIBER_ID = "subscriber_id";
		public static final String OPTION_VALUE = "option_value";
		public static final String OPTION_DATA = "option_data";
		public static final String UNIQUE_ID = "unique_id";
		public static final String PRODUCT_ID = "product_id";
		public static final String FORM_RESPONSE_ID = "form_response_id";
		public static final String FORM_RESPONSE_ID_LOCAL = "form_response_id_local";
		public static final String FORM_QUESTION_ID = "form_question_id";
		public static final String FORM_QUESTION_OPTION_ID = "form_question_option_id";
		/**
		 * Defaults to -1, so a row inserted without object_id holds -1, while the other id columns
		 * are left null when omitted.
		 */
		public static final String OBJECT_ID = "object_id";
		public static final String ROW_ID = "row_id";
	
	
  // Database creation sql statement
  private static final String DATABASE_CREATE = "create table "
      + TABLE_NAME + "(" 
      + COLUMN_ID + " integer primary key autoincrement, " 
      
		  + STATUS + " text , "
		  + MODIFIED_AT + " text , "
		  + CREATED_AT + " text , "
		  + SUBSCRIBER_ID + " real , "
		  + OPTION_VALUE + " text , "
		  + OPTION_DATA + " text , "
		  + UNIQUE_ID + " real , "
		  + PRODUCT_ID + " real , "
		  + FORM_RESPONSE_ID + " real , "
		  + FORM_RESPONSE_ID_LOCAL + " real , "
		  + FORM_QUESTION_ID + " real , "
		  + FORM_QUESTION_OPTION_ID + " real , "
		  + OBJECT_ID + " real default -1," 
		  + ROW_ID + " real"
      + ");";
  /**
   * Same order as the create statement, so a cursor projected with this array has _id at index 0
   * and row_id at index 14; reordering the array shifts every cursor index.
   */
  public static String[] Columns = { COLUMN_ID,
      STATUS,
      MODIFIED_AT,
      CREATED_AT,
      SUBSCRIBER_ID,
      OPTION_VALUE,
      OPTION_DATA,
      UNIQUE_ID,
      PRODUCT_ID,
      FORM_RESPONSE_ID,
      FORM_RESPONSE_ID_LOCAL,
      FORM_QUESTION_ID,
      FORM_QUESTION_OPTION_ID,
      OBJECT_ID,
      ROW_ID 
      
	};
  
	
  public static void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
    database.execSQL("CREATE INDEX IDX_" + TABLE_NAME + "_SUBSCRIBER_ID ON " + TABLE_NAME+"("+SUBSCRIBER_ID+");" );
    database.execSQL("CREATE INDEX IDX_" + TABLE_NAME + "_OBJECT_ID ON " + TABLE_NAME+"("+OBJECT_ID+");" );
    database.execSQL("CREATE INDEX IDX_" + TABLE_NAME + "_FORM_RESPONSE_ID ON " + TABLE_NAME+"("+FORM_RESPONSE_ID+");" );
    database.execSQL("CREATE INDEX IDX_" + TABLE_NAME + "_FORM_QUESTION_ID ON " + TABLE_NAME+"("+FORM_QUESTION_ID+");" );
    Log.v(FormTable.class.getName(), TABLE_NAME + "Table created");
  }

  public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion, int minAllowed) {
    Log.w(FormQuestionResponseTable.class.getName(), "Upgrading database from version "
        + oldVersion + " to " + newVersion
        + ", which will NOT destroy all old data");
    // Dropping the table deletes its rows and its indexes, so onCreate can recreate the indexes
    // without a name clash; when minAllowed is not below the constant, nothing changes.
    if (minAllowed < OnSightDatabaseHelper.LAST_UPGRADED_VERSION) {
      database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
      onCreate(database);
    }
    
  }
  
}
