/*
 * Holds one customer account record loaded from local database cursors, fetches its related
 * groups, taxes, users, contacts, custom fields, parent account and subscriber through the
 * OnSightDbRepository singleton, and converts it to and from server JSON. The two cursor readers
 * fill fields by fixed column position, so they depend on the column order of the queries that
 * build those cursors. Each relation getter caches its first result in a private field, so later
 * database changes are not seen by an instance that already loaded that relation. syncFromJson
 * writes a server record straight into the database and may queue its primary image for download,
 * while updateWithNewJsonProperties applies a server reply to an account already held in memory.
 * Equality and hashing use only uniqueId, whereas ordering uses name.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.GPSTracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ordering compares name but equality compares uniqueId, so two different accounts with the same
 * name compare as 0 while not being equal; a sorted set using this ordering keeps only one of
 * them.
 */
public class SubscriberAccount implements Comparable<SubscriberAccount>{
	/**
	 * Local row key from cursor column 0; getCustomFields queries by it when objectId is -1.
	 */
	public long id;
	/**
	 * Server-side id; updateWithNewJsonProperties replaces it with the value from the server
	 * reply.
	 */
	public long objectId;
	/**
	 * Sole basis of equals and hashCode, the key for loading contacts, and the key used to relink
	 * contacts, documents and check-ins.
	 */
	public String uniqueId;
	public String name;
	public String status;
	public long subscriberId;
	public long parentAccountId;
	/**
	 * Neither cursor reader sets this, so getUser looks up whatever value was assigned elsewhere,
	 * or 0 by default.
	 */
	public long userId;
	public String email;
	public String billingAddress1;
	public String billingAddress2;
	public String billingCity;
	public String billingState;
	public String billingCountry;
	public String billingPostalCode;
	public String shippingAddress1;
	public String shippingAddress2;
	public String shippingCity;
	public String shippingState;
	public String shippingCountry;
	public String shippingPostalCode;
	public String mobile;
	public String telephone;
	public String notes;
	public String industryCode;
	public String website;
	public String taxNumber;
	public String modifiedAt;
	public String createdAt;
	public int isDeleted;
	/**
	 * A single string of user object ids, passed whole to getUsersByObjectIds and sent to the
	 * server as allocatedToId.
	 */
	public String allocatedTo;
	/**
	 * Lazily filled caches; each stays null until its getter first runs and is then reused for the
	 * life of the instance.
	 */
	private List<User> allocations;
	private List<SubscriberAccountCustomField> customFields;
	private SubscriberAccount parentAccount;
	private User user;
	
	public Double discountPercentage;
	public Double maxAllowableDiscountPercentage;
	public Boolean applyDiscountPercentage;
	public Boolean allowUserOverrideDiscountPercentage;
	private List<Contact> contacts;
	private Subscriber subscriber;
	private Contact primaryContact;
	
	/**
	 * Parsed from gpsCoords on demand; a value of 0 is taken to mean not parsed yet.
	 */
	private double latitude;
	private double longitude;
	
	/**
	 * String of group object ids, passed whole to getSubscriberAccountGroupsByObjectIds and sent
	 * as groupId.
	 */
	public String grouping;
	private List<SubscriberAccountGroup> groups;
	
	/**
	 * Comma-separated "latitude,longitude" text, as split by getLatitude and getLongitude.
	 */
	public String gpsCoords;
	
	/**
	 * Shared by getAllocatedTaxes and getAccountTaxes: whichever runs first fills it, and the
	 * other then returns that same list without querying.
	 */
	private List<TaxType> accountTaxes;
	
	public Boolean isTaxable; 
	public String  applicableTaxIds; 

	//Images
	public String imageLocation;
	public String primaryImage;
	
	//Billing Email
	public String billingEmail;
	
