/*
 * Defines the brochure table schema with name, description, status and image fields. onCreate
 * creates it with a subscriber index and a unique object_id index. onUpgrade drops the table and
 * recreates it through onCreate when the compatibility version is too old, and otherwise changes
 * nothing.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class BrochureTable {
    public static final String TABLE_NAME = "Brochure";
    public static final String COLUMN_ID = "_id";    
    public static final String SUBSCRIBER_ID = "subscriber_id";    
    public static final String NAME = "name";    
    public static final String STATUS = "status";    
    public static final String DESCRIPTION = "description";    
    public static final String IMAGE = "image";    
    public static final String IMAGE_LOCATION = "imageLocation";    
    public static final String CREATED_AT = "created_at";    
    public static final String MODIFIED_AT = "modified_at";    
    public static final String CREATED_BY = "created_by";    
    public static final String MODIFIED_BY = "modified_by";    
    public static final String OBJECT_ID = "object_id";    
    
    /**
     * This order differs from the create statement by putting DESCRIPTION before NAME. Cursor
     * positions follow this array, not the table layout.
     */
    public static String[] Columns=new String[] { COLUMN_ID, SUBSCRIBER_ID,DESCRIPTION,NAME,STATUS,IMAGE_LOCATION,IMAGE, CREATED_AT, MODIFIED_AT, CREATED_BY, MODIFIED_BY, OBJECT_ID };

    /**
     * subscriber_id, name, created_at and modified_at are not null, so inserts lacking them fail.
     * _id is a plain integer primary key without autoincrement, so a deleted highest id may be
     * reused.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME
            // sqlite type are dynamic, so real is inclusive of long and
            // short/int
            + "("+ COLUMN_ID +" integer primary key"
            + ", "+ SUBSCRIBER_ID +" real not null" 
            + ", "+ NAME +" text not null" 
            + ", "+ DESCRIPTION +" text null" 
            + ", "+ STATUS +" text" 
            + ", "+ IMAGE_LOCATION +" text" 
            + ", "+ IMAGE +" text" 
            + ", "+ CREATED_AT +" text not null"
            + ", "+ MODIFIED_AT +" text not null"
            + ", "+ CREATED_BY +" text"
            + ", "+ MODIFIED_BY +" text"
            + ", "+ OBJECT_ID +" real"
            + ");";
    public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
        //indexes go here
        database.execSQL("CREATE INDEX IDX_"+TABLE_NAME+"_SUBSCRIBER_ID ON "+TABLE_NAME+"(" + SUBSCRIBER_ID +");");       
        // object_id has no default, and SQLite lets a unique index hold many NULLs, so only
        // non-null object_ids must be distinct.
        database.execSQL("CREATE UNIQUE INDEX IDX_"+TABLE_NAME+"_OBJECT_ID ON "+TABLE_NAME+"(" + OBJECT_ID +");");
        Log.v("Brochure", "Brochure Table created");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion, int oldestCompatibleVersion) {
		Log.w(BrochureTable.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will NOT destroy all old data");
        // A rebuild discards every stored brochure; otherwise the table is left as it is.
        if (oldestCompatibleVersion < OnSightDatabaseHelper.LAST_UPGRADED_VERSION) {
           database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
          onCreate(database);
        }
    }
}
