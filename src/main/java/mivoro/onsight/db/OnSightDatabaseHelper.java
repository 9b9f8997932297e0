/*
 * Opens the app's SQLite database through one shared helper and hands all schema work to the
 * per-table classes. On a fresh install SQLiteOpenHelper calls onCreate, and each table class runs
 * its own create statements. When the recorded schema version is below DATABASE_VERSION,
 * SQLiteOpenHelper calls onUpgrade, which first probes the User table through appVersionAnalysis.
 * It then passes that result, together with the old and new versions, to each listed table's
 * onUpgrade. The table classes compare the probe result with LAST_UPGRADED_VERSION to decide
 * whether to drop and rebuild their table.
 */
package mivoro.onsight.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class OnSightDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Threshold that the table classes compare app_version against: any value below 255 makes a
     * table drop and recreate itself. appVersionAnalysis returns 249 or 250, and both are below
     * it, so each table class in this package takes its drop branch during an upgrade.
     */
    public final static int LAST_UPGRADED_VERSION = 255;

    /**
     * Index of "Product" within AllTables.
     */
    public static final int PRODUCT_TABLE = 0;
    /**
     * Index of "ProductCategory" within AllTables; reordering that array would make these two
     * constants point at other tables.
     */
    public static final int PRODUCT_CATEGORY_TABLE = 1;
    private static final String DATABASE_NAME = "OnSight.db";
    /**
     * SQLiteOpenHelper compares this with the version recorded in the file. It calls onCreate when
     * there is no schema yet and onUpgrade when the recorded version is lower, so raising this
     * number is what starts the upgrade path.
     */
    private static final int DATABASE_VERSION = 7;
    /**
     * Table names in a fixed order that PRODUCT_TABLE and PRODUCT_CATEGORY_TABLE index into; this
     * order is not the order in which onCreate creates the tables.
     */
    public static String[] AllTables =
            {"Product", "ProductCategory", "ProductImage",
                    "Subscriber", "User", "Account", "Contact", "TaxType", "SyncQueue",
                    "DocumentLine", "Document", "Brochure", "BrochurePage",
                    "BrochurePageHotSpot", "DownloadQueue", "DeviceEvent", "AccountGroup",
                    "Form", "FormScreen", "FormQuestion",
                    "FormQuestionOption", "FormResponse", "FormQuestionResponse", "Menu",
                    "ScheduledActivity", "ScheduledActivityForm", "ScheduledActivityInstance", "ProductAccountGroup",
                    "FormQuestionRow", "ProductTimedSetting", "FormQuestionOptionChoice", "AccountCustomField",
                    "DeletedEntity", "ProductCustomField", "ProductAssociation", "Icon",
                    "PersistedCart", "PersistedCartLine", "CustomerCheckIn", "LogQueue"
            };
    /**
     * Shared helper, built lazily by getInstance and kept for the life of the process.
     */
    private static OnSightDatabaseHelper instance;


    protected OnSightDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that two threads calling at once cannot each build a helper. The Context
     * from the first call is the one kept, and contexts passed on later calls are ignored.
     */
    public static synchronized OnSightDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new OnSightDatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Runs only when the database has no schema yet, inside the transaction that SQLiteOpenHelper
     * opens around it, so an exception from any table class rolls back every table created before
     * it.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {

        Log.d("Database", "Creating databases schema");

        SubscriberTable.onCreate(database);
        ProductTable.onCreate(database);
        ProductCategoryTable.onCreate(database);
        ProductImageTable.onCreate(database);
        UserTable.onCreate(database);
        AccountTable.onCreate(database);
        ContactTable.onCreate(database);
        TaxTypeTable.onCreate(database);
        SyncQueueTable.onCreate(database);
        DocumentLineTable.onCreate(database);
        DocumentTable.onCreate(database);
        BrochureTable.onCreate(database);
        BrochurePageTable.onCreate(database);
        BrochurePageHotSpotTable.onCreate(database);
        DownloadQueueTable.onCreate(database);
        DeviceEventTable.onCreate(database);
        AccountGroupTable.onCreate(database);
        FormTable.onCreate(database);
        FormScreenTable.onCreate(database);
        FormQuestionTable.onCreate(database);
        FormQuestionOptionTable.onCreate(database);
        FormResponseTable.onCreate(database);
        FormQuestionResponseTable.onCreate(database);
        MenuTable.onCreate(database);
        ScheduledActivityTable.onCreate(database);
        ScheduledActivityFormTable.onCreate(database);
        ScheduledActivityInstanceTable.onCreate(database);
        ProductAccountGroupTable.onCreate(database);
        FormQuestionRowTable.onCreate(database);
        ProductTimedSettingTable.onCreate(database);
        FormQuestionOptionChoiceTable.onCreate(database);
        AccountCustomFieldTable.onCreate(database);
        DeletedEntityTable.onCreate(database);
        ProductCustomFieldTable.onCreate(database);
        ProductAssociationTable.onCreate(database);
        IconTable.onCreate(database);
        PersistedCartTable.onCreate(database);
        PersistedCartLineTable.onCreate(database);
        CustomerCheckInTable.onCreate(database);
        LogQueueTable.onCreate(database);
    }

    /**
     * Runs when the recorded version is lower than DATABASE_VERSION, for example from 6 to 7, also
     * inside SQLiteOpenHelper's transaction.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Probed once, before any table is touched, so every table class below receives the same
        // value. For example, a User table without approval_code yields 249, which is below
        // LAST_UPGRADED_VERSION, so each table class in this package rebuilds its table.
        int app_version = appVersionAnalysis(database);
        SubscriberTable.onUpgrade(database, oldVersion, newVersion, app_version);
        ProductTable.onUpgrade(database, oldVersion, newVersion, app_version);
        ProductCategoryTable.onUpgrade(database, oldVersion, newVersion, app_version);
        ProductImageTable.onUpgrade(database, oldVersion, newVersion, app_version);
        UserTable.onUpgrade(database, oldVersion, newVersion, app_version);
        AccountTable.onUpgrade(database, oldVersion, newVersion, app_version);
        ContactTable.onUpgrade(database, oldVersion, newVersion, app_version);
        TaxTypeTable.onUpgrade(database, oldVersion, newVersion, app_version);
        // SyncQueue, which onCreate creates, has no onUpgrade call in this list.
        DocumentLineTable.onUpgrade(database, oldVersion, newVersion, app_version);
        DocumentTable.onUpgrade(database, oldVersion, newVersion, app_version);
        BrochureTable.onUpgrade(database, oldVersion, newVersion, app_version);
        BrochurePageTable.onUpgrade(database, oldVersion, newVersion, app_version);
        BrochurePageHotSpotTable.onUpgrade(database, oldVersion, newVersion, app_version);
        DownloadQueueTable.onUpgrade(database, oldVersion, newVersion, app_version);
        DeviceEventTable.onUpgrade(database, oldVersion, newVersion, app_version);
        AccountGroupTable.onUpgrade(database, oldVersion, newVersion, app_version);
        FormTable.onUpgrade(database, oldVersion, newVersion, app_version);
        FormScreenTable.onUpgrade(database, oldVersion, newVersion, app_version);
        FormQuestionTable.onUpgrade(database, oldVersion, newVersion, app_version);
        FormQuestionOptionTable.onUpgrade(database, oldVersion, newVersion, app_version);
        FormResponseTable.onUpgrade(database, oldVersion, newVersion, app_version);
        FormQuestionResponseTable.onUpgrade(database, oldVersion, newVersion, app_version);
        MenuTable.onUpgrade(database, oldVersion, newVersion, app_version);
        ScheduledActivityTable.onUpgrade(database, oldVersion, newVersion, app_version);
        ScheduledActivityFormTable.onUpgrade(database, oldVersion, newVersion, app_version);
        ScheduledActivityInstanceTable.onUpgrade(database, oldVersion, newVersion, app_version);
        ProductAccountGroupTable.onUpgrade(database, oldVersion, newVersion, app_version);
        FormQuestionRowTable.onUpgrade(database, oldVersion, newVersion, app_version);
        ProductTimedSettingTable.onUpgrade(database, oldVersion, newVersion, app_version);
        FormQuestionOptionChoiceTable.onUpgrade(database, oldVersion, newVersion, app_version);
        AccountCustomFieldTable.onUpgrade(database, oldVersion, newVersion, app_version);
        DeletedEntityTable.onUpgrade(database, oldVersion, newVersion, app_version);
        ProductCustomFieldTable.onUpgrade(database, oldVersion, newVersion, app_version);
        ProductAssociationTable.onUpgrade(database, oldVersion, newVersion, app_version);
        IconTable.onUpgrade(database, oldVersion, newVersion, app_version);
        PersistedCartTable.onUpgrade(database, oldVersion, newVersion, app_version);
        PersistedCartLineTable.onUpgrade(database, oldVersion, newVersion, app_version);
        CustomerCheckInTable.onUpgrade(database, oldVersion, newVersion, app_version);
        LogQueueTable.onUpgrade(database, oldVersion, newVersion, app_version);
    }

    /**
     * Tells the installed schema version apart by whether the User table has the approval_code column.
     */
    private int appVersionAnalysis(SQLiteDatabase database) {
        //Check if table is already upgraded
        Cursor cursor = database.rawQuery("select * from User", null);
        // Only the result's column names are needed, and the cursor exposes them without reading
        // any row, so an empty User table is probed the same way. getColumnIndex returns -1 for a
        // name that is not in the result.
        int approval_codeColumnIndex = cursor.getColumnIndex("approval_code");
        if (approval_codeColumnIndex == -1) {
            return 249;
        } else {
            return 250;
        }
    }
}
