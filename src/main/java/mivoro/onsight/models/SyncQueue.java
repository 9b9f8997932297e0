/*
 * Holds one sync queue row, filled by cursorToSyncQueue from columns in the order Id, action,
 * objectId, retryCount, type, dateAdded, waitUntil; both dates are kept as strings.
 */
package mivoro.onsight.models;

import android.database.Cursor;

public class SyncQueue {

    public static SyncQueue cursorToSyncQueue(Cursor cursor) {
        SyncQueue syncQueue = new SyncQueue();

        syncQueue.Id = cursor.getLong(0);
        syncQueue.action = cursor.getString(1);
        syncQueue.objectId = cursor.getLong(2);
        syncQueue.retryCount = cursor.getInt(3);
        syncQueue.type = cursor.getInt(4);
        syncQueue.dateAdded = cursor.getString(5);
        syncQueue.waitUntil = cursor.getString(6);
        return syncQueue;
    }

    public long Id;

    public String action;

    public long objectId;

    public int retryCount;

    public int type;

    public String dateAdded;

    public String waitUntil;

}
