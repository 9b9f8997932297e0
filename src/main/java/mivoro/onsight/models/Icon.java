/*
 * Brings icon records from JSON into the local database and reads them back from cursor rows.
 * syncFromJson upserts the icon. When the icon has an image and is not marked deleted, it also
 * queues that image for download under the type "Icon".
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.services.AppConfiguration;

import org.json.JSONObject;

public class Icon {
    public int Id;
    public String desc;
    public String imageLocation;
    public String primaryImage;
    public String status;
    public String createdAt;
    public String modifiedAt;
    public long subscriberId;
    public long objectId;

    /**
     * Returns false without writing anything if any key is missing or mistyped, because all reads
     * come before the upsert. A failure in the download-queue step also returns false, even though
     * the icon has already been saved.
     */
    public static Boolean syncFromJson(JSONObject json) {
        try {
            long objectId = (long) json.getInt("objectId");
            String desc = json.getString("desc");
            String imageLocation = json.getString("imageLocation");
            String primaryImage = json.getString("primaryImage");
            String status = json.getString("status");
            String createdAt = json.getString("createdAt");
            String modifiedAt = json.getString("modifiedAt");
            long subscriberId = (long) json.getInt("subscriberId");

            OnSightDbRepository.getInstance().insertOrUpdateIcon(objectId, subscriberId, desc, imageLocation, primaryImage, status, createdAt, modifiedAt);

            // The current time, formatted with the app's record date format, is passed twice to
            // the download queue.
            SimpleDateFormat sdf = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);
            String now = sdf.format(new Date());
            String url;

            if(imageLocation != null && !imageLocation.equals("") && primaryImage != null && !primaryImage.equals("")) {
                if(!status.equals("Deleted")) {
                    // For example, imageLocation "icons/", objectId 7 and primaryImage "a.png"
                    // give "icons/7/a.png". imageLocation must therefore end with its own
                    // separator.
                    url = imageLocation + objectId + "/" + primaryImage;
                    OnSightDbRepository.getInstance().insertDownloadQueue(objectId, url, now, now, "Icon");
                }
            }

            return Boolean.valueOf(true);
        } catch (Exception ex) {
            Log.e("Entity Synchronization", "Error restoring icon " + ex.getStackTrace() + ex.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Reads columns 0 to 8 by position, so the query must select them in this order.
     */
    public static Icon cursorToIcon(Cursor cursor) {
        Icon icon = new Icon();
        icon.Id = cursor.getInt(0);
        icon.desc = cursor.getString(1);
        icon.imageLocation = cursor.getString(2);
        icon.primaryImage = cursor.getString(3);
        icon.status = cursor.getString(4);
        icon.createdAt = cursor.getString(5);
        icon.modifiedAt = cursor.getString(6);
        icon.subscriberId = cursor.getLong(7);
        icon.objectId = cursor.getLong(8);

        return icon;
    }
}
