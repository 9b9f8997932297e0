/*
 * Defines the contact table schema: entries linked to an account through either a numeric
 * accountId or an account_uniqueId text value, with mailing details and a reports-to link.
 * onCreate creates the table and four indexes. onUpgrade drops the table and rebuilds it through
 * onCreate when the compatibility version is too old, and otherwise changes nothing. Columns added
 * to the create statement therefore appear only in newly created or rebuilt tables.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ContactTable {
    public static final String TABLE_NAME = "Contact";
    public static final String COLUMN_ID = "_id";
    public static final String NAME = "name";
    public static final String SURNAME = "surname";
    public static final String STATUS = "status";
    public static final String CONTACT_TYPE = "contactType";
    public static final String ASSISTANT_NAME = "assistantName";
    public static final String ASSISTANT_PHONE = "assistantPhone";
    public static final String COMMENT = "comment";
    public static final String DEPARTMENT = "department";
    public static final String EMAIL = "email";
    public static final String DATE_OF_BIRTH = "dateOfBirth";
    public static final String JOBTITLE= "jobTitle";
    public static final String MAILING_ADDRESS_1 = "mailingAddress1";
    public static final String MAILING_ADDRESS_2 = "mailingAddress2";
    public static final String MAILING_CITY = "mailingCity";
    public static final String MAILING_COUNTRY = "mailingCountry";
    public static final String MAILING_POSTAL_CODE = "mailingPostalCode";
    public static final String MAILING_STATE = "mailingState";
    public static final String MOBILE= "mobile";
    public static final String SECONDARY_EMAIL = "secondaryEmail";
    public static final String TELEPHONE= "telephone";
    public static final String MODIFIED_AT = "modified_at";
    public static final String CREATED_AT = "created_at";
    public static final String SUBSCRIBER_ID = "subscriber_id";
    public static final String ACCOUNT_ID = "accountId";
    public static final String REPORTS_TO_ID = "reportsToId";
    public static final String IS_DELETED = "isDeleted";
    public static final String OBJECT_ID= "object_id";
    public static final String UNIQUE_ID= "uniqueId";
    public static final String ACCOUNT_UNIQUE_ID = "account_uniqueId";
    public static final String IS_PRIMARY = "isPrimary";

    /**
     * The order matches the create statement, so cursor positions from this projection follow the
     * table layout.
     */
    public static String[] Columns=new String[] { COLUMN_ID, NAME,SURNAME, STATUS, CONTACT_TYPE,ASSISTANT_NAME, ASSISTANT_PHONE,
            COMMENT,DEPARTMENT, EMAIL, DATE_OF_BIRTH, JOBTITLE,MAILING_ADDRESS_1, MAILING_ADDRESS_2, MAILING_CITY,
            MAILING_COUNTRY, MAILING_POSTAL_CODE, MAILING_STATE, MOBILE, SECONDARY_EMAIL, TELEPHONE, MODIFIED_AT, CREATED_AT,
            SUBSCRIBER_ID, ACCOUNT_ID, REPORTS_TO_ID, IS_DELETED, OBJECT_ID, UNIQUE_ID, ACCOUNT_UNIQUE_ID,IS_PRIMARY };

    /**
     * _id uses autoincrement, so SQLite never reuses the id of a deleted contact. No column is
     * declared not null. isDeleted and isPrimary default to 0, while object_id has no default and
     * is NULL when omitted. dateOfBirth is plain text, so the schema enforces no date format.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME
            // sqlite type are dynamic, so real is inclusive of long and
            // short/int
            + "("+ COLUMN_ID +" integer primary key autoincrement"
            + ", "+ NAME +" text"
            + ", "+ SURNAME +" text"
            + ", "+ STATUS +" text"
            + ", "+ CONTACT_TYPE +" text"
            + ", "+ ASSISTANT_NAME +" text"
            + ", "+ ASSISTANT_PHONE +" text"
            + ", "+ COMMENT +" text"
            + ", "+ DEPARTMENT +" text"
            + ", "+ EMAIL +" text"
            + ", "+ DATE_OF_BIRTH +" text"
            + ", "+ JOBTITLE +" text"
            + ", "+ MAILING_ADDRESS_1 +" text"
            + ", "+ MAILING_ADDRESS_2 +" text"
            + ", "+ MAILING_CITY +" text"
            + ", "+ MAILING_COUNTRY +" text"
            + ", "+ MAILING_POSTAL_CODE +" text"
            + ", "+ MAILING_STATE +" text"
            + ", "+ MOBILE +" text"
            + ", "+ SECONDARY_EMAIL +" text"
            + ", "+ TELEPHONE +" text"
            + ", "+ MODIFIED_AT +" text"
            + ", "+ CREATED_AT +" text"
            + ", "+ SUBSCRIBER_ID +" real"
            + ", "+ ACCOUNT_ID +" real"
            + ", "+ REPORTS_TO_ID +" real"
            + ", "+ IS_DELETED +" integer default 0"
            + ", "+ OBJECT_ID+" real"
            + ", "+ UNIQUE_ID+" text"
            + ","+ ACCOUNT_UNIQUE_ID+ " text"
            + ","+ IS_PRIMARY+ " integer default 0"
            + ");";
    public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
        //indexes go here
        database.execSQL("CREATE INDEX IDX_"+TABLE_NAME+"_SUBSCRIBER_ID ON "+TABLE_NAME+"(" + SUBSCRIBER_ID +");");
        // This object_id index is not unique, so duplicate object_ids are accepted.
        database.execSQL("CREATE INDEX IDX_"+TABLE_NAME+"_OBJECT_ID ON "+TABLE_NAME+"(" + OBJECT_ID +");");
        // Both account links are indexed, so contacts can be found by either accountId or
        // account_uniqueId. reportsToId has no index.
        database.execSQL("CREATE INDEX IDX_"+TABLE_NAME+"_ACCOUNT_ID ON "+TABLE_NAME+"(" + ACCOUNT_ID +");");
        database.execSQL("CREATE INDEX IDX_"+TABLE_NAME+"_ACCOUNT_UNIQUE_ID ON "+TABLE_NAME+"(" + ACCOUNT_UNIQUE_ID +");");
        Log.v("ProductData", "ContactTable created");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion, int oldestCompatibleVersion) {
		Log.w(ContactTable.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will NOT destroy all old data");
        // The table is rebuilt only when oldestCompatibleVersion is below
        // OnSightDatabaseHelper.LAST_UPGRADED_VERSION, and the drop discards every stored contact.
        if (oldestCompatibleVersion < OnSightDatabaseHelper.LAST_UPGRADED_VERSION) {
           database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
          onCreate(database);
        }
    }
}
