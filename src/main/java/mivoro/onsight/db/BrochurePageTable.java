/*
 * Defines the brochure page table: pages tied to a brochure through brochure_id, with a name,
 * image fields and a page number. onCreate creates it with indexes on the subscriber, object and
 * brochure ids. onUpgrade drops the table and recreates it through onCreate when the compatibility
 * version is too old.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class BrochurePageTable {
    public static final String TABLE_NAME = "BrochurePage";
    public static final String COLUMN_ID = "_id";    
    public static final String SUBSCRIBER_ID = "subscriber_id";    
    public static final String BROCHURE_ID = "brochure_id";    
    public static final String NAME = "name";    
    public static final String STATUS = "status";    
    public static final String DESCRIPTION = "description";    
    public static final String IMAGE = "image";    
    public static final String IMAGE_LOCATION = "imagelocation";    
    public static final String PAGE_NUMBER = "page_number";    
    public static final String CREATED_AT = "created_at";    
    public static final String MODIFIED_AT = "modified_at";    
    public static final String CREATED_BY = "created_by";    
    public static final String MODIFIED_BY = "modified_by";    
    public static final String OBJECT_ID = "object_id";    
    
    /**
     * The order matches the create statement, so cursor positions follow the table layout.
     */
    public static String[] Columns=new String[] { COLUMN_ID, SUBSCRIBER_ID,BROCHURE_ID,NAME,STATUS,DESCRIPTION,IMAGE, IMAGE_LOCATION, PAGE_NUMBER, CREATED_AT, MODIFIED_AT, CREATED_BY, MODIFIED_BY, OBJECT_ID };

    /**
     * subscriber_id, brochure_id, name, created_at and modified_at are required, and description
     * is explicitly nullable. _id has no autoincrement, so ids of deleted highest rows can be
     * reused. page_number has neither a default nor a uniqueness rule, so two pages of one
     * brochure may share a number or have none.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME
            // sqlite type are dynamic, so real is inclusive of long and
            // short/int
            + "("+ COLUMN_ID +" integer primary key"
            + ", "+ SUBSCRIBER_ID +" real not null" 
            + ", "+ BROCHURE_ID +" real not null" 
            + ", "+ NAME +" text not null" 
            + ", "+ STATUS +" text" 
            + ", "+ DESCRIPTION +" text null" 
            + ", "+ IMAGE +" text" 
            + ", "+ IMAGE_LOCATION +" text" 
            + ", "+ PAGE_NUMBER +" integer" 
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
        // A unique index that still admits many NULL object_ids, so only rows that carry an
        // object_id must differ in it.
        database.execSQL("CREATE UNIQUE INDEX IDX_"+TABLE_NAME+"_OBJECT_ID ON "+TABLE_NAME+"(" + OBJECT_ID +");");
        // Supports loading all pages of one brochure by brochure_id.
        database.execSQL("CREATE INDEX IDX_"+TABLE_NAME+"_BROCHURE_ID ON "+TABLE_NAME+"(" + BROCHURE_ID +");");       
        Log.v("BrochurePage", "BrochurePage Table created");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion, int oldestCompatibleVersion) {
		Log.w(BrochurePageTable.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will NOT destroy all old data");
        // The table is rebuilt only when oldestCompatibleVersion is below
        // OnSightDatabaseHelper.LAST_UPGRADED_VERSION, and the drop discards every stored page.
        if (oldestCompatibleVersion < OnSightDatabaseHelper.LAST_UPGRADED_VERSION) {
           database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
          onCreate(database);
        }
    }
}
