/*
 * Records a user's check-in at a customer account and syncs it with the server. A check-in is
 * built either by the constructor when created on the device or by cursorToCustomerCheckIn from a
 * database row. toPostJSON builds the upload body, including the linked account.
 * updateWithNewJsonProperties applies the server's reply, stores the record through
 * insertOrUpdateCustomerCheckIn and updates the account from any nested "accountDefinition". The
 * account is looked up by accountUniqueId and cached on the instance.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import mivoro.onsight.db.OnSightDbRepository;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerCheckIn {
	public long subscriberId;
	public long accountId;
	public String accountUniqueId;
	public long objectId;
	public long userId;
	public String uniqueId;
	public String checkInLocation;
	public String checkOutLocation;
	public String checkInDate;
	public String checkOutDate;
	public String createdAt;
	public String modifiedAt;
	public int id;

	/**
	 * Cache for getBelongsToAccount; it stays null if the lookup returns null, so the query is
	 * repeated.
	 */
	private SubscriberAccount belongsToAccount;

	/**
	 * objectId starts at 0 until the server's reply supplies one, and checkOutLocation starts
	 * empty because there is no parameter for it. id is left at 0.
	 */
	public CustomerCheckIn(long subscriberId, long accountId, String accountUniqueId, long userId, String uniqueId, String checkInLocation, String checkInDate, String checkOutDate, String createdAt, String modifiedAt) {
		this.subscriberId = subscriberId;
		this.accountId = accountId;
		this.accountUniqueId = accountUniqueId;
		this.userId = userId;
		this.uniqueId = uniqueId;
		this.objectId = 0;
		this.checkInLocation = checkInLocation;
		this.checkOutLocation = "";
		this.checkInDate = checkInDate;
		this.checkOutDate = checkOutDate;
		this.createdAt = createdAt;
		this.modifiedAt = modifiedAt;
	}

	public CustomerCheckIn() {
		
	}

	/**
	 * Columns are found by name, so their order in the query does not matter, but each named
	 * column must be present. getColumnIndex returns -1 for a missing name, and the read that
	 * follows then fails.
	 */
	public static CustomerCheckIn cursorToCustomerCheckIn(Cursor cursor) {
		CustomerCheckIn checkInRecord = new CustomerCheckIn();
		checkInRecord.id = cursor.getInt(cursor.getColumnIndex("_id"));
		checkInRecord.subscriberId = cursor.getLong(cursor.getColumnIndex("subscriber_id"));
		checkInRecord.accountId = cursor.getLong(cursor.getColumnIndex("account_id"));
		checkInRecord.userId = cursor.getLong(cursor.getColumnIndex("user_id"));
		checkInRecord.accountUniqueId = cursor.getString(cursor.getColumnIndex("account_unique_id"));
		checkInRecord.uniqueId = cursor.getString(cursor.getColumnIndex("unique_id"));
		checkInRecord.checkInLocation = cursor.getString(cursor.getColumnIndex("check_in_location"));
		checkInRecord.checkInDate = cursor.getString(cursor.getColumnIndex("check_in_date"));
		checkInRecord.checkOutDate = cursor.getString(cursor.getColumnIndex("check_out_date"));
		checkInRecord.createdAt = cursor.getString(cursor.getColumnIndex("created_at"));
		checkInRecord.modifiedAt = cursor.getString(cursor.getColumnIndex("modified_at"));
		checkInRecord.objectId = cursor.getLong(cursor.getColumnIndex("object_id"));
		checkInRecord.checkOutLocation = cursor.getString(cursor.getColumnIndex("check_out_location"));
		return checkInRecord;
	}

	public SubscriberAccount getBelongsToAccount() {
		if(belongsToAccount == null) {
			belongsToAccount = OnSightDbRepository.getInstance().getSubscriberAccountByUniqueId(this.accountUniqueId);
		}
		return belongsToAccount;
	}

	/**
	 * Sends checkInDate under the key "deviceCreatedAt" and checkOutDate under "deviceCheckOutAt";
	 * the other keys match the field names. Returns null if a put throws JSONException.
	 */
	public JSONObject toPostJSON() {

		JSONObject dataObj = new JSONObject();

		try {
			dataObj.put("uniqueId", this.uniqueId);
			dataObj.put("objectId", this.objectId);
			dataObj.put("modifiedAt", this.modifiedAt);
			dataObj.put("createdAt", this.createdAt);

			dataObj.put("userId", this.userId);
			dataObj.put("accountId", this.accountId);
			dataObj.put("subscriberId", this.subscriberId);
			dataObj.put("checkInLocation", this.checkInLocation);
			dataObj.put("checkOutLocation", this.checkOutLocation);
			dataObj.put("deviceCreatedAt", this.checkInDate);
			dataObj.put("deviceCheckOutAt", this.checkOutDate);

			// May query the database on first use to load the account to nest in the body.
			SubscriberAccount account = this.getBelongsToAccount();

			if(account != null) {

				JSONObject accountJson = account.toPostJSON();

				if (accountJson != null) {
					dataObj.put("accountDefinition", accountJson);
				}
			}
			return dataObj;

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A reply containing "message" is ignored. Otherwise the server's objectId is copied in first,
	 * so the stored row carries the server id, and then the record is saved. Errors inside are
	 * logged, and invalid JSON text only prints a stack trace.
	 */
	public void updateWithNewJsonProperties(String json) {
		try {

			JSONObject jsonObj = new JSONObject(json);
			if(!jsonObj.has("message")){

				try {
					this.objectId = jsonObj.getLong("objectId");
					OnSightDbRepository.getInstance().insertOrUpdateCustomerCheckIn(this);

					if(jsonObj.has("accountDefinition")) {
						Object o  = jsonObj.get("accountDefinition");

						// JSON null is skipped; a non-object value fails the cast and is caught
						// below.
						if(o != JSONObject.NULL) {
							JSONObject accountJSON = (JSONObject) o;
							if(accountJSON != null) {
								SubscriberAccount account = this.getBelongsToAccount();
								if(account != null) {
									account.updateWithNewJsonProperties(accountJSON, true);
								}
							}
						}
					}
				} catch (Exception ex) {
					// Rereads objectId for the message; if that read throws, the outer catch
					// prints the stack trace instead.
					Log.e("Synchronization", String.format("An error occurred update check-in from server JSON for record with local id %d and object id %d", this.id, jsonObj.getLong("objectId")));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
