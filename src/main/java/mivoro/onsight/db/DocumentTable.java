/*
 * Defines the table that stores document headers: type and statuses, reference number, separate
 * year, month and day fields, the account and contact with copies of their names and emails,
 * flags, discount values, signature details and totals. onCreate creates the table and then five
 * non-unique indexes. onUpgrade drops and recreates both the table and its indexes when
 * compatVersion is below the helper's LAST_UPGRADED_VERSION. Column names mix snake_case and
 * camelCase, as in subscriber_id next to accountId, so code should use these constants rather than
 * typing names by hand.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DocumentTable {
    // Database table
    public static final String TABLE_NAME = "Document";

    public static final String MODIFIED_AT = "modified_at";

    public static final String CREATED_AT = "created_at";

    public static final String CUSTOMER_TAXABLE = "customer_taxable";

    public static final String TYPE = "type";

    public static final String STATUS = "status";

    public static final String DOCUMENT_STATUS = "documentStatus";

    public static final String PAYMENT_METHOD = "paymentMethod";

    public static final String REFERENCE_NO = "referenceNo";

    /**
     * year, together with month and day below, is an integer column that stores the date parts
     * separately from the text timestamp columns.
     */
    public static final String YEAR = "year";

    public static final String SUB_TOTAL = "sub_total";

    public static final String FEE_TOTAL = "fee_total";

    public static final String TAXABLE_TOTAL = "taxable_total";

    public static final String TOTAL_TAXES = "total_taxes";

    public static final String TOTAL = "total";

    public static final String DISCOUNTED_SELLING_PRICE = "discounted_selling_price";

    public static final String MONTH = "month";

    public static final String DAY = "day";

    public static final String ACCOUNT_ID = "accountId";

    public static final String ACCOUNT_NAME = "accountName";

    public static final String ACCOUNT_EMAIL = "accountEmail";

    public static final String CONTACT_ID = "contactId";

    public static final String CONTACT_NAME = "contactName";

    public static final String CONTACT_EMAIL = "contactEmail";

    public static final String ACCOUNT_REF_NO = "accountRefNo";

    public static final String NOTES = "notes";

    public static final String REQUIRED_AT = "requiredAt";

    public static final String DELIVERED_AT = "deliveredAt";

    public static final String DOCUMENT_ID = "documentId";

    /**
     * complete, printed, paid and emailed are declared text, not integer, so SQLite stores them in
     * whatever form the writer supplies. customer_taxable and device_created, by contrast, are
     * integer.
     */
    public static final String COMPLETE = "complete";

    public static final String PRINTED = "printed";

    public static final String PAID = "paid";

    public static final String EMAILED = "emailed";

    public static final String DISCOUNT_PERCENTAGE = "discountPercentage";

    public static final String DISCOUNT_VALUE = "discountValue";

    public static final String SIGNATURE_LOCATION = "signatureLocation";

    public static final String SIGNATURE_FILE = "signatureFile";

    /**
     * device_created defaults to 0 and customer_taxable also defaults to 0, so an insert that
     * omits either one stores 0 rather than NULL.
     */
    public static final String DEVICE_CREATED = "device_created";

    public static final String CREATED_BY_ID = "createdById";

    public static final String SUBSCRIBER_ID = "subscriber_id";

    public static final String COLUMN_ID = "_id";

    /**
     * object_id defaults to -1 when an insert leaves it out, and its index is not unique, so many
     * rows can hold -1.
     */
    public static final String OBJECT_ID = "object_id";

    public static final String UNIQUE_ID = "uniqueId";

    public static final String ACCOUNT_UNIQUE_ID = "account_uniqueId";

    public static final String CONTACT_UNIQUE_ID = "contact_uniqueId";


    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" + COLUMN_ID + " integer primary key autoincrement, " + MODIFIED_AT + " text, " + CREATED_AT + " text, " + TYPE + " text, " + STATUS + " text, " + DOCUMENT_STATUS + " text, " + PAYMENT_METHOD + " text, " + REFERENCE_NO + " text, " + YEAR + " integer, " + MONTH + " integer, " + DAY + " integer" + ", " + ACCOUNT_ID + " real, " + ACCOUNT_NAME + " text, " + ACCOUNT_EMAIL + " text, " + CONTACT_ID + " real, " + CONTACT_NAME + " text, " + CONTACT_EMAIL + " text, " + ACCOUNT_REF_NO + " text, " + NOTES + " text, " + REQUIRED_AT + " text, " + DELIVERED_AT + " text, " + DOCUMENT_ID + " real, " + COMPLETE + " text, " + PRINTED + " text, " + PAID + " text, " + EMAILED + " text, " + DISCOUNT_PERCENTAGE + " real, " + DISCOUNT_VALUE + " real, " + SIGNATURE_LOCATION + " text, " + SIGNATURE_FILE + " text, " + SUBSCRIBER_ID + " real, " + CREATED_BY_ID + " real, " + OBJECT_ID + " real default -1, " + UNIQUE_ID + " text, " + ACCOUNT_UNIQUE_ID + " text, " + CONTACT_UNIQUE_ID + " text," + CUSTOMER_TAXABLE + " integer  default 0, "
            + SUB_TOTAL + " real, " + FEE_TOTAL + " real, " + TAXABLE_TOTAL + " real, " + TOTAL_TAXES + " real, " + TOTAL + " real, " + DISCOUNTED_SELLING_PRICE + " real, " +

            DEVICE_CREATED + " integer default 0 " + ");";

    /**
     * All 44 columns appear in exactly the create statement's order, so cursor index 0 is _id and
     * index 43 is device_created. A new column must be appended here and in the create statement
     * at the same position.
     */
    public static String[] Columns = {COLUMN_ID, MODIFIED_AT, CREATED_AT, TYPE, STATUS, DOCUMENT_STATUS, PAYMENT_METHOD, REFERENCE_NO, YEAR, MONTH, DAY, ACCOUNT_ID, ACCOUNT_NAME, ACCOUNT_EMAIL, CONTACT_ID, CONTACT_NAME, CONTACT_EMAIL, ACCOUNT_REF_NO, NOTES, REQUIRED_AT, DELIVERED_AT, DOCUMENT_ID, COMPLETE, PRINTED, PAID, EMAILED, DISCOUNT_PERCENTAGE, DISCOUNT_VALUE, SIGNATURE_LOCATION, SIGNATURE_FILE, SUBSCRIBER_ID, CREATED_BY_ID, OBJECT_ID, UNIQUE_ID, ACCOUNT_UNIQUE_ID, CONTACT_UNIQUE_ID, CUSTOMER_TAXABLE, SUB_TOTAL, FEE_TOTAL, TAXABLE_TOTAL, TOTAL_TAXES, TOTAL, DISCOUNTED_SELLING_PRICE, DEVICE_CREATED
    };

    public static void onCreate(SQLiteDatabase database) {
        // None of the five indexes created here is unique, so the database does not reject two
        // documents that share a uniqueId or an object_id. The table must be created before the
        // indexes that refer to it.
        database.execSQL(DATABASE_CREATE);
        String subscriberIndex = "CREATE INDEX IDX_" + TABLE_NAME + "_SUBSCRIBER_ID ON " + TABLE_NAME + "(" + SUBSCRIBER_ID + ");";
        database.execSQL(subscriberIndex);

        String objectIndex = "CREATE INDEX IDX_" + TABLE_NAME + "_OBJECT_ID ON " + TABLE_NAME + "(" + OBJECT_ID + ");";
        database.execSQL(objectIndex);

        // This index serves lookups of the documents created by a given user id, stored in
        // createdById.
        String createdIndex = "CREATE INDEX IDX_" + TABLE_NAME + "_CREATED_BY_ID ON " + TABLE_NAME + "(" + CREATED_BY_ID + ");";
        database.execSQL(createdIndex);

        // The account and contact lookups go through the text unique-id columns, not the numeric
        // accountId and contactId, which have no index.
        String accountIndex = "CREATE INDEX IDX_" + TABLE_NAME + "_ACCOUNT_UNIQUE_ID ON " + TABLE_NAME + "(" + ACCOUNT_UNIQUE_ID + ");";
        database.execSQL(accountIndex);

        String contactIndex = "CREATE INDEX IDX_" + TABLE_NAME + "_CONTACT_UNIQUE_ID ON " + TABLE_NAME + "(" + CONTACT_UNIQUE_ID + ");";
        database.execSQL(contactIndex);
        Log.v("ProductData", "DocumentTable created");
    }

    /**
     * Every document row is lost when compatVersion is below LAST_UPGRADED_VERSION. With any equal
     * or higher compatVersion the method only logs and changes nothing.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion, int compatVersion) {
        Log.w(DocumentTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will NOT destroy all old data");
        int lastVersion = OnSightDatabaseHelper.LAST_UPGRADED_VERSION;

        if (compatVersion < lastVersion) {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(database);
        }
    }
}