	/**
	 * Set only by cursorToAccountSearch from its first seven columns; accounts built any other way
	 * keep all of these false.
	 */
	public boolean isSearchResult = false;
	public boolean companyNameMatch = false;
	public boolean contactNameMatch = false;
	public boolean contactEmailMatch = false;
	public boolean billingEmailMatch = false;
	public boolean billingAddressMatch = false;
	public boolean shippingAddressMatch = false;
	public boolean customFieldMatch = false;
	//Comment
	public String comment;

    public boolean isSectionItem() {
        return false;
    }

	public SubscriberAccount(){
		
	}
	
	/**
	 * Both id and objectId get the same value, so getCustomFields queries by objectId unless that
	 * value is -1.
	 */
	public SubscriberAccount(String name, int objectId) {
		this.name = name;
		this.id = this.objectId = objectId;
	}
	
	/**
	 * Reads columns 0 to 40 by position, so the producing query must select them in exactly this
	 * order; userId, comment and the search-match flags are left at their defaults.
	 */
	public static SubscriberAccount cursorToAccount(Cursor cursor) {
		SubscriberAccount account = new SubscriberAccount();
		account.id = cursor.getLong(0);
		account.name = cursor.getString(1);
		account.status = cursor.getString(2);
		account.modifiedAt = cursor.getString(3);
		account.createdAt = cursor.getString(4);
		account.subscriberId = cursor.getLong(5);
		account.parentAccountId = cursor.getLong(6);
		account.email = cursor.getString(7);
		account.billingAddress1 = cursor.getString(8);
		account.billingAddress2 = cursor.getString(9);
		account.billingCity = cursor.getString(10);
		account.billingCountry = cursor.getString(11);
		account.billingPostalCode = cursor.getString(12);
		account.billingState = cursor.getString(13);
		account.shippingAddress1 = cursor.getString(14);
		account.shippingAddress2 = cursor.getString(15);
		account.shippingCity = cursor.getString(16);
		account.shippingCountry = cursor.getString(17);
		account.shippingPostalCode = cursor.getString(18);
		account.shippingState = cursor.getString(19);
		account.mobile = cursor.getString(20);
		account.telephone = cursor.getString(21);
		account.notes = cursor.getString(22);
		account.industryCode = cursor.getString(23);
		account.website = cursor.getString(24);
		account.taxNumber = cursor.getString(25);
		// The server id sits at column 26 here while the local id is column 0; the search layout
		// places them differently.
		account.objectId = cursor.getLong(26);
		account.isDeleted = cursor.getInt(27);
		account.allocatedTo = cursor.getString(28);
		account.uniqueId = cursor.getString(29);
		// Booleans are stored as integers and any nonzero value reads as true, so 1 gives true and
		// 0 gives false.
		account.applyDiscountPercentage = cursor.getInt(30) != 0;
		account.discountPercentage = cursor.getDouble(31);
		account.allowUserOverrideDiscountPercentage = cursor.getInt(32) != 0;
		account.maxAllowableDiscountPercentage = cursor.getDouble(33);
		account.grouping = cursor.getString(34);
		account.gpsCoords = cursor.getString(35);
		account.isTaxable = cursor.getInt(36) != 0;
		account.applicableTaxIds = cursor.getString(37);

		account.imageLocation = cursor.getString(38);
		account.primaryImage = cursor.getString(39);
		
		account.billingEmail = cursor.getString(40);
		
		return account;
	}
	
