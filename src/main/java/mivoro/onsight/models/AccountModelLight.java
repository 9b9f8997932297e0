/*
 * Carries an existing account's fields as public mutable values filled by one constructor. Unlike
 * AccountCreateModel, it takes the id as a long, has no createdAt field and adds an isUpdatePhoto
 * flag. Primitive double arguments are boxed into Double fields, and the Boolean arguments are
 * stored as passed, null included.
 */
package mivoro.onsight.models;

public class AccountModelLight {
	
	/**
	 * Positional order is id, subscribId, name, allocatedTo, parentId. The first five differ from
	 * AccountCreateModel's order, so the two argument lists cannot be swapped without reordering.
	 */
	public AccountModelLight(long id, long subscribId, String name, String allocatedTo,
			long parentId, String status, String phone, String mobile, String email, String website,
			String industCode, String taxNum, String comment, String billLine1,
			String billLine2, String billCity, String billCountry,
			String billCode, String billState, String shipLine1,
			String shipLine2, String shipCity, String shipCountry,
			String shipCode, String shipState, String modDate,
			String uniqueId, Boolean applyDiscPercent, double discPercent,
			Boolean allowUserOver, double maxDiscPercnt, String grouping,
			String gps, Boolean isTaxable, String applTaxIds, String imageLoc, String primImg, 
			String photo, Boolean isUpdatePhoto, String notes, String billingEmail) {
		
		// id is a long here, while AccountCreateModel stores it as an int.
		this.id = id;
		subscriberId = subscribId;
		this.name = name;
		this.allocatedTo = allocatedTo;
		parentAccountId = parentId;
		this.status = status;
		telephone = phone;
		this.mobile = mobile;
		this.email = email;
		this.website = website;
		industryCode = industCode;
		taxNumber = taxNum;
		this.comment = comment;
		billingAddLine1 = billLine1;
		billingAddLine2 = billLine2;
		billingCity = billCity;
		billingCountry = billCountry;
		billingCode = billCode;
		billingState = billState;
		shippingAddLine1 = shipLine1;
		shippingAddLine2 = shipLine2;
		shippingCity = shipCity;
		shippingCountry = shipCountry;
		shippingCode = shipCode;
		shippingState = shipState;
		// Only modifiedAt is carried, because this constructor has no created-date argument.
		modifiedAt = modDate;
		this.uniqueId = uniqueId;
		applyDiscountPercentage = applyDiscPercent;
		// The discount percentages arrive as primitive doubles, so these two Double fields start
		// out non-null.
		discountPercentage = discPercent;
		allowUserOverrideDiscountPercentage = allowUserOver;
		maxAllowableDiscountPercentage = maxDiscPercnt;
		this.grouping = grouping;
		gpsCoords = gps;
		this.isTaxable = isTaxable;
		applicableTaxIds = applTaxIds;
		imageLocation = imageLoc;
		primaryImage = primImg;
		photoUrl = photo;
		// isUpdatePhoto is stored as passed and may be null, so reading it as a plain boolean can
		// throw NullPointerException.
		this.isUpdatePhoto = isUpdatePhoto;
		this.notes = notes;
		this.billingEmail = billingEmail;
	}

	public long id;

	public String name;

	public String allocatedTo;

	public long parentAccountId;

	public String status;

	public String telephone;

	
	public String mobile;

	public String email;

	public String website;

	public String industryCode;

	public String taxNumber;

	public String comment;

	public String billingAddLine1;

	public String billingAddLine2;

	public String billingCity;

	public String billingCountry;

	public String billingCode;

	public String billingState;

	public String shippingAddLine1;

	public String shippingAddLine2;

	public String shippingCity;

	public String shippingCountry;

	public String shippingCode;

	public String shippingState;

	/**
	 * subscriberId is a long, matching the real subscriber_id columns in the table classes.
	 */
	public long subscriberId;

	public String modifiedAt;

	public String uniqueId;

	public Boolean applyDiscountPercentage;

	public Double discountPercentage;

	public Boolean allowUserOverrideDiscountPercentage;

	public Double maxAllowableDiscountPercentage;

	public String grouping;

	public String gpsCoords;

	public Boolean isTaxable;

	public String applicableTaxIds;

	public String imageLocation;

	public String primaryImage;

	public String photoUrl;

	/**
	 * The only field this class has that AccountCreateModel lacks.
	 */
	public Boolean isUpdatePhoto;

	public String notes;

	public String billingEmail;
		

}
