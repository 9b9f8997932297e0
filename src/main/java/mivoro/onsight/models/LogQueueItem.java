/*
 * Holds a queued log event with its name, info and object id; cursorToLogQueueItem reads columns 0
 * to 3 by position.
 */
package mivoro.onsight.models;

import android.database.Cursor;

public class LogQueueItem {

    long id;
    String eventName;
    String eventInfo;
    long objectId;

    public static LogQueueItem cursorToLogQueueItem(Cursor cursor) {
        LogQueueItem item = new LogQueueItem();

        item.id = cursor.getLong(0);
        item.eventName = cursor.getString(1);
        item.eventInfo = cursor.getString(2);
        item.objectId = cursor.getLong(3);

        return item;
    }
}