	/**
	 * Columns 0 to 6 are match flags and the record starts at column 7 in an order unlike
	 * cursorToAccount: objectId is column 8, allocatedTo column 15 and comment column 31.
	 */
	public static SubscriberAccount cursorToAccountSearch(Cursor cursor) {
		SubscriberAccount account = new SubscriberAccount();
		account.isSearchResult = true;
		account.companyNameMatch = cursor.getInt(0) != 0;
		account.contactNameMatch = cursor.getInt(1) != 0;
		account.contactEmailMatch = cursor.getInt(2) != 0;
		account.billingEmailMatch = cursor.getInt(3) != 0;
		account.billingAddressMatch = cursor.getInt(4) != 0;
		account.shippingAddressMatch = cursor.getInt(5) != 0;
		account.customFieldMatch = cursor.getInt(6) != 0;
		
		account.id = cursor.getLong(7);
		account.objectId = cursor.getLong(8);
		account.name = cursor.getString(9);
		account.status = cursor.getString(10);
		account.modifiedAt = cursor.getString(11);
		account.createdAt = cursor.getString(12);
		account.subscriberId = cursor.getLong(13);
		account.parentAccountId = cursor.getLong(14);
		account.allocatedTo = cursor.getString(15);
		account.email = cursor.getString(16);
		account.billingAddress1 = cursor.getString(17);
		account.billingAddress2 = cursor.getString(18);
		account.billingCity = cursor.getString(19);
		account.billingCountry = cursor.getString(20);
		account.billingPostalCode = cursor.getString(21);
		account.billingState = cursor.getString(22);
		account.shippingAddress1 = cursor.getString(23);
		account.shippingAddress2 = cursor.getString(24);
		account.shippingCity = cursor.getString(25);
		account.shippingCountry = cursor.getString(26);
		account.shippingPostalCode = cursor.getString(27);
		account.shippingState = cursor.getString(28);
		account.mobile = cursor.getString(29);
		account.telephone = cursor.getString(30);
		// Fills comment, not notes, so both JSON writers, which send notes under "comment", send
		// null for a search result unless notes is set later.
		account.comment = cursor.getString(31);
		account.industryCode = cursor.getString(32);
		account.website = cursor.getString(33);
		account.taxNumber = cursor.getString(34);
		account.isDeleted = cursor.getInt(35);
		account.uniqueId = cursor.getString(36);
		account.applyDiscountPercentage = cursor.getInt(37) != 0;
		account.discountPercentage = cursor.getDouble(38);
		account.allowUserOverrideDiscountPercentage = cursor.getInt(39) != 0;
		account.maxAllowableDiscountPercentage = cursor.getDouble(40);
		account.grouping = cursor.getString(41);
		account.gpsCoords = cursor.getString(42);
		// Tax, image and notes columns are not read here, so isTaxable, applicableTaxIds,
		// imageLocation, primaryImage and notes stay null on search results.
		account.billingEmail = cursor.getString(43);
		return account;
	}
	
	public boolean hasGroups() {
		// True only for a non-empty grouping; requires grouping to be non-null, unlike getGroups,
		// which checks null itself.
		return grouping.length() > 0 ? true : false;
	}
	
	public boolean hasAllocatedTo() {
		return allocatedTo.length() > 0 ? true : false;
	}
	
	public List<SubscriberAccountGroup> getGroups() {
		// Returns null when grouping is null or empty; otherwise queries once and keeps the list.
		if (groups == null && grouping != null && grouping.length() > 0) {
			groups = OnSightDbRepository.getInstance().getSubscriberAccountGroupsByObjectIds(this.grouping);
		}
		
		return groups;
	}
	
	public boolean hasAllocatedTaxes() {
		// Requires applicableTaxIds to be non-null; getAllocatedTaxes does its own null check.
		return applicableTaxIds.length() > 0 ? true : false;
	}
	
	public List<TaxType> getAllocatedTaxes() {
		if (accountTaxes == null && applicableTaxIds != null && applicableTaxIds.length() > 0) {
			accountTaxes = OnSightDbRepository.getInstance().getSubscriberAccountAppliedTaxesByObjectIds(this.applicableTaxIds);
		}
		
		return accountTaxes;
	}
	
	public List<User> getAllocatedTo() {
		// Checks only length, so allocatedTo must be non-null; an empty string leaves the result
		// null.
		if (allocations == null && allocatedTo.length() > 0) {
			allocations = OnSightDbRepository.getInstance().getUsersByObjectIds(allocatedTo);
		}
		return allocations;
	}
	
