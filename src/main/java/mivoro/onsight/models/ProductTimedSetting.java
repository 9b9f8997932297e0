/*
 * Represents a named value attached to a product. It is built from a database cursor or stored
 * from server JSON through the OnSightDbRepository singleton. Equality and hashing depend on
 * objectId alone.
 */
package mivoro.onsight.models;

import android.database.Cursor;

import mivoro.onsight.db.OnSightDbRepository;

import org.json.JSONObject;

public class ProductTimedSetting {

	public long productId;
	public long objectId;
	public long subscriberId;
	public String name;
	public String value;
	public String createdAt;
	public String modifiedAt;
	public String createdBy;
	public String modifiedBy;

	public int id;
	
	/**
	 * Uses objectId only, matching equals, so two rows with the same server id count as the same
	 * setting whatever their value.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ (int) (objectId ^ (objectId >>> 32));
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProductTimedSetting other = (ProductTimedSetting) obj;
		if (objectId != other.objectId)
			return false;

        return true;
	}

    /**
     * Unlike the sibling sync methods, this one reads ids with getLong, so ids beyond int range
     * are kept whole. A missing key or a repository failure returns false without logging
     * anything.
     */
    public static Boolean syncFromJson(JSONObject jsonObject)
    {
        try{
            long objectId = jsonObject.getLong("objectId");
            long subscriberId = jsonObject.getLong("subscriberId");
            long productId = jsonObject.getLong("productId");
            String name = jsonObject.getString("name");
            String value = jsonObject.getString("value");
            String modifiedAt = jsonObject.getString("modifiedAt");
            String createdAt = jsonObject.getString("createdAt");

            OnSightDbRepository.getInstance().insertOrUpdateProductTimedSetting(objectId, productId, subscriberId, name, createdAt, modifiedAt, value);

        }
        catch (Exception ex)
        {
            return false;
        }

        return  true;
    }
	
	/**
	 * Reads by fixed column position: 0 is the local id, 8 the value and 9 the objectId. Columns 6
	 * and 7 are skipped, and createdBy and modifiedBy stay null.
	 */
	public static ProductTimedSetting cursorToProductTimedSetting(Cursor cursor) {
		ProductTimedSetting productTimedSetting = new ProductTimedSetting();
		productTimedSetting.id = cursor.getInt(0);
		productTimedSetting.productId = cursor.getLong(1);
		productTimedSetting.subscriberId = cursor.getLong(2);
		productTimedSetting.name = cursor.getString(3);
		productTimedSetting.createdAt = cursor.getString(4);
		productTimedSetting.modifiedAt = cursor.getString(5);
		productTimedSetting.value = cursor.getString(8);
		productTimedSetting.objectId = cursor.getLong(9);


		return productTimedSetting;
	}

}
