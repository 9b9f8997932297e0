/*
 * Links a product to a subscriber account group with its own availability, price and discount
 * percentage, stored locally through OnSightDbRepository. Records come from server JSON, either as
 * new rows via syncFromJson or as updates to an existing instance via updateWithNewJsonProperties,
 * and cursorToProductAccountGroup rebuilds them from cursors. The group name and the subscriber
 * are looked up on first request and cached.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import mivoro.onsight.db.OnSightDbRepository;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductAccountGroup {

	public long objectId = 0;
	public long productId = 0;
	public long groupId = 0;
	public boolean available = false;
	public String price;
	public double discountPercentage = 0;
	public String status = null;
	public long id;
	public long subscriberId;
	public String modifiedAt;
	public String createdAt;
	public String groupName;
	private Subscriber subscriber;

	public ProductAccountGroup() {
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Using instanceof lets subclasses compare equal by objectId, in line with hashCode, which
		// also uses objectId only.
		if (!(obj instanceof ProductAccountGroup))
			return false;
		ProductAccountGroup other = (ProductAccountGroup) obj;
		if (objectId != other.objectId)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 17;
		result = prime * result + (int) (objectId ^ (objectId >>> 32));
		return result;
	}

	public String getGroupName() {
		// A groupId of 0 skips the lookup; a failed lookup leaves groupName null, so the next call
		// queries again.
		if (groupId != 0 && groupName == null) {
			SubscriberAccountGroup sag = OnSightDbRepository.getInstance()
					.getSubscriberAccountGroupByObjectId(String.valueOf(groupId));
			if (sag != null) {
				groupName = sag.getName();
			}
		}
		return groupName;
	}

	public Subscriber getSubscriber() {
		// Only a positive subscriberId is looked up, and the result is cached for later calls.
		if (this.subscriberId > 0 && this.subscriber == null) {
			this.subscriber = OnSightDbRepository.getInstance()
					.getSubscriberByObjectId(this.subscriberId);
		}
		return this.subscriber;
	}

	public static Boolean syncFromJson(JSONObject jobj) {
		Boolean result = true;
		try {
			// Any missing key throws before insertOrUpdateProductAccountGroup runs, so nothing is
			// written and false is returned.
			long objectid = jobj.getInt("objectId");
			long productId = jobj.getLong("productId");
			long groupId = jobj.getLong("groupId");
			boolean available = jobj.getBoolean("available");
			String price = jobj.getString("price");
			double discountPercentage = jobj.getDouble("discountPercentage");
			String status = jobj.getString("status");
			String modifiedAt = jobj.getString("modifiedAt");
			String createdAt = jobj.getString("createdAt");
			long subscriberId = jobj.getInt("subscriberId");

			OnSightDbRepository.getInstance()
					.insertOrUpdateProductAccountGroup(objectid, productId,
							groupId, available, price, discountPercentage,
							status, modifiedAt, createdAt, subscriberId);
		} catch (Exception e) {
			Log.e("Entity Synchronization",
					"Error restoring subscriber product account group"
							+ e.toString());
			result = false;
		}

		return result;
	}

	public void updateWithNewJsonProperties(String json, boolean force) {
		try {
			JSONObject jobj = new JSONObject(json);
			// A response carrying a "message" key is ignored, and this instance is left unchanged.
			if (!jobj.has("message")) {
				try {
					long objectId = this.objectId;
					this.objectId = jobj.getLong("objectId");
					this.productId = jobj.getLong("productId");
					this.groupId = jobj.getLong("groupId");
					this.available = jobj.getBoolean("available");
					this.price = jobj.getString("price");
					this.discountPercentage = jobj
							.getDouble("discountPercentage");
					this.modifiedAt = jobj.getString("modifiedAt");
					this.createdAt = jobj.getString("createdAt");
					// The fields are overwritten from the JSON first, and then the whole instance
					// is written through updateProductAccountGroup.
					OnSightDbRepository.getInstance().updateProductAccountGroup(
							this);
				} catch (Exception ex) {
					Log.e("Synchronization",
							String.format(
									"An error occurred update product account group from server JSON for record with local id %d and object id %d",
									jobj.getLong("objectId"), this.objectId));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Column 0 is the local id and column 10 the objectId, so the query has to select the columns
	 * in this order.
	 */
	public static ProductAccountGroup cursorToProductAccountGroup(Cursor cursor) {
		ProductAccountGroup account = new ProductAccountGroup();
		account.id = cursor.getLong(0);
		account.productId = cursor.getLong(1);
		account.groupId = cursor.getLong(2);
		account.available = cursor.getInt(3) != 0;
		account.price = cursor.getString(4);
		account.discountPercentage = cursor.getDouble(5);
		account.status = cursor.getString(6);
		account.modifiedAt = cursor.getString(7);
		account.createdAt = cursor.getString(8);
		account.subscriberId = cursor.getLong(9);
		account.objectId = cursor.getLong(10);
		return account;
	}

}
