package mivoro.onsight.db;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.List;
import mivoro.onsight.models.ImageNameDescription;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ScheduledActivityInstance;
import mivoro.onsight.models.Subscriber;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.models.SubscriberForm;
import mivoro.onsight.models.SubscriberFormResponse;
import mivoro.onsight.models.User;

/**
 * Each method builds a where clause from its arguments, reads every matching row into a new list
 * and closes the cursor. An empty result gives an empty list.
 */
public class OnSightDbRepository {

    private SQLiteDatabase database;

	public List<Product> getProductVariantsByObjectId(long productId ) {
		
		List<Product> product_images = new ArrayList<Product>();
		
		// Fee rows and inactive variants are left out.
		Cursor cursor = database.query("Product", ProductTable.Columns, "parent_product_id = " + productId + " and type != 'Fee' and status = 'Active'", null, null, null, null);
		
		// On an empty cursor moveToFirst leaves the position after the last row, so the loop never
		// runs.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Product product_image = Product.cursorToProduct(cursor);
		    product_images.add(product_image);
		    cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return product_images;
	  }

	public List<Product> getProductAlternativesByObjectId(long product_id) {
		List<Product> product_alternatives = new ArrayList<Product>();
		// This returns active products listed as 'Alternative' targets of product_id in
		// ProductAssociation.
		String query = String.format("select * from %s where status = 'Active' and %s in (select %s from %s where %s = %d and %s = 'Alternative')",
		"Product",
		"object_id",
		"related_product_id",
		"ProductAssociation",
		"product_id",
		product_id,
		"type"
		);
		Cursor cursor = database.rawQuery(query, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
		Product product_alternative = Product.cursorToProduct(cursor);
		product_alternatives.add(product_alternative);
		cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return product_alternatives;
	}

	public List<Product> getProductAssociatedByObjectId(long product_id) {
		List<Product> product_alternatives = new ArrayList<Product>();
		// Same shape as the alternatives query, but for the 'Associated' association type.
		String query = String.format("select * from %s where status = 'Active' and %s in (select %s from %s where %s = %d and %s = 'Associated')",
		"Product",
		"object_id",
		"related_product_id",
		"ProductAssociation",
		"product_id",
		product_id,
		"type"
		);
		Cursor cursor = database.rawQuery(query, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
		Product product_alternative = Product.cursorToProduct(cursor);
		product_alternatives.add(product_alternative);
		cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return product_alternatives;
	}
	
	public List<Product> getProductPackChildrenByObjectId(long product_id) {
		List<Product> product_alternatives = new ArrayList<Product>();
		// This has no status filter, so inactive pack children are included. B.quantity is
		// selected after all Product columns for cursorToPackProduct.
		String query = String.format("select A.*, B.quantity from %s as A JOIN %s as B on A.%s = B.%s and B.%s = %d and B.%s = 'PackChild'",
		"Product",
		"ProductAssociation",
		"object_id",
		"related_product_id",
		"product_id",
		product_id,
		"type"
		);
		Cursor cursor = database.rawQuery(query, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Product product_alternative = Product.cursorToPackProduct(cursor);
			product_alternatives.add(product_alternative);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return product_alternatives;
	}
	
	public List<Product> productListByCategoryAndSubscriber( long category_id, long subscriber_id, boolean show_inactive) {
		List<Product> products = new ArrayList<Product>();

		String secondaryCategory = "secondaryCategory";

		String where = "";
		where = "subscriber_id = " + subscriber_id;
		where += " and (" + "category_id" + " = " + category_id;
		where += " or " + secondaryCategory + " like '%|'||" + category_id + "||'|%' or " + secondaryCategory + " like '%|'||" + category_id + "||'%' or " + secondaryCategory + " like '%'||" + category_id + "||'|%')";
		if (!show_inactive){
			where += " and status = 'Active'";
		}

		where += " and " + "parent_product_id" + " = 0";
		where += " and " + "type" + " = 'Product'";

		// Rows sort by name first. Position only orders rows that share the same name.
		Cursor cursor = database.query("Product", ProductTable.Columns, where, null, null, null, "name,position asc");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Product product = Product.cursorToProduct(cursor);
			products.add(product);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return products;
	}

	public List<Product> replaceProductListByCategoryAndSubscriber( long category_id, long subscriber_id, boolean show_inactive) {
		List<Product> products = new ArrayList<Product>();

		String where = "";
		where = "subscriber_id = " + subscriber_id;
		where += " and " + "category_id" + " = " + category_id;
		if (!show_inactive){
			where += " and status = 'Active'";
		}

		where += " and " + "master_product" + " = 0";

		Cursor cursor = database.query("Product", ProductTable.Columns, where, null, null, null, "name,position asc");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
		Product product = Product.cursorToProduct(cursor);
		products.add(product);
		cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return products;
	}
	
	public List<Product> packListByCategoryAndSubscriber( long category_id, long subscriber_id, boolean show_inactive) {
		List<Product> packs = new ArrayList<Product>();

		String where = "";
		where = "subscriber_id = " + subscriber_id;
		where += " and " + "category_id" + " = " + category_id;
		if (!show_inactive){
			where += " and status = 'Active'";
		}

		where += " and " + "parent_product_id" + " = 0";
		where += " and " + "type" + "= 'Pack'";

		Cursor cursor = database.query("Product", ProductTable.Columns, where, null, null, null, "name,position asc");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Product pack = Product.cursorToProduct(cursor);
			packs.add(pack);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return packs;
	}

	public List<Product> replacePackListByCategoryAndSubscriber( long category_id, long subscriber_id, boolean show_inactive) {
		List<Product> packs = new ArrayList<Product>();

		String where = "";
		where = "subscriber_id = " + subscriber_id;
		where += " and " + "category_id" + " = " + category_id;
		if (!show_inactive){
			where += " and status = 'Active'";
		}

		where += " and " + "master_product" + " = 0 and " + "type" + "= 'Pack'";

		Cursor cursor = database.query("Product", ProductTable.Columns, where, null, null, null, "name,position asc");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
		Product pack = Product.cursorToProduct(cursor);
		packs.add(pack);
		cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return packs;
	}

	public List<Product> featuredProductListByCategoryAndSubscriber(long subscriber_id, boolean show_inactive) {
		List<Product> products = new ArrayList<Product>();

		String where = "";
		where = "subscriber_id = " + subscriber_id;
		where += " and " + "is_featured" + " =  1";
		// With show_inactive set, neither the status filter nor the type filter applies, so
		// featured rows of every type are returned.
		if (!show_inactive){
		where += " and status = 'Active' and type = 'Product'";
		}

		Cursor cursor = database.query("Product", ProductTable.Columns, where, null, null, null, "name,position  asc");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
		Product product = Product.cursorToProduct(cursor);
		products.add(product);
		cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return products;
	}

	public List<Product> featuredPacksListByCategoryAndSubscriber( long subscriber_id, boolean show_inactive) {
		List<Product> packs = new ArrayList<Product>();

		String where = "";
		where = "subscriber_id = " + subscriber_id;
		where += " and " + "is_featured" + " =  1";
		// As in the featured product list, the type filter is added only together with the status
		// filter.
		if (!show_inactive){
			where += " and status = 'Active'and type = 'Pack'";
		}

		Cursor cursor = database.query("Product", ProductTable.Columns, where, null, null, null, "name,position asc");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
		Product pack = Product.cursorToProduct(cursor);
		packs.add(pack);
		cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return packs;
	}
	
	public String getChildProductCategoryIdsByCategoryIds( String category_ids ) {

		String where = "";
		where = "parent_category_id in (" + category_ids + ")";

		Cursor cursor = database.query("ProductCategory", new String[] { "object_id" }, where, null, null, null, null);

		// With no children the input list is returned unchanged. Because of that, the caller
		// always gets at least its own category id back.
		if(cursor.getCount() > 0 ) {
			cursor.moveToFirst();
			String new_category_ids = "";
			while (!cursor.isAfterLast()) {
				new_category_ids += Long.toString(cursor.getLong(0))+",";
				cursor.moveToNext();
			}
			cursor.close();
			// Recursion stops only when a level has no child rows. Each call appends the next
			// level, so "5" with children 7 and 8, where 7 has child 9, returns "5,7,8,9". The
			// substring drops the trailing comma that the loop leaves after the last id.
			return category_ids + ","+getChildProductCategoryIdsByCategoryIds(new_category_ids.substring(0, new_category_ids.length() - 1));
		}
		cursor.close();
		return category_ids;
	}

	public List<Product> productDeepListByCategoryAndSubscriber( long category_id, long subscriber_id, boolean show_inactive) {
		List<Product> products = new ArrayList<Product>();

		String where = "";
		Cursor cursor;
		// A category_id of 0 means every top-level product of the subscriber. Any other id covers
		// that category and all of its descendants.
		if (category_id == 0) {
			where = "subscriber_id = " + subscriber_id;
			if (!show_inactive){
				where += " and status = 'Active'";
			}

			where += " and " + "parent_product_id" + " = 0 and " + "master_product" + " = 0";

			cursor = database.query("Product", ProductTable.Columns, where, null, null, null, "name asc");
		} else {

			// This widens the single id to a comma list for the "in" clause, for example
			// "5,7,8,9".
			String categories = this.getChildProductCategoryIdsByCategoryIds(Long.toString(category_id));

			where = "subscriber_id = " + subscriber_id;
			if (!show_inactive) {
				where += " and status = 'Active'";
			}

			where += " and " + "category_id" + " in (" + categories + ") and " + "master_product" + " = 0";

			cursor = database.query("Product", ProductTable.Columns, where, null, null, null, "name asc");
		}
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Product product = Product.cursorToProduct(cursor);
			products.add(product);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return products;
	}
	
	public Product getProductByObjectId(long product_id) {
		
		// This returns an empty Product rather than null when no active row matches, so callers
		// cannot test for null.
		Product product = new Product();
		
		Cursor cursor = database.query("Product", ProductTable.Columns, "status = 'Active'" + "and " + "object_id" + " = " + product_id, null, null, null, null);
		
		if (cursor.moveToFirst()) {
			product = Product.cursorToProduct(cursor);
		}
		// make sure to close the cursor
		cursor.close();
		return product;
	}


	public Product getDocumentProductByObjectId(long product_id) {

		Product product = new Product();

		// Unlike getProductByObjectId, this has no status filter, so inactive rows are found too.
		// It also returns an empty Product when no row matches.
		Cursor cursor = database.query("Product", ProductTable.Columns, "object_id" + " = " + product_id, null, null, null, null);

		if (cursor.moveToFirst()) {
			product = Product.cursorToProduct(cursor);
		}
		// make sure to close the cursor
		cursor.close();
		return product;
	}
	
	public Subscriber getSubscriberByObjectId(long subscriberId) {
		
		// This stays null when no subscriber row matches.
		Subscriber subscriber = null;
		
		Cursor cursor = database.query("Subscriber", SubscriberTable.Columns, "object_id" + " = " + subscriberId, null, null, null, null);
		
		if (cursor.moveToFirst()) {
			subscriber = Subscriber.cursorToSubscriber(cursor);
		}
		// make sure to close the cursor
		cursor.close();
		return subscriber;
	}
	
	public User getUserByObjectId(long user_id) {
	
		User user = null;
		
		// A SQLException is swallowed, so a failed query and a missing user both return null.
		try {
			Cursor cursor = database.query("User", UserTable.Columns, "object_id" + " = " + user_id, null, null, null, null);
		
			if (cursor.moveToFirst()) {
				user = User.cursorToUser(cursor);
			}
			// make sure to close the cursor
			cursor.close();
		} catch (SQLException sqlex) {
		}
		
		return user;
	}

	public List<String[]> secondaryProductImageList( long product_id ) {
		
		List<String[]> product_secondary_image = new ArrayList<String[]>();
		Cursor cursor = database.query("ProductImage", ProductImageTable.Columns, "product_id" + " = " + product_id + " and " + "status" + " = 'Active'", null, null, null, null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String[] pdt_images = ImageModel.cursorToSecondaryImage(cursor);
			product_secondary_image.add(pdt_images);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return product_secondary_image;
	}

		public List<ImageNameDescription> productImageListWithNameDescription ( long product_id ) {

		List<ImageNameDescription> product_main_image = new ArrayList<ImageNameDescription>();


		// Rows are kept unless their status is 'Deleted', so inactive images are listed too.
		String query = String.format("SELECT I.%s, I.%s, I.%s, I.%s, P.%s, P.%s, I.%s FROM %s AS I INNER JOIN %s AS P ON I.%s = P.%s WHERE I.%s = %d and I.%s != 'Deleted'",
				"_id",
				"source",
				"imagelocation",
				"caption",
				"name",
				"description",
				"status",
				"ProductImage",
				"Product",
				"product_id",
				"object_id",
				"product_id",
				product_id,
				"status");
		Cursor cursor = database.rawQuery(query, null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ImageNameDescription pdt_image = ImageNameDescription.cursorToImageNameDescription(cursor);
			
			product_main_image.add(pdt_image);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return product_main_image;
	}
	
	public List<SubscriberAccount> getCustomersBySubscriber( long subscriberId ) {
		List<SubscriberAccount> accounts = new ArrayList<SubscriberAccount>();

		String where = "";
		where = "subscriber_id" + " = " + subscriberId;
		where += " and " + "status" + " = 'Active'";
        where += " and " + "isDeleted" + " = 0";

		// Names sort case-insensitively, so "acme" and "Acme" end up next to each other.
		Cursor cursor = database.query("Account", AccountTable.Columns, where, null, null, null, "name" + " COLLATE NOCASE");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SubscriberAccount account = SubscriberAccount.cursorToAccount(cursor);
			accounts.add(account);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return accounts;
	}
	
	public List<SubscriberAccount> accountListBySubscriberIdSearchTerm( long subscriberId, String searchTerm ) {
		List<SubscriberAccount> accounts = new ArrayList<SubscriberAccount>();
		List<Long> accountIds = new ArrayList<Long>();

		// double single quotes so the term stays inside the SQL string literals
		if (searchTerm != null) {
			// Doubling single quotes keeps the term inside the SQL literals. Percent and
			// underscore are not escaped, so they still act as LIKE wildcards.
			searchTerm = searchTerm.replace("'", "''");
		}

		String query = ""
		+ "select \n"
		+ "case when (a.name like  '%" + searchTerm + "%')"
		+ " then '1' else '0' end as 'company_name_match',\n"
		+ "case when ("
		+ "(b.name like '%" + searchTerm + "')OR ("
		+ "b.surname like '%" + searchTerm + "')"
		+ ") then '1' else '0' end as 'contact_name_match', \n"
		+ "case when (b.email like '%" + searchTerm + "%')"
		+ " then '1' else '0' end as 'contact_email_match',\n"
		+ "case when (a.email like '%" + searchTerm + "%')"
		+ " then '1' else '0' end as 'billing_email_match',\n"
		+ "case when ("
		+ "(a.billingAddress1 like '%" + searchTerm + "%')OR ("
		+ "a.billingAddress2 like '%" + searchTerm + "%') OR ("
		+ "a.billingCity like '%" + searchTerm + "%') OR ("
		+ "a.billingCountry like '%" + searchTerm + "%') OR ("
		+ "a.billingPostalCode like '%" + searchTerm + "%') OR ("
		+ "a.billingState like '%" + searchTerm + "%')"
		+ ") then '1' else '0' end as 'billing_address_match',\n"
		+ "case when ("
		+ "(a.shippingAddress1 like '%" + searchTerm + "%')OR ("
		+ "a.shippingAddress2 like '%" + searchTerm + "%') OR ("
		+ "a.shippingCity like '%" + searchTerm + "%') OR ("
		+ "a.shippingCountry like '%" + searchTerm + "%') OR ("
		+ "a.shippingPostalCode like '%" + searchTerm + "%') OR ("
		+ "a.shippingState like '%" + searchTerm + "%')"
		+ ") then '1' else '0' end as 'shipping_address_match',\n"
		+ "case when ("
		+ "(c.value like '%" + searchTerm + "%')OR ("
		+ "c.name like '%" + searchTerm + "%')"
		+ ") then '1' else '0' end as 'custom_field_match',\n"
		+ "a._id, "
		+ "a.object_id, "
		+ "a.name, "
		+ "a.status, "
		+ "a.modified_at, "
		+ "a.created_at, "
		+ "a.subscriber_id, "
		+ "a.parentAccountId, "
		+ "a.allocatedTo, "
		+ "a.email, "
		+ "a.billingAddress1, "
		+ "a.billingAddress2, "
		+ "a.billingCity, "
		+ "a.billingCountry, "
		+ "a.billingPostalCode, "
		+ "a.billingState, "
		+ "a.shippingAddress1, "
		+ "a.shippingAddress2, "
		+ "a.shippingCity, "
		+ "a.shippingCountry, "
		+ "a.shippingPostalCode, "
		+ "a.shippingState, "
		+ "a.mobile, "
		+ "a.telephone, "
		+ "a.comment, "
		+ "a.industryCode, "
		+ "a.website, "
		+ "a.taxNumber, "
		+ "a.isDeleted, "
		+ "a.uniqueId, "
		+ "a.applyDiscountPercentage, "
		+ "a.discountPercentage, "
		+ "a.allowUserOverrideDiscountPercentage, "
		+ "a.maxAllowableDiscountPercentage, "
		+ "a.groups, "
		+ "a.gpsCoords, "
		+ "a.comment, "
		+ "a.billingEmail"
		+ " from Account a \n"
		+ "inner join Contact b on b.accountId = a.object_id \n"
		+ "left outer join AccountCustomField c on c.account_id = a.object_id \n"
		+ "where a.subscriber_id = " + subscriberId + " and a.[status] = 'Active' and "
		+ "( "
		+ "a.name like  '%" + searchTerm + "%' \n"
		+ "or b.name like '%" + searchTerm + "%' \n"
		+ "or b.surname like '%" + searchTerm + "%' \n"
		+ "or b.email like '%" + searchTerm + "%' \n"
		+ "or a.email like '%" + searchTerm + "%' \n"
		+ "or c.name like '%" + searchTerm + "%' \n"
		+ "or c.value like '%" + searchTerm + "%' \n"
		+ "or a.billingAddress1 like '%" + searchTerm + "%' \n"
		+ "or a.billingAddress2 like '%" + searchTerm + "%' \n"
		+ "or a.billingCity like '%" + searchTerm + "%' \n"
		+ "or a.billingCountry like '%" + searchTerm + "%' \n"
		+ "or a.billingPostalCode like '%" + searchTerm + "%' \n"
		+ "or a.billingState like '%" + searchTerm + "%' \n"
		+ "or a.shippingAddress1 like '%" + searchTerm + "%' \n"
		+ "or a.shippingAddress2 like '%" + searchTerm + "%' \n"
		+ "or a.shippingCity like '%" + searchTerm + "%' \n"
		+ "or a.shippingCountry like '%" + searchTerm + "%' \n"
		+ "or a.shippingPostalCode like '%" + searchTerm + "%' \n"
		+ "or a.shippingState like '%" + searchTerm + "%')";

		Cursor cursor = database.rawQuery(query, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SubscriberAccount account = SubscriberAccount.cursorToAccountSearch(cursor);
			// The inner join to Contact and the left join to AccountCustomField give one row per
			// contact and custom field pair. Only the first row for each account is kept, together
			// with that row's match flags.
			if (accountIds.contains(account.objectId) == false) {
				accounts.add(account);
				accountIds.add(account.objectId);
			}
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return accounts;
	}

	public List<SubscriberAccount> getRecentCustomersAccessibleToUser(User user) {
	List<SubscriberAccount> accounts = new ArrayList<SubscriberAccount>();

	String where = "";

	// accessType 1 sees every active account of the subscriber. Any other value sees only accounts
	// whose allocatedTo list holds the user's id.
	if(user.accessType == 1) {
	where = "subscriber_id" + " = " + user.subscriberId + " and " + "status" + " = 'Active' and " + "isDeleted" + " = 0";
	} else {
	where = "subscriber_id" + " = " + user.subscriberId + " and " + "status" + " = 'Active' and " + "isDeleted" + " = 0 and " + "allocatedTo" + " like '%" + user.objectId + "|%'";
	}

	// The user's allocatedTo entry must end with a pipe to match. Only the 10 newest accounts by
	// created_at are returned.
	Cursor cursor = database.query("Account", AccountTable.Columns, where, null, null, null, "created_at" + " desc", "10");

	cursor.moveToFirst();
	while (!cursor.isAfterLast()) {
	SubscriberAccount account = SubscriberAccount.cursorToAccount(cursor);
	accounts.add(account);
	cursor.moveToNext();
	}
	// make sure to close the cursor
	cursor.close();
	return accounts;
	}

	public List<SubscriberAccount> getCustomersAccessibleToUser(User user) {
		List<SubscriberAccount> accounts = new ArrayList<SubscriberAccount>();

		String where = "";

		if(user.accessType == 1) {
            where = "subscriber_id" + " = " + user.subscriberId + " and " + "status" + " = 'Active' and " + "isDeleted" + " = 0";
        } else {
            where = "subscriber_id" + " = " + user.subscriberId + " and " + "status" + " = 'Active' and " + "isDeleted" + " = 0 and " + "allocatedTo" + " like '%" + user.objectId + "|%'";
        }

		Cursor cursor = database.query("Account", AccountTable.Columns, where, null, null, null, "name" + " COLLATE NOCASE");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SubscriberAccount account = SubscriberAccount.cursorToAccount(cursor);
			accounts.add(account);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return accounts;
	}

	public List<SubscriberAccount> getCustomersAssignedToUser(User user) {
		List<SubscriberAccount> accounts = new ArrayList<SubscriberAccount>();

		String where = "";

        where = "subscriber_id" + " = " + user.subscriberId + " and " + "status" + " = 'Active' and " + "isDeleted" + " = 0 and " + "allocatedTo" + " like '%" + user.objectId + "|%'";

		Cursor cursor = database.query("Account", AccountTable.Columns, where, null, null, null, "name" + " COLLATE NOCASE");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SubscriberAccount account = SubscriberAccount.cursorToAccount(cursor);
			accounts.add(account);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return accounts;
	}
	
	public List<ScheduledActivityInstance> getIncompleteScheduledActivityInstancesByUser(User user) {
		List<ScheduledActivityInstance> instances = new ArrayList<ScheduledActivityInstance>();

		String where = "";
		where = "subscriber_id" + " = " + user.subscriberId;
		where += " and " + "status" + " = 'Active'";
		where += " and complete = 0";

		Cursor cursor = database.query("ScheduledActivityInstance", ScheduledActivityInstanceTable.Columns, where, null, null, null, "name" + " COLLATE NOCASE");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ScheduledActivityInstance instance = ScheduledActivityInstance.cursorToScheduledActivityInstance(cursor);
			instances.add(instance);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return instances;
	}
	
	public List<ScheduledActivityInstance> completeScheduledActivityInstanceListByUser(User user) {
		List<ScheduledActivityInstance> instances = new ArrayList<ScheduledActivityInstance>();

		String where = "";
		where = "subscriber_id" + " = " + user.subscriberId;
		where += " and " + "status" + " = 'Active'";
		where += " and complete = 1";

		Cursor cursor = database.query("ScheduledActivityInstance", ScheduledActivityInstanceTable.Columns, where, null, null, null, "name" + " COLLATE NOCASE");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ScheduledActivityInstance instance = ScheduledActivityInstance.cursorToScheduledActivityInstance(cursor);
			instances.add(instance);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return instances;
	}
	
	public List<SubscriberForm> getFormsByUser(User user) {
		List<SubscriberForm> forms = new ArrayList<SubscriberForm>();
		String where = "subscriber_id" + " = " + user.subscriberId;
		where += " and " + "status" + " = 'Active'";
		Cursor cursor = database.query("Form", FormTable.Columns, where, null, null, null, "name" + " COLLATE NOCASE");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SubscriberForm formItem = SubscriberForm.cursorToSubscriberForm(cursor);
			forms.add(formItem);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return forms;
	}

	public List<SubscriberFormResponse> getRecentFormResponsesByUser(User user) {
		List<SubscriberFormResponse> formResponses = new ArrayList<SubscriberFormResponse>();
		String where = "subscriber_id" + " = " + user.subscriberId;
		where += " and " + "created_at" + " > date('now','-3 days')";
		Cursor cursor = database.query("FormResponse", FormResponseTable.Columns, where, null, null, null, "created_at" + " desc");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SubscriberFormResponse formResponse = SubscriberFormResponse.cursorToSubscriberFormResponse(cursor);
			formResponses.add(formResponse);
			cursor.moveToNext();
		}
		cursor.close();
		return formResponses;
	}
}
