/*
 * Defines the schema for hot spots, which are rectangles on a brochure page, given by top-left and
 * bottom-right corners and tied to a product id and product code. onCreate creates the table and
 * three indexes. onUpgrade drops the table and rebuilds it through onCreate when the compatibility
 * check fails, and otherwise leaves it alone.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class BrochurePageHotSpotTable {
    public static final String TABLE_NAME = "BrochurePageHotSpot";
    public static final String COLUMN_ID = "_id";    
    public static final String SUBSCRIBER_ID = "subscriber_id";    
    public static final String BROCHURE_PAGE_ID = "brochure_page_id";    
    public static final String PRODUCT_ID = "product_id";    
    public static final String STATUS = "status";    
    public static final String TOP_LEFT_X = "top_left_x";    
    public static final String TOP_LEFT_Y = "top_left_y";    
    public static final String BOTTOM_RIGHT_X = "bottom_right_x";    
    public static final String BOTTOM_RIGHT_Y = "bottom_right_y";    
    public static final String PRODUCT_CODE = "product_code";    
    public static final String CREATED_AT = "created_at";    
    public static final String MODIFIED_AT = "modified_at";    
    public static final String CREATED_BY = "created_by";    
    public static final String MODIFIED_BY = "modified_by";    
    public static final String OBJECT_ID = "object_id";    
    
    /**
     * The order matches the create statement, so cursor positions follow the table layout.
     */
    public static String[] Columns=new String[] { COLUMN_ID, SUBSCRIBER_ID,BROCHURE_PAGE_ID,PRODUCT_ID,STATUS,TOP_LEFT_X,TOP_LEFT_Y,BOTTOM_RIGHT_X,BOTTOM_RIGHT_Y,PRODUCT_CODE,CREATED_AT, MODIFIED_AT, CREATED_BY, MODIFIED_BY, OBJECT_ID };

    /**
     * subscriber_id, brochure_page_id, product_id, created_at and modified_at are not null, so an
     * insert lacking any of them fails. _id is a plain integer primary key without autoincrement,
     * so SQLite may reuse the id of a deleted highest row. The corner coordinates are stored as
     * text and must be parsed before any arithmetic.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME
            // sqlite type are dynamic, so real is inclusive of long and
            // short/int
            + "("+ COLUMN_ID +" integer primary key"
            + ", "+ SUBSCRIBER_ID +" real not null" 
            + ", "+ BROCHURE_PAGE_ID +" real not null" 
            + ", "+ PRODUCT_ID +" real not null" 
            + ", "+ STATUS +" text" 
            + ", "+ TOP_LEFT_X +" text" 
            + ", "+ TOP_LEFT_Y +" text" 
            + ", "+ BOTTOM_RIGHT_X +" text" 
            + ", "+ BOTTOM_RIGHT_Y +" text" 
            + ", "+ PRODUCT_CODE +" text" 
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
        // object_id has no default here, and a SQLite unique index accepts any number of NULLs.
        // Rows without an object_id can therefore coexist, while two rows with the same object_id
        // cannot.
        database.execSQL("CREATE UNIQUE INDEX IDX_"+TABLE_NAME+"_OBJECT_ID ON "+TABLE_NAME+"(" + OBJECT_ID +");");
        // Supports fetching every hot spot of one page by brochure_page_id.
        database.execSQL("CREATE INDEX IDX_"+TABLE_NAME+"_BROCHURE_PAGE_ID ON "+TABLE_NAME+"(" + BROCHURE_PAGE_ID +");");       
        Log.v("BrochurePageHotSpot", "BrochurePageHotSpot Table created");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion, int oldestCompatibleVersion) {
		Log.w(BrochurePageHotSpotTable.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will NOT destroy all old data");
        // A rebuild discards all stored hot spots; if the compatibility version is recent enough,
        // the table is unchanged.
        if (oldestCompatibleVersion < OnSightDatabaseHelper.LAST_UPGRADED_VERSION) {
           database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
          onCreate(database);
        }
    }
}
