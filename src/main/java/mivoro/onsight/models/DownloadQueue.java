/*
 * A queued download row; cursorToDownloadQueue reads columns 0 to 6 by position, so after the id
 * the query must select url, retry count, added time, wait-until time, object id and type in that
 * order.
 */
package mivoro.onsight.models;

import android.database.Cursor;

public class DownloadQueue {

    public long id;
    public String url;
    public int retryCount;
    public String dateAdded;
    public String waitUntil;
    public long objectId;
    public String type;

    public static DownloadQueue cursorToDownloadQueue(Cursor cursor) {
        DownloadQueue download = new DownloadQueue();
        download.id = cursor.getLong(0);
        download.url = cursor.getString(1);
        download.retryCount = cursor.getInt(2);
        download.dateAdded = cursor.getString(3);
        download.waitUntil = cursor.getString(4);
        download.objectId = cursor.getLong(5);
        download.type = cursor.getString(6);

        return download;
    }
}
