/*
 * Carries the fields of an account that is being created, as public mutable values set by one
 * constructor. The constructor takes no id or object id: objectId is set to -1 and id keeps its
 * default of 0. Primitive double arguments are boxed into Double fields, while the Boolean
 * arguments pass through unchanged and so may be null.
 */
package mivoro.onsight.models;

public class AccountCreateModel {

	/**
	 * Arguments are matched by position only, and the order here is name, parentId, allocatedTo.
	 * In AccountModelLight it is name, allocatedTo, parentId, so reusing argument lists between
	 * the two constructors silently swaps values of compatible types.
	 */
	public AccountCreateModel(long subscribId, String name, long parentId,
			String allocatedTo, String status, String phone, String mobile,
			String email, String website, String industCode, String taxNum,
			String comment, String billLine1, String billLine2,
			String billCity, String billCountry, String billCode,
			String billState, String shipLine1, String shipLine2,
			String shipCity, String shipCountry, String shipCode,
			String shipState, String createDate, String modDate,
			String uniqueId, Boolean applyDiscPercent, double discPercent,
			Boolean allowUserOver, double maxDiscPercnt, String grouping,
			String gps, Boolean isTaxable, String applTaxIds,
			String imageLoc, String primImg, String photo,String notes,String billingEmail) {
		// No object id is passed in, so objectId starts at -1, the same value UserTable uses as
		// its object_id default.
		objectId = -1;
		subscriberId = subscribId;
		this.name = name;
		parentAccountId = parentId;
		this.allocatedTo = allocatedTo;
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
		createdAt = createDate;
		modifiedAt = modDate;
		this.uniqueId = uniqueId;
		applyDiscountPercentage = applyDiscPercent;
		// discPercent and maxDiscPercnt are primitive doubles, so discountPercentage and
		// maxAllowableDiscountPercentage are never null after construction, though callers may set
		// them to null later.
		discountPercentage = discPercent;
		allowUserOverrideDiscountPercentage = allowUserOver;
		maxAllowableDiscountPercentage = maxDiscPercnt;
		this.grouping = grouping;
		gpsCoords = gps;
		// isTaxable, applyDiscountPercentage and allowUserOverrideDiscountPercentage are stored as
		// passed, so unboxing any of them while null throws NullPointerException.
		this.isTaxable = isTaxable;
		applicableTaxIds = applTaxIds;
		imageLocation = imageLoc;
		primaryImage = primImg;
		photoUrl = photo;
		this.notes = notes;
		this.billingEmail = billingEmail;
	}

	/**
	 * id is an int here while objectId, subscriberId and parentAccountId are longs, and no
	 * argument sets it.
	 */
	public int id;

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

	public long subscriberId;

	public long objectId;

	public String createdAt;

	public String modifiedAt;

	public String uniqueId;

	public Boolean applyDiscountPercentage;

	/**
	 * Declared as Double rather than double, so a caller assigning null later makes any unboxing
	 * arithmetic throw.
	 */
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

	public String notes;

	public String billingEmail;

}
