/*
 * Models a tax type record, whose value and capValue are kept as strings. syncFromJson writes
 * server JSON straight to the database through the repository, cursorToTaxType rebuilds an
 * instance from a row, and equality and hashing use name plus objectId.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import mivoro.onsight.db.OnSightDbRepository;

import org.json.JSONObject;

public class TaxType {
    public int Id;

    public long objectId;

    public long subscriberId;

    public String name;

    public String chargeType;

    public String status;

    public String value;

    public String capValue;

    public  long taxTypeId;

    public String createdAt;

    public String modifiedAt;

    public TaxType(){}
    /**
     * Every key is required; a missing or mistyped one throws, is logged, and false is returned.
     * objectId and subscriberId are read as int and widened to Long, while taxTypeId is read as a
     * long.
     */
    public static Boolean syncFromJson(JSONObject json) {
        try {
            Long id = json.getInt("objectId") + 0L;
            Long subscriberId = json.getInt("subscriberId") + 0L;
            String name = json.getString("name");
            String chargeType = json.getString("chargeType");
            String status = json.getString("status");
            String value = json.getString("value");
            String createdAt = json.getString("createdAt");
            String modifiedAt = json.getString("modifiedAt");
            String capValue = json.getString("capValue");
            long taxTypeId = json.getLong("taxTypeId");
            OnSightDbRepository.getInstance().insertOrUpdateTaxType(id, subscriberId, name, chargeType, status,value, createdAt, modifiedAt, capValue, taxTypeId);
            return true;
        } catch (Exception e) {
            Log.e("Entity Synchronization", "Error restoring tax type " + e.getStackTrace().toString());
            return false;
        }
    }

    /**
     * Reads by fixed column position, so the query's column order must match these indexes; Id
     * comes from column 0 and objectId from column 8.
     */
    public static TaxType cursorToTaxType(Cursor cursor) {
        TaxType taxType = new TaxType();
        taxType.Id = cursor.getInt(0);
        taxType.subscriberId = cursor.getLong(1);
        taxType.name = cursor.getString(2);
        taxType.chargeType = cursor.getString(3);
        taxType.status = cursor.getString(4);
        taxType.value = cursor.getString(5);
        taxType.createdAt = cursor.getString(7);
        taxType.modifiedAt = cursor.getString(6);
        taxType.objectId = cursor.getLong(8);
        taxType.capValue = cursor.getString(9);
        taxType.taxTypeId = cursor.getLong(10);
        return taxType;
    }

    /**
     * Equal when name and objectId both match; name must be non-null. hashCode mixes the same two
     * fields, so it agrees with equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj instanceof TaxType) == false) {
            return false;
        }
        TaxType param = (TaxType) obj;
        return  this.name.equals(param.name) && this.objectId == param.objectId;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + (int) (objectId ^ (objectId >>> 32));
        result = 31  * result + name.hashCode();
        return result;
    }
}
