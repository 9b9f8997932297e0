/*
 * Holds one device event, built from a database cursor row or filled by the caller, and turns it
 * into the JSON body used when posting it. createEventUploadSyncQueueItem first stores the event
 * through OnSightDbRepository, which returns the local row id, and then queues that id for upload.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import mivoro.onsight.db.OnSightDbRepository;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("DefaultFileTemplate")
public class DeviceEvent extends BaseEntity{
    public long id;
    public String eventDate;
    public long subscriberId;
    public long userId;
    public String device;
    public String platform;
    public String location;
    public String appVersion;
    public String eventCode;
    public String eventData;
    public String deviceDate;

    /**
     * Reads columns by position, so the query that produced the cursor must select its columns in
     * exactly this order, 0 to 10.
     */
    static public DeviceEvent cursorToDeviceEvent(Cursor cursor) {
        DeviceEvent deviceEvent = new DeviceEvent();

        deviceEvent.id = cursor.getInt(0);
        deviceEvent.eventDate = cursor.getString(1);
        deviceEvent.subscriberId = cursor.getLong(2);
        deviceEvent.userId = cursor.getLong(3);
        deviceEvent.device = cursor.getString(4);
        deviceEvent.platform = cursor.getString(5);
        deviceEvent.location = cursor.getString(6);
        deviceEvent.appVersion = cursor.getString(7);
        deviceEvent.eventCode = cursor.getString(8);
        deviceEvent.eventData = cursor.getString(9);
        deviceEvent.deviceDate = cursor.getString(10);

        return deviceEvent;
    }

    /**
     * The local id is left out, so the payload holds only event content; a null string field drops
     * its key, since org.json's put removes a key given null.
     */
    public JSONObject toPostJSON() throws JSONException {
        JSONObject j = new JSONObject();

        j.put("eventDate", this.eventDate);
        j.put("subscriberId", this.subscriberId);
        j.put("userId", this.userId);
        j.put("device", this.device);
        j.put("platform", this.platform);
        j.put("location", this.location);
        j.put("appVersion", this.appVersion);
        j.put("eventCode", this.eventCode);
        j.put("eventData", this.eventData);
        j.put("deviceDate", this.deviceDate);

        return j;
    }

    /**
     * The insert must run first, because the queue entry below refers to the id it assigns.
     */
    public void createEventUploadSyncQueueItem() {
        this.id = OnSightDbRepository.getInstance().createDeviceEvent(this.subscriberId,
                this.userId,
                this.eventDate,
                this.device,
                this.platform,
                this.location,
                this.appVersion,
                this.eventCode,
                this.eventData,
                this.deviceDate);

        Log.d("Synchronization", String.format("Creating device event sync record for device event %d", this.id));

        // Queued with status New, a 0 argument and the Device Event record type; eventDate is
        // passed for both date arguments.
        OnSightDbRepository.getInstance().insertOrUpdateSyncQueue(this.id,
                "New",
                0,
                SyncRecordType.DeviceEvent.getValue(),
                this.eventDate,
                this.eventDate);
    }

}
