/*
 * Defines the Icon table's schema and its create and upgrade hooks. Unlike the form tables, _id is
 * declared without autoincrement, created_at and modified_at must be non-null, and object_id has
 * no default but a unique index. onUpgrade drops and rebuilds the table only when minAllowed is
 * below OnSightDatabaseHelper.LAST_UPGRADED_VERSION.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class IconTable {

	public static final String TABLE_NAME = "Icon";

	/**
	 * Without autoincrement, SQLite may reuse the id of a deleted highest row.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String DESCRIPTION = "description";
	public static final String IMAGE_LOCATION = "image_location";
	public static final String PRIMARY_IMAGE = "primary_image";
	public static final String STATUS = "status";
	/**
	 * Both timestamp columns are not null, so an insert missing either one fails.
	 */
	public static final String CREATED_AT = "created_at";
	public static final String MODIFIED_AT = "modified_at";
	public static final String SUBSCRIBER_ID = "subscriber_id";
	public static final String OBJECT_ID = "object_id";

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" + COLUMN_ID + " integer primary key, " + DESCRIPTION + " text, " + IMAGE_LOCATION + " text, " + PRIMARY_IMAGE + " text, " + STATUS + " text, "
			+ CREATED_AT + " text not null, " + MODIFIED_AT + " text not null, " + SUBSCRIBER_ID + " real, " + OBJECT_ID + " real);";


	public static String[] Columns = { COLUMN_ID, DESCRIPTION, IMAGE_LOCATION, PRIMARY_IMAGE, STATUS, CREATED_AT, MODIFIED_AT, SUBSCRIBER_ID, OBJECT_ID };


	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
		database.execSQL("CREATE INDEX IDX_" + TABLE_NAME + "_SUBSCRIBER_ID ON " + TABLE_NAME + "(" + SUBSCRIBER_ID + ");");
		// Unique, so a second icon with the same object_id fails to insert; rows with a null
		// object_id don't conflict.
		database.execSQL("CREATE UNIQUE INDEX IDX_" + TABLE_NAME + "_OBJECT_ID ON " + TABLE_NAME + "(" + OBJECT_ID + ");");
		Log.v("ProductData", TABLE_NAME + "Table created");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion, int minAllowed) {
		Log.w(IconTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will NOT destroy all old data");
		if (minAllowed < OnSightDatabaseHelper.LAST_UPGRADED_VERSION) {
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(database);
		}
	}
}
