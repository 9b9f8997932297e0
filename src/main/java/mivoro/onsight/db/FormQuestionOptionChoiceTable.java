/*
 * Defines a table of rows that each refer to a form question option through
 * form_question_option_id and carry a position, a name and a status. onCreate adds non-unique
 * indexes on subscriber_id and object_id. onUpgrade drops and recreates the table, including its
 * indexes, when compatVersion is below the helper's LAST_UPGRADED_VERSION.
 */
package mivoro.onsight.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class FormQuestionOptionChoiceTable {
    // Database table
    public static final String TABLE_NAME = "FormQuestionOptionChoice";

    public static final String FORM_QUESTION_OPTION_ID = "form_question_option_id";

    public static final String POSITION = "position";

    public static final String NAME = "name";

    public static final String MODIFIED_AT = "modified_at";

    public static final String CREATED_AT = "created_at";

    public static final String SUBSCRIBER_ID = "subscriber_id";

    public static final String COLUMN_ID = "_id";

    public static final String OBJECT_ID = "object_id";

    public static final String STATUS = "status";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" + COLUMN_ID + " integer primary key autoincrement, " + FORM_QUESTION_OPTION_ID + " real , " + POSITION + " integer , " + NAME + " text , " + MODIFIED_AT + " text , " + CREATED_AT + " text , " + SUBSCRIBER_ID + " real , " + OBJECT_ID + " real default -1," + STATUS + " text);";

    /**
     * Nine columns in the same order as the create statement, so cursor indexes 0 to 8 match this
     * array.
     */
    public static String[] Columns = {COLUMN_ID, FORM_QUESTION_OPTION_ID, POSITION, NAME, MODIFIED_AT, CREATED_AT, SUBSCRIBER_ID, OBJECT_ID, STATUS
    };

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        // No index covers form_question_option_id, so fetching the rows for one option scans the
        // table. Only the subscriber and object lookups below are indexed.
        String subscriberIndex = "CREATE INDEX IDX_" + TABLE_NAME + "_SUBSCRIBER_ID ON " + TABLE_NAME + "(" + SUBSCRIBER_ID + ");";
        database.execSQL(subscriberIndex);

        // The index is not unique, and object_id defaults to -1, so every row inserted without an
        // object_id shares that value here.
        String objectIndex = "CREATE INDEX IDX_" + TABLE_NAME + "_OBJECT_ID ON " + TABLE_NAME + "(" + OBJECT_ID + ");";
        database.execSQL(objectIndex);
        Log.v(FormQuestionOptionChoiceTable.class.getName(), "FormQuestionOptionTable created");
    }

    /**
     * oldVersion and newVersion only go to the log. For example, a compatVersion of 2 with
     * LAST_UPGRADED_VERSION 4 drops all rows and rebuilds the table through onCreate.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion, int compatVersion) {
        Log.w(FormQuestionOptionChoiceTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will NOT destroy all old data");
        int lastVersion = OnSightDatabaseHelper.LAST_UPGRADED_VERSION;

        if (compatVersion < lastVersion) {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(database);
        }
    }

}
