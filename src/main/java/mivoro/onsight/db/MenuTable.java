/*
 * Holds the Menu table schema and the hooks that create it and, on upgrade, drop and recreate it
 * when minAllowed is below OnSightDatabaseHelper.LAST_UPGRADED_VERSION. onCreate adds a single
 * unique index, on object_id.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MenuTable {

	public static final String TABLE_NAME = "Menu";

	public static final String COLUMN_ID = "_id";
	public static final String IS_DEFAULT = "is_default";
	public static final String NAME = "name";
	public static final String URL = "url";
	public static final String ICON = "icon";
	public static final String PARENT_ID = "parent_id";
	public static final String CREATED_AT = "created_at";
	public static final String MODIFIED_AT = "modified_at";
	/**
	 * Defaults to -1 and is uniquely indexed, so only one menu row may be inserted without an
	 * object_id; a second such insert hits the existing -1 and fails.
	 */
	public static final String OBJECT_ID = "object_id";

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" + COLUMN_ID + " integer primary key autoincrement, " + IS_DEFAULT + " integer default 0 , " + NAME + " text , " + URL + " text , " + ICON + " text , "
			+ PARENT_ID + " real , " + CREATED_AT + " text , " + MODIFIED_AT + " text , " + OBJECT_ID + " real default -1);";

	/**
	 * Same order as the create statement, so is_default is cursor index 1 and object_id index 8.
	 */
	public static String[] Columns = { COLUMN_ID, IS_DEFAULT, NAME, URL, ICON, PARENT_ID, CREATED_AT, MODIFIED_AT, OBJECT_ID };


	public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
		database.execSQL("CREATE UNIQUE INDEX IDX_" + TABLE_NAME + "_OBJECT_ID ON " + TABLE_NAME + "(" + OBJECT_ID + ");");
		Log.v("ProductData", TABLE_NAME + " created");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion, int minAllowed) {
		Log.w(MenuTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will NOT destroy all old data");
		if (minAllowed < OnSightDatabaseHelper.LAST_UPGRADED_VERSION) {
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(database);
		}
	}
}
