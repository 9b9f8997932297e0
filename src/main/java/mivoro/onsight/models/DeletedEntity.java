/*
 * Stores server notices that an entity has been deleted, as rows of entity type plus entity id,
 * and reads them back. syncFromJson inserts or updates one such record through
 * OnSightDbRepository, and cursorToDeletedEntity rebuilds one from a row read by column position 0
 * to 6.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import mivoro.onsight.db.OnSightDbRepository;

import org.json.JSONObject;

public class DeletedEntity {
    public int Id;
    public long subscriberId;
    public String entityType;
    public long entityId;
    public String createdAt;
    public String modifiedAt;
    public long objectId;

    public DeletedEntity(){

    }


    /**
     * All six keys are required; a missing or mistyped key makes the method log and return false
     * with nothing written. On success it returns true.
     */
    public static Boolean syncFromJson(JSONObject json){


        try {
            // objectId and subscriberId are read with getInt and widened to long, while entityId
            // is read with getLong.
            long objectId = json.getInt("objectId");
            long subscriberId = json.getInt("subscriberId");
            String entityType = json.getString("entityType");
            long entityId = json.getLong("entityId");
            String createdAt = json.getString("createdAt");
            String modifiedAt = json.getString("modifiedAt");


            // The pair entityType and entityId names the record that was deleted; objectId
            // identifies this deletion notice itself.
            OnSightDbRepository.getInstance().insertOrUpdateDeletedEntity(objectId, subscriberId, entityType, entityId, createdAt, modifiedAt);

            return true;
        }
        catch (Exception ex){
            Log.e("Entity Synchronization",  "Error restoring deleted entity type " + ex.getStackTrace().toString());
            return false;
        }
    }

    /**
     * Positional reads, so the cursor must be on a row whose columns run Id, subscriberId,
     * entityType, entityId, createdAt, modifiedAt, objectId in that order.
     */
    public static DeletedEntity cursorToDeletedEntity(Cursor cursor) {

        DeletedEntity deletedEntity = new DeletedEntity();

        deletedEntity.Id = (cursor.getInt(0));
        deletedEntity.subscriberId = (cursor.getLong(1));
        deletedEntity.entityType = (cursor.getString(2));
        deletedEntity.entityId = (cursor.getLong(3));
        deletedEntity.createdAt = (cursor.getString(4));
        deletedEntity.modifiedAt = (cursor.getString(5));
        deletedEntity.objectId = (cursor.getLong(6));

        return deletedEntity;
    }
}