	public User getUser() {
		// A null result from the repository is not cached, so the lookup repeats on the next call.
		if (user == null) {
			user = OnSightDbRepository.getInstance().getUserByObjectId(userId);
		}
		return user;
	}
	
	public String getFormattedShippingAddress() {
		// The separator is appended after every field, including the last, so a non-empty result
		// always ends with it.
		String sep = System.getProperty("line.separator");
		boolean hasAllFields = true;
		String formatted = "";
		String[] fields = {shippingAddress1, shippingAddress2, shippingCity, shippingCountry, shippingPostalCode};
		
		// The second address line is optional; all other fields are required
		for (int i = 0; i < fields.length; i++) { 
			if (fields[i] == null && i != 1){
			    hasAllFields = false;
			}
			if (fields[i] != null && fields[i].length() == 0 && i != 1){
				hasAllFields = false;
			}
		}
		String comma = "";
		if (hasAllFields) {
			for (int i = 0; i < fields.length; i++) {
				if (fields[i] != null && fields[i].length() > 0) {
					if (i > 0 && i < fields.length-1) {
						comma = "";
					}
					formatted += fields[i] + comma + sep;
				}
			}
		}
		return formatted;
	}
	
	/**
	 * Same rules and output layout as getFormattedShippingAddress, applied to the billing fields;
	 * billingState is likewise left out.
	 */
	public String getFormattedBillingAddress() {
		String sep = System.getProperty("line.separator");
		boolean hasAllFields = true;
		String formatted = "";
		String[] fields = {billingAddress1, billingAddress2, billingCity, billingCountry, billingPostalCode};
		
		// The second address line is optional; all other fields are required
		for (int i = 0; i < fields.length; i++) { 
			if (fields[i] == null && i != 1){
			    hasAllFields = false;
			}
			if (fields[i] != null && fields[i].length() == 0 && i != 1){
				hasAllFields = false;
			}
		}
		String comma = "";
		if (hasAllFields) {
			for (int i = 0; i < fields.length; i++) {
				if (fields[i] != null && fields[i].length() > 0) {
					if (i > 0 && i < fields.length-1) {
						comma = "";
					}
					formatted += fields[i] + comma + sep;
				}
			}
		}
		return formatted;
	}
	
	public List<Contact> getContacts() {
		// Contacts are found by uniqueId rather than objectId.
		if (contacts == null) {
			contacts = OnSightDbRepository.getInstance().getContactsByAccountUniqueId(uniqueId);
		}
		
		return contacts;
	}
	
	public List<SubscriberAccountCustomField> getCustomFields() {
		if (customFields == null) {
			// Accounts with objectId -1 are looked up by their local row id instead.
			if (this.objectId != -1) {
				customFields = OnSightDbRepository.getInstance().getCustomFieldsByAccountObjectId(objectId);

			} else {
				customFields = OnSightDbRepository.getInstance().getCustomFieldsByAccountObjectId(this.id);
			}
			
			// Keep only the last entry of each field name
			List<SubscriberAccountCustomField> newCustomFields = new ArrayList<SubscriberAccountCustomField>();
			// Sorting puts entries of the same name next to each other, ordered by creation within
			// each name, so the loop below can keep the last entry of each run; for example A(t1),
			// A(t2), B(t1) becomes A(t2), B(t1).
			Collections.sort(customFields, SubscriberAccountCustomFieldComparator.getComparator(SubscriberAccountCustomFieldComparator.NAME_SORT, SubscriberAccountCustomFieldComparator.CREATED_SORT));
			SubscriberAccountCustomField current = null;
			SubscriberAccountCustomField previous = null;
			for(SubscriberAccountCustomField field : customFields) {
				current = field;
				// The previous entry closes its run when the name changes, so it is the last one
				// of that name.
				if (previous != null && !previous.name.equals(current.name)) {
					newCustomFields.add(previous);
				}
				previous = current;
			}
			
			// Flushes the final run; an empty query result leaves previous null and gives an empty
			// list.
			if (previous != null) {
				newCustomFields.add(previous);
			}
			
			customFields = newCustomFields;
		}
		
		return customFields;
	}
	
