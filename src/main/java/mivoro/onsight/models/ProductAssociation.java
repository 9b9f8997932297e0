/*
 * Records a typed relation, with a quantity, between a product and a related product for one
 * subscriber. syncFromJson writes it from server JSON and cursorToProductAssociation reads it
 * back.
 */
package mivoro.onsight.models;

import android.database.Cursor;

import mivoro.onsight.db.OnSightDbRepository;

import org.json.JSONObject;

public class ProductAssociation {

	public int id = 0;
	public long subscriberId = 0;
	public long productId = 0;
	public long relatedProductId = 0;
	public String type;
	public Integer quantity;
	public long objectId = 0;

	/**
	 * Any missing or mistyped key makes it return false without logging or writing anything.
	 */
	public static Boolean syncFromJson(JSONObject jobj) {
		Boolean result = true;
		try {
			long objectId = jobj.getLong("objectId");
			long subscriberID = jobj.getLong("subscriberId");
			long productId = jobj.getLong("productId");
			long relatedProductId = jobj.getLong("relatedProductId");
			String type = jobj.getString("type");
			Integer quantity = jobj.getInt("quantity");

			OnSightDbRepository.getInstance().insertOrUpdateProductAssociation(
					objectId, subscriberID, productId, relatedProductId, type,
					quantity);

		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	/**
	 * Columns are read by position: the local id comes first and the objectId last, at column 6.
	 */
	public static ProductAssociation cursorToProductAssociation(Cursor cursor) {
		ProductAssociation pag = new ProductAssociation();
		pag.id = cursor.getInt(0);
		pag.subscriberId = cursor.getLong(1);
		pag.productId = cursor.getLong(2);
		pag.relatedProductId = cursor.getLong(3);
		pag.type = cursor.getString(4);
		pag.quantity = cursor.getInt(5);
		pag.objectId = cursor.getLong(6);
		return pag;
	}
}
