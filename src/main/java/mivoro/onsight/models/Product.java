/*
 * Holds one catalogue product as an in-memory record, built either from constructors or from a
 * database cursor, and writes server JSON into the local store through syncFromJson. Related data
 * (taxes, icons, custom fields, account groups, images, variants, alternatives, associated items
 * and pack contents) is fetched from OnSightDbRepository on first access and cached in private
 * fields, so later calls reuse the same list. Equality and hashing rest on objectId alone.
 * Quantity edits go through setQuantity, which clamps to the min/max bounds and records whether
 * the requested value was accepted.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;

import org.json.JSONObject;

public class Product {

	/**
	 * Local row id, read from cursor column 0; the custom-field and account-group lookups use it
	 * in place of objectId when objectId is -1.
	 */
	public int id = 0;
	/**
	 * The only key for equals and hashCode. It is also the id passed to the other lazy repository
	 * lookups and used in the image download path built by syncFromJson.
	 */
	public long objectId = 0;
	public long productId = 0;
	public long categoryId = 0;
	public long parentProductId = 0;
	public long iconid = 0;

	public String name;
	public String primaryImage;
	public String description;
	/**
	 * Price and DisplayPrice receive the same value in the constructors and in both cursor
	 * mappers; nothing in this class sets one without the other.
	 */
	public String Price;
	public String DisplayPrice;
	public String productCode;
	public String modifiedAt;
	public String createdAt;
	public String createdBy;
	public String modifiedBy;
	public String status;
	public String IconIds;
	public String blurb;
	public String costPrice;
	public String customerPrice;
	public String originalPrice;

	public double customerDiscountPercentage = 0;
	public boolean applyDiscount = false;
    public boolean discountApplied = false;
	public String feeType;
	public String feeChargeType;
	public String transactionType;
	private List<ProductCustomField> customFields;
	private List<ProductAccountGroup> accountGroups;

	public int position = 0;
	
	/**
	 * Quantity of this item inside a pack, filled only by cursorToPackProduct from column 39.
	 */
	public double count = 0;

	public boolean available = true;
	public boolean isSellPriceValid = true;

	// transient search result variables
	public boolean isSearchResult = false;
	/**
	 * Each match flag comes from one of the first eight columns read by cursorToProductSearch, and
	 * any non-zero value means true.
	 */
	public boolean nameMatch = false;
	public boolean descriptionMatch = false;
	public boolean skuMatch = false;
	public boolean barcodeMatch = false;
	public boolean productCodeMatch = false;
	public boolean priceMatch = false;
	public boolean categoryMatch = false;
	public boolean customFieldMatch = false;

	// Tax Id's
	public String taxIds;
	// Image location
	public String imageLocation;

	public boolean isMasterProduct;
	public boolean isFeatured;
	public boolean isTaxable;
	public double minSellPrice;
	private List<Icon> productIcons;
	public String sku;
	// Product type, e.g. Pack, Fee or Product
	public String type;

	// Min and Max Allowed Quantity for a product.
	public double maxAllowedQuantity;
	/**
	 * setQuantity treats -1 in either bound as no limit on that side.
	 */
	public double minAllowedQuantity;

	private List<TaxType> productTaxes;

	/**
	 * Cleared by setQuantity when the requested quantity fell outside the bounds and was clamped.
	 */
	public boolean isQuantityValid = true;

	// Flag to check whether to auto add document
	public boolean autoAddDocument;

	public String barcode;

	/**
	 * Last quantity accepted or clamped by setQuantity.
	 */
	public double currentQuantity = 0;

	public long subscriberId;

	/**
	 * The private lists below start null and are loaded by their getters on first call; if the
	 * repository gives back null, the field stays null and the next call queries again.
	 */
	private List<String[]> productImages;
	public String displayImage;

	/**
	 * Pre-filled by the eight-argument constructor, in which case getSecondaryImages returns it
	 * without any repository lookup.
	 */
	private List<String> secondaryImages;
	private List<ImageNameDescription> secondaryImagesNameDescription;

	private List<Product> variants;

	private List<Product> associated;

	private List<Product> alternatives;

	private List<Product> packContents;

	public String tmpTradeInInvoiceQuantity = "0.0";

	public boolean zeroFeeNotified = true;

	// Flag to check if note prompt for Fees should be displayed.
	public boolean notePrompt;

	// Flag to check if note prompt for Fees should be mandatory.
	public boolean noteRequired;

	// Comma separated list of all secondary categories
	public String secondaryCategory;

	// Parent Product Title
	public String ParentTitle;

	/**
	 * Read from cursor column 38 by cursorToProduct; isNew never reports a viewed product as new.
	 */
	public boolean hasBeenViewed;

    public Product() {
    }

    /**
     * objectId gets the same value, so equals and hashCode, which use only objectId, can tell
     * products made this way apart.
     */
    public Product(String name, int id) {
        this.name = name;
        this.id = id;
        this.objectId = id;
    }

	/**
	 * Each secondary image string is copied into a fresh list, so later changes to the caller's
	 * list do not reach this product; Price and DisplayPrice both take displayPrice.
	 */
	public Product(String name, String parentTitle, String primaryImage,
                   String displayImage, List<String> secondaryImages,
                   String description, String productCode, String displayPrice) {
		super();
		this.name = name;
		this.ParentTitle = parentTitle;
		this.primaryImage = primaryImage;
		this.displayImage = displayImage;
		this.secondaryImages = new ArrayList<String>();
		for (int i = 0; i < secondaryImages.size(); i++) {
			String astring = new String(secondaryImages.get(i));
			this.secondaryImages.add(astring);
		}
		this.description = description;
		this.productCode = productCode;
		this.Price = displayPrice;
		this.DisplayPrice = displayPrice;
	}

    //calculate if a product is new or not
    public boolean isNew(){
        boolean newItem = false;
        // The 'T' in createdAt is replaced by a space before parsing with
        // AppConfiguration.PreferredDateFormat.
        SimpleDateFormat sdf = new SimpleDateFormat(AppConfiguration.PreferredDateFormat);

        Date date = null;
        try {
            date = sdf.parse(createdAt.replace('T', ' '));
            Date currentDate = Calendar.getInstance().getTime();
            // The absolute difference is used, so a createdAt in the future counts the same as one
            // in the past. Integer division truncates: 6 days 23 hours gives 6 and is still new,
            // while exactly 7 days gives 7 and is not.
            long diff = Math.abs(currentDate.getTime() - date.getTime());
            Long diffDays = diff / (24 * 60 * 60 * 1000);
            if( diffDays < 7 && !hasBeenViewed) //a week
                newItem = true;

        } catch (Exception ex) {
            // A null or unparseable createdAt ends up here, and the method returns false.
            Log.d(null,ex.getMessage());
        }
        return newItem;
    }

    public String toString() {
		return this.name;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit objectId into 32 bits by XOR of its high and low halves, matching
		// equals, which compares objectId only.
		result = prime * result + (int) (objectId ^ (objectId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing getClass means a subclass instance never equals a plain Product, even with the
		// same objectId.
		if (getClass() != obj.getClass())
			return false;
		Product other = (Product) obj;
		if (objectId != other.objectId)
			return false;
		return true;
	}

	/**
	 * Subscriber-wide setting read from the current session and compared as the string "true"; it
	 * is separate from the per-product isTaxable flag used by isProductTaxesEnabled.
	 */
	public boolean isTaxesEnabled() {
		Subscriber subscriber = AppSession.getInstance().getCurrentSubscriber();
		if (subscriber.showPricesWithTaxes.equals("true")) {
			return true;
		} else {
			return false;
		}
	}

	public Boolean isProductTaxesEnabled() {
		if (this.isTaxable) {
			return true;
		} else {
			return false;
		}
	}

	public List<TaxType> getProductTaxes() {
		if (this.productTaxes == null) {
			this.productTaxes = OnSightDbRepository.getInstance()
					.getProductTaxesByProduct(this);
		}
		return this.productTaxes;
	}

	public List<Icon> getProductIcons() {
		if (this.productIcons == null) {
			this.productIcons = OnSightDbRepository.getInstance()
					.getProductIconsByProduct(this);
		}
		return this.productIcons;
	}

	public List<ProductCustomField> getCustomFields() {
		if (this.customFields == null) {
			// An objectId of -1 switches the lookup key to the local id.
			if (objectId != -1) {
				this.customFields = OnSightDbRepository.getInstance()
						.getCustomFieldsByProductObjectId(this.objectId);
			} else {
				this.customFields = OnSightDbRepository.getInstance()
						.getCustomFieldsByProductObjectId(this.id);
			}
			// Now sort the custom fields out so that if there are two fields
			// with the same name we return only one of them.
			List<ProductCustomField> returnList = new ArrayList<ProductCustomField>();
			// Sorting by name, then by created order, puts equal names next to each other. The
			// loop below adds a field only when the next one has a different name, so from each
			// run of same-named fields only the last in sort order is kept; for names A, A, B it
			// keeps the second A and B.
			Collections
					.sort(this.customFields, ProductCustomFieldComparator
							.getComparator(
									ProductCustomFieldComparator.NAME_SORT,
									ProductCustomFieldComparator.CREATED_SORT));
			ProductCustomField previousField = null;
			for (ProductCustomField productCustomField : this.customFields) {
				if (previousField != null
						&& !previousField.name.equals(productCustomField.name)) {
					returnList.add(previousField);
				}
				previousField = productCustomField;
			}
			// The final run has no following field to trigger its add, so it is added here; an
			// empty list leaves previousField null and yields an empty result.
			if (previousField != null) {
				returnList.add(previousField);
			}
			// The deduplicated list replaces the loaded one, so sorting and filtering happen once
			// per product instance.
			this.customFields = returnList;
		}
		return this.customFields;
	}

	public List<ProductAccountGroup> getAccountGroups() {
		if (this.accountGroups == null) {
			if (objectId != -1) {
				this.accountGroups = OnSightDbRepository.getInstance()
						.getAccountGroupsByProductObjectId(this.objectId);
			} else {
				this.accountGroups = OnSightDbRepository.getInstance()
						.getAccountGroupsByProductObjectId(this.id);
			}
		}
		return this.accountGroups;
	}

	public List<String[]> getProductImages() {
		if (this.productImages == null) {
			this.productImages = OnSightDbRepository.getInstance()
					.secondaryProductImageList(this.objectId);
		}
		return this.productImages;
	}

	public List<String> getSecondaryImages() {
		if (this.secondaryImages == null) {
			this.secondaryImages = new ArrayList<String>();
			// Index 0 of each row from getProductImages is taken as the image entry, and each
			// variant's primaryImage is then appended after those entries.
			for (int i = 0; i < this.getProductImages().size(); i++) {
				String astring = this.getProductImages().get(i)[0];
				this.secondaryImages.add(astring);
			}
			for (int i = 0; i < this.getVariants().size(); i++) {
				// add each variant's primary image
				Product product = this.getVariants().get(i);
				this.secondaryImages.add(product.primaryImage);
			}
		}
		return this.secondaryImages;
	}

	public List<ImageNameDescription> getProductImagesNameDescription() {
		if (this.secondaryImagesNameDescription == null) {
			this.secondaryImagesNameDescription = OnSightDbRepository
					.getInstance().productImageListWithNameDescription(
							this.objectId);
		}
		return this.secondaryImagesNameDescription;
	}

	public List<Product> getVariants() {
		if (this.variants == null) {
			this.variants = OnSightDbRepository.getInstance()
					.getProductVariantsByObjectId(this.objectId);
		}
		return this.variants;
	}

	public List<Product> getAlternatives() {
		if (this.alternatives == null) {
			this.alternatives = OnSightDbRepository.getInstance()
					.getProductAlternativesByObjectId(this.objectId);
		}
		return this.alternatives;
	}

	public List<Product> getAssociated() {
		if (this.associated == null) {
			this.associated = OnSightDbRepository.getInstance()
					.getProductAssociatedByObjectId(this.objectId);
		}
		return this.associated;
	}

	public List<Product> getPackContents() {
		if (this.packContents == null) {
			this.packContents = OnSightDbRepository.getInstance()
					.getProductPackChildrenByObjectId(this.objectId);
		}
		return this.packContents;
	}

	/**
	 * Returns false when either argument is null. A field counts only if its name equals
	 * customFieldName, ignoring case, and its value contains customFieldValue.
	 */
	public boolean isCustomFieldMatch(String customFieldName,
			String customFieldValue) {
		// Loading through getCustomFields means the deduplicated list is the one searched.
		if (customFields == null) { // If custom fields are not loaded.
			customFields = getCustomFields();
		}
		if (customFields != null && customFieldName != null
				&& customFieldValue != null) {
			// Returns on the first field that matches; for example, a field named "Colour" with
			// value "Dark Red" matches a search for ("colour", "red").
			for (ProductCustomField productCustomField : customFields) {
				if (productCustomField.name
						.equalsIgnoreCase(customFieldName)) {
					if (productCustomField.value.toLowerCase()
									.contains(customFieldValue.toLowerCase())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean isPack() {
		boolean result;
		if (this.type.equals("Pack")) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	public boolean isFee() {
		boolean result;
		if (type != null) {
			if (type.equals("Fee")) {
				result = true;
			} else {
				result = false;
			}
		} else {
			// A null type is rewritten to "Product" as a side effect, so later type checks on this
			// instance see a non-null value.
			this.type = "Product";
			result = false;
		}

		return result;
	}

	/**
	 * This and the following checks compare the stored string exactly and case-sensitively.
	 */
	public boolean isActive() {
		return status.equals("Active");
	}

	public boolean isTradein() {
		return feeType.equals("AssetTradeIn");
	}

	public boolean isFixedValue() {
		return feeChargeType.equals("FixedValue");
	}

	public boolean isCustomValue() {
		return feeChargeType.equals("CustomValue");
	}

	public boolean isCredit() {
		return transactionType.equals("Credit");
	}

	/**
	 * A bound of -1 disables that side. Otherwise an out-of-range qty is replaced by the bound it
	 * crossed and isQuantityValid is cleared. With min 1 and max 10, qty 12 becomes 10 and qty 0
	 * becomes 1; the accepted or clamped value is returned.
	 */
	public double setQuantity(double qty) {
		if ((minAllowedQuantity == -1 || !(qty < minAllowedQuantity))
				&& (maxAllowedQuantity == -1 || !(qty > maxAllowedQuantity))) {
			isQuantityValid = true;
			this.currentQuantity = qty;
		} else {
			isQuantityValid = false;
			this.currentQuantity = (qty < minAllowedQuantity) ? minAllowedQuantity
					: maxAllowedQuantity;
		}
		return this.currentQuantity;
	}

	/**
	 * Every key is read before anything is written, so a missing or mistyped key throws, nothing
	 * is stored, and the method logs and returns false.
	 */
	public static Boolean syncFromJson(JSONObject jobj) {
		Boolean result = true;
		try {
			// objectId is read with getInt and widened to long, unlike productCategoryId, which
			// uses getLong.
			long objectId = jobj.getInt("objectId");
			String name = jobj.getString("name");
			String sku = jobj.getString("sku");
			String productcode = jobj.getString("productCode");
			String desc = jobj.getString("desc");
			String blurb = jobj.getString("blurb");
			String primaryImage = jobj.getString("primaryImage");
			long categoryId = jobj.getLong("productCategoryId");
			String imageLocation = jobj.getString("imageLocation");
			String status = jobj.getString("status");
			int subscriberId = jobj.getInt("subscriberId");
			String modifiedAt = jobj.getString("modifiedAt");
			String createdAt = jobj.getString("createdAt");
			String price = jobj.getString("price");
			String costPrice = jobj.getString("costPrice");
			String barcode = jobj.getString("barcode");
			String taxIds = jobj.getString("applicableTaxIds");
			String iconIds = jobj.getString("applicableIconIds");
			int position = jobj.getInt("position");
			int parentProductId = jobj.getInt("parentProductId");
			Boolean isMasterProduct = jobj.getBoolean("isMasterProduct");
			Boolean isFeatured = jobj.getBoolean("featured");
			String productType = jobj.getString("type");
			double maxAllowedQuantity = jobj.getDouble("maxAllowedQuantity");
			double minAllowedQuantity = jobj.getDouble("minAllowedQuantity");
			Boolean autoAddDocument = jobj.getBoolean("autoAddDocument");
			String transactionType = jobj.getString("transactionType");
			Boolean isTaxable = jobj.getBoolean("isTaxable");
			double minSellPrice = jobj.getDouble("minSellPrice");
			String feeType = jobj.getString("feeType");
			String feeChargeType = jobj.getString("feeChargeType");
			Boolean notePrompt = jobj.getBoolean("notePrompt");
			Boolean noteRequired = jobj.getBoolean("noteRequired");
			String secondaryCategory = jobj
					.getString("secondaryCategoryIds");

			OnSightDbRepository
					.getInstance()
					.insertOrUpdateProduct(objectId, name, sku, productcode,
							desc, blurb, primaryImage, categoryId, imageLocation, status,
							subscriberId, modifiedAt, createdAt, price,
							costPrice, position, parentProductId, barcode,
							taxIds, isMasterProduct, isFeatured, iconIds, productType, maxAllowedQuantity,
							minAllowedQuantity, autoAddDocument, transactionType, isTaxable, minSellPrice,
							feeType, feeChargeType, notePrompt, noteRequired, secondaryCategory);

			// get current timestamp to use it for the checking the
			// records are inserted after the sync
			String formattedeDate = new SimpleDateFormat(
					AppConfiguration.PreferredRecordDateFormat)
					.format(new Date());

			// Also add a queue item in the downloads queue for
			// downloading of the primary images for the product
			// download image only if the primary image exists and status is
			// not deleted or inactive
			if (imageLocation != null && !imageLocation.equals("")
					&& primaryImage != null
					&& !primaryImage.equals("")
					&& !primaryImage.equals("placeholder.png")
					&& !status.equals("Deleted")
					&& !status.equals("Inactive")) {
				// The download path is imageLocation, then the objectId, a slash and the file
				// name: "img/", 42 and "a.png" give "img/42/a.png". The same timestamp fills both
				// date arguments of the queue entry.
				String imagePath = imageLocation + objectId + "/"
						+ primaryImage;

				OnSightDbRepository.getInstance().insertDownloadQueue(objectId,
						imagePath, formattedeDate,
						formattedeDate, "Product");
			}

		} catch (Exception e) {
			result = false;
			Log.e("Entity Synchronization",
					"Error restoring product " + e.toString());
		}
		return result;
	}

	/**
	 * Expects the search query's column order: match flags in columns 0 to 7, then product columns
	 * 8 to 43 in an order that differs from cursorToProduct's. The query and this mapping have to
	 * change together.
	 */
	public static Product cursorToProductSearch(Cursor cursor) {
		Product product = new Product();
		product.isSearchResult = true;
		product.nameMatch = cursor.getInt(0) != 0;
		product.descriptionMatch = cursor.getInt(1) != 0;
		product.skuMatch = cursor.getInt(2) != 0;
		product.barcodeMatch = cursor.getInt(3) != 0;
		product.productCodeMatch = cursor.getInt(4) != 0;
		product.priceMatch = cursor.getInt(5) != 0;
		product.categoryMatch = cursor.getInt(6) != 0;
		product.customFieldMatch = cursor.getInt(7) != 0;
		product.id = cursor.getInt(8);
		product.productId = cursor.getLong(9);
		product.subscriberId = cursor.getLong(10);
		product.categoryId = cursor.getLong(11);
		product.primaryImage = cursor.getString(12);
		product.imageLocation = cursor.getString(13);
		product.name = cursor.getString(14);
		product.transactionType = cursor.getString(15);
		product.feeType = cursor.getString(16);
		product.createdAt = cursor.getString(17);
		product.modifiedAt = cursor.getString(18);
		product.productCode = cursor.getString(19);
		product.sku = cursor.getString(20);
		product.description = cursor.getString(21);
		product.blurb = cursor.getString(22);
		product.status = cursor.getString(23);
		product.Price = cursor.getString(24);
		product.DisplayPrice = product.Price;
		product.position = cursor.getInt(25);
		product.parentProductId = cursor.getLong(26);
		product.barcode = cursor.getString(27);
		product.taxIds = cursor.getString(28);
		product.isMasterProduct = cursor.getInt(29) != 0;
		product.objectId = cursor.getLong(30);
		product.IconIds = cursor.getString(31);
		product.isFeatured = cursor.getInt(32) != 0;

		product.type = cursor.getString(33);
		product.maxAllowedQuantity = cursor.getDouble(34);
		product.minAllowedQuantity = cursor.getDouble(35);
		product.autoAddDocument = cursor.getInt(36) != 0;
		product.isTaxable = cursor.getInt(37) != 0;
		product.minSellPrice = cursor.getDouble(38);
		product.costPrice = cursor.getString(39);
		product.feeChargeType = cursor.getString(40);
		product.notePrompt = cursor.getInt(41) != 0;
		product.noteRequired = cursor.getInt(42) != 0;
		// Comma separated list of secondary category ids
		product.secondaryCategory = cursor.getString(43);
		return product;
	}

	/**
	 * Reads columns 0 to 38 by fixed position, leaving columns 14 and 15 unread;
	 * cursorToPackProduct depends on this layout when it reads column 39.
	 */
	public static Product cursorToProduct(Cursor cursor) {
		Product product = new Product();
		product.id = cursor.getInt(0);
		product.productId = cursor.getLong(1);
		product.subscriberId = cursor.getLong(2);
		product.categoryId = cursor.getLong(3);
		product.name = cursor.getString(4);
		product.productCode = cursor.getString(5);
		product.sku = cursor.getString(6);
		product.description = cursor.getString(7);
		product.blurb = cursor.getString(8);
		product.primaryImage = cursor.getString(9);
		product.imageLocation = cursor.getString(10);

		product.status = cursor.getString(11);

		product.createdAt = cursor.getString(12);
		product.modifiedAt = cursor.getString(13);
		product.Price = cursor.getString(16);
		product.DisplayPrice = product.Price;
		product.position = cursor.getInt(17);
		product.parentProductId = cursor.getLong(18);
		product.barcode = cursor.getString(19);
		product.taxIds = cursor.getString(20);
		product.isMasterProduct = cursor.getInt(21) != 0;
		product.objectId = cursor.getLong(22);
		product.isFeatured = cursor.getInt(23) != 0;
		product.IconIds = cursor.getString(24);
		product.type = cursor.getString(25);
		product.maxAllowedQuantity = cursor.getDouble(26);
		product.minAllowedQuantity = cursor.getDouble(27);
		product.autoAddDocument = cursor.getInt(28) != 0;
		product.transactionType = cursor.getString(29);
		product.isTaxable = cursor.getInt(30) != 0;
		product.minSellPrice = cursor.getDouble(31);
		product.costPrice = cursor.getString(32);
		product.feeType = cursor.getString(33);
		product.feeChargeType = cursor.getString(34);
		product.notePrompt = cursor.getInt(35) != 0;
		product.noteRequired = cursor.getInt(36) != 0;
		// Comma separated list of secondary category ids
		product.secondaryCategory = cursor.getString(37);
        product.hasBeenViewed = cursor.getInt(38) != 0;
		return product;
	}

	/**
	 * Maps every field as cursorToProduct does, then sets count from column 39, the quantity
	 * selected after the 39 product columns.
	 */
	public static Product cursorToPackProduct(Cursor cursor) {
		Product product = cursorToProduct(cursor);
		product.count = cursor.getDouble(39);
		return product;
	}
}