	/**
	 * Field names match ignoring case and values match as a case-insensitive substring, so name
	 * "region" with value "north" matches a field Region = "North East"; a null name or value
	 * returns false.
	 */
	public boolean isCustomFieldMatch(String name, String value) {
		if (this.customFields == null) {
			this.customFields = getCustomFields();
		}
		
		if (this.customFields != null && name != null && value != null) {
			for (SubscriberAccountCustomField field : this.customFields) {
				if (field.name.equalsIgnoreCase(name) && field.value != null && field.value.toLowerCase().contains(value.toLowerCase())) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public Boolean hasParentAccount() {
		// Any positive id means a parent; 0 or a negative value means none.
		return parentAccountId > 0 ? true : false;
	}
	
	public SubscriberAccount getParentAccount() {
		// No lookup is made for a non-positive parent id, so the result stays null.
		if (parentAccountId > 0 && parentAccount == null) {
			parentAccount = OnSightDbRepository.getInstance().getSubscriberAccountByObjectId(parentAccountId);
		}
		
		return parentAccount;
	}
	
	public Contact getPrimaryContact() {
		// Takes the first contact flagged primary; when none is, the field stays null and the
		// search repeats on every call.
		if (this.primaryContact == null && getContacts().size() > 0) {
			for(Contact contact : getContacts()) {
				if (contact.isPrimary) {
					this.primaryContact = contact;
					break;
				}
			}
		}
		
		return this.primaryContact;
	}
	
	public Subscriber getSubscriber() {
		// Subscriber ids of 0 or less skip the lookup and return null.
		if (subscriberId > 0 && subscriber == null) {
			subscriber = OnSightDbRepository.getInstance().getSubscriberByObjectId(subscriberId);
		}
		
		return subscriber;
	}
	
	public List<TaxType> getAccountTaxes() {
		// Fills the same cache as getAllocatedTaxes, so after either has run both return the same
		// list.
		if (accountTaxes == null) { 
			accountTaxes = OnSightDbRepository.getInstance().getAccountTaxesByAccount(this);
		}
		return accountTaxes;
	}

	/**
	 * Returns the boxed flag, which is null for accounts built by cursorToAccountSearch.
	 */
	public Boolean isCustomerTaxEnabled(){
		return isTaxable;
	}
	
	/**
	 * Maps notes to "comment", allocatedTo to "allocatedToId" and grouping to "groupId"; null
	 * fields are left out because org.json removes a key when put with null, and any JSONException
	 * yields null.
	 */
	public JSONObject toPostJSON(){
		JSONObject accountJSON = new JSONObject();
		try {
			accountJSON.put("objectId", objectId); 
			accountJSON.put("name", name);
			accountJSON.put("uniqueId", uniqueId);
			accountJSON.put("status", status);
			accountJSON.put("allocatedToId", allocatedTo);
			accountJSON.put("groupId", grouping);
			accountJSON.put("subscriberId", subscriberId);
			accountJSON.put("parentAccountId", parentAccountId);
			accountJSON.put("email", email);
			accountJSON.put("billingAddress1", billingAddress1);
			accountJSON.put("billingAddress2", billingAddress2);
			accountJSON.put("billingCity", billingCity);
			accountJSON.put("billingCountry", billingCountry);
			accountJSON.put("billingPostalCode", billingPostalCode);
			accountJSON.put("billingState", billingState);
			accountJSON.put("shippingAddress1", shippingAddress1);
			accountJSON.put("shippingAddress2", shippingAddress2);
			accountJSON.put("shippingCity", shippingCity);
			accountJSON.put("shippingCountry", shippingCountry);
			accountJSON.put("shippingPostalCode", shippingPostalCode);
			accountJSON.put("shippingState", shippingState);
			accountJSON.put("mobile", mobile);
			accountJSON.put("telephone", telephone);
			accountJSON.put("comment", notes);
			accountJSON.put("industryCode", industryCode);
			accountJSON.put("website", website);
			accountJSON.put("taxNumber", taxNumber);
			accountJSON.put("gpsCoords", gpsCoords);
			accountJSON.put("applyDiscountPercentage", applyDiscountPercentage);
			accountJSON.put("discountPercentage", discountPercentage);
			accountJSON.put("allowUserOverrideDiscountPercentage", allowUserOverrideDiscountPercentage);
			accountJSON.put("maxAllowableDiscountPercentage", maxAllowableDiscountPercentage);
			accountJSON.put("isTaxable", isTaxable);
			accountJSON.put("applicableTaxIds", applicableTaxIds);
			accountJSON.put("imageLocation", imageLocation);
			accountJSON.put("primaryImage", primaryImage);

			accountJSON.put("billingEmail", billingEmail);
			
			return accountJSON;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Carries exactly the same keys and values as toPostJSON, only added in a different order, so
	 * the two must be changed together.
	 */
	public JSONObject toPutJSON(){
		JSONObject accountJSON = new JSONObject();
		try {
			accountJSON.put("objectId", objectId);
			accountJSON.put("name", name);
			accountJSON.put("status", status);
			accountJSON.put("subscriberId", subscriberId);
			accountJSON.put("allocatedToId", allocatedTo);
			accountJSON.put("groupId", grouping);
			accountJSON.put("parentAccountId", parentAccountId);
			accountJSON.put("email", email);
			accountJSON.put("billingAddress1", billingAddress1);
			accountJSON.put("billingAddress2", billingAddress2);
			accountJSON.put("billingCity", billingCity);
			accountJSON.put("billingCountry", billingCountry);
			accountJSON.put("billingPostalCode", billingPostalCode);
			accountJSON.put("billingState", billingState);
			accountJSON.put("shippingAddress1", shippingAddress1);
			accountJSON.put("shippingAddress2", shippingAddress2);
			accountJSON.put("shippingCity", shippingCity);
			accountJSON.put("shippingCountry", shippingCountry);
			accountJSON.put("shippingPostalCode", shippingPostalCode);
			accountJSON.put("shippingState", shippingState);
			accountJSON.put("mobile", mobile);
			accountJSON.put("telephone", telephone);
			accountJSON.put("comment", notes);
			accountJSON.put("industryCode", industryCode);
			accountJSON.put("website", website);
			accountJSON.put("taxNumber", taxNumber);
			accountJSON.put("gpsCoords", gpsCoords);
			accountJSON.put("uniqueId", uniqueId);
			accountJSON.put("applyDiscountPercentage", applyDiscountPercentage);
			accountJSON.put("discountPercentage", discountPercentage);
			accountJSON.put("allowUserOverrideDiscountPercentage", allowUserOverrideDiscountPercentage);
			accountJSON.put("maxAllowableDiscountPercentage", maxAllowableDiscountPercentage);
			accountJSON.put("isTaxable", isTaxable);
			accountJSON.put("applicableTaxIds", applicableTaxIds);
			accountJSON.put("imageLocation", imageLocation);
			accountJSON.put("primaryImage", primaryImage);
			accountJSON.put("billingEmail", billingEmail);
			return accountJSON;
		}  catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public int compareTo(SubscriberAccount account) {
		return this.getName().compareTo(account.getName());
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((uniqueId == null) ? 0 : uniqueId.hashCode());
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
		SubscriberAccount other = (SubscriberAccount) obj;
		// Two accounts that both have a null uniqueId are equal.
		if (uniqueId == null) {
			if (other.uniqueId != null)
				return false;
		} else if (!uniqueId.equals(other.uniqueId))
			return false;
		return true;
	}
	
	public String getName() {
		return this.name;
	}
	
	/**
	 * Every key except billingEmail is read with a throwing getter, so a missing or mistyped key
	 * fails before any database write and returns false; billingEmail uses optString and becomes
	 * an empty string when absent.
	 */
	public static Boolean syncFromJson(JSONObject jsonObject){
		
		try {
			// Numeric ids are read as int and widened to long.
			long objectId = jsonObject.getInt("objectId");
			
			String name = jsonObject.getString("name");
			String status = jsonObject.getString("status");
			String modifiedAt = jsonObject.getString("modifiedAt");
			String createdAt = jsonObject.getString("createdAt");
			long subscriberId = jsonObject.getInt("subscriberId");
			long parentAccountId = jsonObject.getInt("parentAccountId");
			String allocatedToId = jsonObject.getString("allocatedToId");
			String groupId = jsonObject.getString("groupId");
			String email = jsonObject.getString("email");
			String billingAddress1 = jsonObject.getString("billingAddress1");
			String billingAddress2 = jsonObject.getString("billingAddress2");
			String billingCity = jsonObject.getString("billingCity");
			String billingCountry = jsonObject.getString("billingCountry");
			String billingPostalCode = jsonObject.getString("billingPostalCode");
			String billingState = jsonObject.getString("billingState");
			String shippingAddress1 = jsonObject.getString("shippingAddress1");
			String shippingAddress2 = jsonObject.getString("shippingAddress2");
			String shippingCity = jsonObject.getString("shippingCity");
			String shippingCountry = jsonObject.getString("shippingCountry");
			String shippingPostalCode = jsonObject.getString("shippingPostalCode");
			String shippingState = jsonObject.getString("shippingState");
			String mobile = jsonObject.getString("mobile");
			String telephone = jsonObject.getString("telephone");
			String comment = jsonObject.getString("comment");
			String industryCode = jsonObject.getString("industryCode");
			String website = jsonObject.getString("website");
			String taxNumber = jsonObject.getString("taxNumber");
			String gpsCoords = jsonObject.getString("gpsCoords");
			String uniqueId = jsonObject.getString("uniqueId");
			Boolean applyDiscountPercentage = jsonObject.getBoolean("applyDiscountPercentage");
			double discountPercentage = jsonObject.getDouble("discountPercentage");
			Boolean allowUserOverrideDiscountPercentage = jsonObject.getBoolean("allowUserOverrideDiscountPercentage");
			double maxAllowableDiscountPercentage = jsonObject.getDouble("maxAllowableDiscountPercentage");
			Boolean isTaxable = jsonObject.getBoolean("isTaxable");
			String applicableTaxIds = jsonObject.getString("applicableTaxIds");				
			String imageLocation = jsonObject.getString("imageLocation");
			String primaryImage = jsonObject.getString("primaryImage");
			
			String billingEmail = jsonObject.optString("billingEmail");
			
			OnSightDbRepository.getInstance().insertOrUpdateAccount(objectId, name, status, modifiedAt, createdAt, subscriberId, parentAccountId, allocatedToId, email, billingAddress1, billingAddress2, billingCity, billingCountry, billingPostalCode, billingState, shippingAddress1, shippingAddress2, shippingCity, shippingCountry, shippingPostalCode, shippingState, mobile, telephone, comment, industryCode, website, taxNumber, uniqueId, applyDiscountPercentage, discountPercentage, allowUserOverrideDiscountPercentage, maxAllowableDiscountPercentage, groupId, gpsCoords, isTaxable, applicableTaxIds, imageLocation, primaryImage, billingEmail);
			// One timestamp in the configured record date format is used for both time arguments
			// of the download queue entry.
			SimpleDateFormat sdf = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);
			Date now = new Date();
			String timestamp = sdf.format(now);
			// Queue the primary image for download unless it is the placeholder or the account is deleted
			if (imageLocation != null && !imageLocation.equals("") && primaryImage != null && !primaryImage.equals("") && !primaryImage.equals("placeholder.png") && !status.equals("Deleted")){
					// The URL is imageLocation, objectId and primaryImage joined by slashes, e.g.
					// "X", 42 and "a.jpg" give "X/42/a.jpg".
					String fseUrl = imageLocation + "/" + objectId + "/" + primaryImage;
					OnSightDbRepository.getInstance().insertDownloadQueue(objectId, fseUrl, timestamp, timestamp, "Account");
			}
		} catch (Exception ex){
			Log.e("Entity Synchronization", "Error restoring subscriber account " + ex.toString());
			return false;
		}
		
		return true;
	}
	
	/**
	 * A string that does not parse as JSON is only printed, and the account is left unchanged.
	 */
	public void updateWithNewJsonProperties(String jsonObject, boolean updateLinkedEntiies){
		
		try {
			updateWithNewJsonProperties(new JSONObject(jsonObject), updateLinkedEntiies);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * A reply containing a "message" key is ignored; otherwise the server's objectId and
	 * timestamps replace the local ones, the row is saved, and with updateLinkedEntiies child
	 * accounts are moved from the old object id while contacts, documents and check-ins are
	 * matched by uniqueId to the new one.
	 */
	public void updateWithNewJsonProperties(JSONObject jsonObject, boolean updateLinkedEntiies){
		
		try {
			if (!jsonObject.has("message")) {
				try {
					// Must be captured before objectId is overwritten, since updateChildAccounts
					// needs the old id to find the child rows.
					long oldObjectId = objectId;
					objectId = jsonObject.getLong("objectId");
					this.modifiedAt = jsonObject.getString("modifiedAt");
					this.createdAt = jsonObject.getString("createdAt");
					
					// Runs after the fields are set so the saved row carries the new server id and
					// timestamps.
					OnSightDbRepository.getInstance().updateAccount(this);
					if (updateLinkedEntiies) {
						OnSightDbRepository.getInstance().updateChildAccounts(oldObjectId, jsonObject.getLong("objectId"));
						OnSightDbRepository.getInstance().updateContactsLinkedToAccounts(uniqueId, jsonObject.getLong("objectId"));
						OnSightDbRepository.getInstance().updateDocumentsLinkedToAccounts(uniqueId, jsonObject.getLong("objectId"));
						OnSightDbRepository.getInstance().updateCheckInsLinkedToAccounts(uniqueId, jsonObject.getLong("objectId"));
					}
				} catch (Exception ex){
					Log.e("Synchronization", String.format("An error occurred update account from server JSON for record with local id %d and object id %d", jsonObject.getLong("objectId"), objectId));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		// Returns the name as display text, which may be null.
		return name;
	}
	
	public boolean hasValidGps() {
		// Validation is delegated to GPSTracker; the getters below parse only when it accepts
		// gpsCoords.
		return GPSTracker.isValidGps(gpsCoords);
	}
	
	public double getLatitude() {
		
		// Parses both coordinates at once while latitude is still 0, so "51.5,-0.12" gives 51.5
		// and -0.12; a true latitude of 0 is re-parsed on each call with the same result, and
		// later changes to gpsCoords are not picked up once a nonzero value is stored.
		if (latitude == 0 && hasValidGps()) {
			String[] gpsCoordArray = gpsCoords.split(",");
			this.latitude = Double.parseDouble(gpsCoordArray[0]);
			this.longitude = Double.parseDouble(gpsCoordArray[1]);
		}
		
		return this.latitude;
	}
	
	public double getLongitude() {
		// Same shared parse as getLatitude, triggered here by a zero longitude.
		if (longitude == 0 && hasValidGps()) {
			String[] gpsCoordArray = gpsCoords.split(",");
			this.latitude = Double.parseDouble(gpsCoordArray[0]);
			this.longitude = Double.parseDouble(gpsCoordArray[1]);
		}
		return longitude;
	}
	
}
