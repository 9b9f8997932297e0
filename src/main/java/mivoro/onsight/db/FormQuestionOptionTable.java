/*
 * Defines a table of rows that each refer to a form question through form_question_id and hold a
 * position, an option type, a name, a value and a choices text column. onCreate adds non-unique
 * indexes on subscriber_id and object_id. onUpgrade rebuilds the table when compatVersion is below
 * the helper's LAST_UPGRADED_VERSION.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class FormQuestionOptionTable {
    // Database table
    public static final String TABLE_NAME = "FormQuestionOption";

    public static final String FORM_QUESTION_ID = "form_question_id";

    public static final String POSITION = "position";

    public static final String QUESTION_OPTION_TYPE = "question_option_type";

    public static final String NAME = "name";

    public static final String VALUE = "value";

    public static final String MODIFIED_AT = "modified_at";

    public static final String CREATED_AT = "created_at";

    public static final String SUBSCRIBER_ID = "subscriber_id";

    public static final String COLUMN_ID = "_id";

    public static final String OBJECT_ID = "object_id";

    public static final String CHOICES = "choices";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" + COLUMN_ID + " integer primary key autoincrement, " + FORM_QUESTION_ID + " real , " + POSITION + " integer , " + QUESTION_OPTION_TYPE + " text , " + NAME + " text , " + VALUE + " text , " + MODIFIED_AT + " text , " + CREATED_AT + " text , " + SUBSCRIBER_ID + " real , " + OBJECT_ID + " real default -1," + CHOICES + " text);";

    /**
     * Eleven columns in schema order, so choices, added last to the create statement, is at cursor
     * index 10.
     */
    public static String[] Columns = {COLUMN_ID, FORM_QUESTION_ID, POSITION, QUESTION_OPTION_TYPE, NAME, VALUE, MODIFIED_AT, CREATED_AT, SUBSCRIBER_ID, OBJECT_ID, CHOICES
    };

    public static void onCreate(SQLiteDatabase database) {
        // The table must exist before the index statements run. Without IF NOT EXISTS, running
        // onCreate a second time on the same database throws.
        database.execSQL(DATABASE_CREATE);
        String subscriberIndex = "CREATE INDEX IDX_" + TABLE_NAME + "_SUBSCRIBER_ID ON " + TABLE_NAME + "(" + SUBSCRIBER_ID + ");";
        database.execSQL(subscriberIndex);

        // This index is not unique, so rows inserted without an object_id all share its default of
        // -1. form_question_id has no index, so a lookup by question scans the table.
        String objectIndex = "CREATE INDEX IDX_" + TABLE_NAME + "_OBJECT_ID ON " + TABLE_NAME + "(" + OBJECT_ID + ");";
        database.execSQL(objectIndex);
        Log.v(FormQuestionOptionTable.class.getName(), "FormQuestionOptionTable created");
    }

    /**
     * Stored options survive only when compatVersion is at or above LAST_UPGRADED_VERSION.
     * Otherwise the table and its indexes are dropped and recreated empty.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion, int compatVersion) {
        Log.w(FormQuestionOptionTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will NOT destroy all old data");
        int lastVersion = OnSightDatabaseHelper.LAST_UPGRADED_VERSION;

        if (compatVersion < lastVersion) {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(database);
        }
    }


}
