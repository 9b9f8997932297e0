package mivoro.onsight.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.List;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ProductAccountGroup;
import mivoro.onsight.models.Subscriber;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.models.SubscriberAccountGroup;

public class OnSightDbRepository {

	// Setup the connection to the database
	private SQLiteDatabase database;

	/**
	 * LIMIT 1 caps the result, so getCount is only ever 0 or 1.
	 */
	public boolean hasFeaturedPacks(long subscriberObjectId) {
		long numberOfFeaturedPackProducts = 0;

		String query= " select * from Product" +
                " where [subscriber_id]  = " + subscriberObjectId +
                " and [is_featured] = 1 and type = 'Pack' and [status] = 'Active'" + 
                " LIMIT 1 ";
			
		Cursor cursor = database.rawQuery(query, null);
		cursor.moveToFirst();
			
		numberOfFeaturedPackProducts = cursor.getCount();

		cursor.close();
		
		if(numberOfFeaturedPackProducts > 0)
			return true;
		else
			return false;
	}

	/**
	 * Unlike hasFeaturedPacks, this applies the customer's group rules, so packs unavailable to
	 * that customer don't count.
	 */
	public boolean hasFeaturedPacksForAccount(long subscriberObjectId, String customerCode) {
	    if(packListFeaturedBySubscriberForAccount(subscriberObjectId, customerCode).size() > 0)
	        return true;
	    else
	        return false;
    }

	/**
	 * Matches only active users with access_type 1 whose approval_code equals the given value.
	 * LIMIT 1 keeps the count at 0 or 1.
	 */
	public boolean hasValidApprovePassword(long subscriberObjectId, String password) {
		long numberOfMatchingUserObjects = 0;

		String query= " select * from User" +
                " where [subscriber_id]  = " + subscriberObjectId +
                " and [access_type] = 1 and [approval_code]  = ? and [status] = 'Active'" + 
                " LIMIT 1 ";
			
		// The password is bound as a parameter instead of being embedded in the SQL
		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(password) });
		cursor.moveToFirst();
			
		numberOfMatchingUserObjects = cursor.getCount();

		cursor.close();
		
		if(numberOfMatchingUserObjects > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Searches active top-level items (parent_product_id = 0) across product fields, category name
	 * and custom fields. Each *_match column is '1' when that field contains the term.
	 */
	public List<Product> productListBySubscriberCategoryIdSearchTerm(long subscriberObjectId, long categoryId, String searchTerm, String productType) {
		List<Product> products = new ArrayList<Product>();
		// Object ids already added, which keeps one entry per product in the order the rows came
		// back.
		List<Long> intProductlist =  new ArrayList<Long>();

		// Escape quotes so the term can be embedded in the SQL string literals
		if(searchTerm != null)
			searchTerm = searchTerm.replace("'", "''");

		//search all products/packs/fees
		String query = "select " +
						"case when (a.name like  '%"+searchTerm+"%') then '1' else '0' end as 'name_match'," +
						"case when (a.[description] like '%"+searchTerm+"%') then '1' else '0' end as 'description_match', " +
						"case when (a.sku like '%"+searchTerm+"%') then '1' else '0' end as 'sku_match'," +
	                  	"case when (a.barcode like '%"+searchTerm+"%') then '1' else '0' end as 'barcode_match'," +
	                    "case when (a.productcode like '%"+searchTerm+"%') then '1' else '0' end as 'productcode_match'," +
	                    "case when (a.price like '%"+searchTerm+"%') then '1' else '0' end as 'price_match', " +
	                    "case when (b.name like '%"+searchTerm+"%') then '1' else '0' end as 'category_match', " +
	                    "case when ((c.value like '%"+searchTerm+"%')OR (c.name like '%"+searchTerm+"%')) then '1' else '0' end as 'custom_field_match'," +
	                    "a._id, a.product_id, a.subscriber_id, a.category_id, a.primaryImage, a.imagelocation, a.name, a.transaction_type, a.feeType, a.created_at, a.modified_at, a.productcode, a.sku, a.description, a.blurb, a.status, a.price, a.position, a.parent_product_id, a.barcode, a.applicable_tax_ids, a.master_product, a.object_id, a.applicable_icon_ids, a.is_featured, a.type, a.max_allowed_quantity, a.min_allowed_quantity, a.auto_add_document, a.is_taxable, a.min_sell_price, a.costPrice, a.feeChargeType, a.notePrompt, a.noteRequired, a.secondaryCategory " +
	                    "from Product a " +
	                    "inner join ProductCategory b on a.category_id = b.object_id " +
						"left outer join ProductCustomField c on c.product_id = a.object_id " +
	                    "where a.subscriber_id = "+subscriberObjectId+" and a.[status] = 'Active'  and b.[status] = 'Active' " + 

	                    (productType != "" ? (productType == "pack" ? " and a.[Type] = 'Pack'  and b.[Type] = 'Pack'" : (productType == "fee" ? " and a.[Type] = 'Fee'  and b.[Type] = 'Fee'" : " and a.[Type] = 'Product'  and b.[Type] = 'Product'")) : "") + 
	                    
	                    " and a.[parent_product_id] = 0 and " +
	                    "(a.name like '%"+searchTerm+"%' " +
	                    "or a.[description] like '%"+searchTerm+"%' " +
	                    "or a.sku like '%"+searchTerm+"%' " +
	                    "or a.barcode like '%"+searchTerm+"%'  " +
	                    "or a.productcode like '%"+searchTerm+"%' " +
	                    "or a.price like '%"+searchTerm+"%' " +
	                    "or b.name like '%"+searchTerm+"%'" +
	                    "or c.name like '%"+searchTerm+"%'" +
	                    "or c.value like '%"+searchTerm+"%') ";	
		
		// The inner join drops products whose category is missing or inactive. The left outer join
		// keeps products without custom fields; their c columns are null, so those LIKE tests are
		// false.
		Cursor cursor = database.rawQuery(query, null);
	
		cursor.moveToFirst();

		Product product = null;
		while (!cursor.isAfterLast()) {
			
			// Rows repeat once per custom field, so the first row seen for a product decides its
			// match flags, including custom_field_match.
			product = Product.cursorToProductSearch(cursor);
			
			// The custom field join can return the same product more than once
			if(!intProductlist.contains(product.objectId))
			{
				products.add(product);
				intProductlist.add(product.objectId);
			}
			
			cursor.moveToNext();
		}

		cursor.close();

        return products;
    }

	/**
	 * "name,position asc" sorts by name, then by position among equal names; asc binds only to
	 * position, and name defaults to ascending.
	 */
	public List<Product> productListBySubscriber(long subscriberObjectId) {
		List<Product> products = new ArrayList<Product>();

        Cursor cursor = database.query("Product", ProductTable.Columns, "subscriber_id" 
        		+ " = " + subscriberObjectId + " and status = 'Active' and type = 'Product'", null, null, null,
                "name,position asc");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Product product = Product.cursorToProduct(cursor);
            products.add(product);
            cursor.moveToNext();
        }

        cursor.close();
        return products;
	}
	
	/**
	 * master_product = 0 leaves out master products.
	 */
	public List<Product> productListBySubscriberExludingMasterProducts(long subscriberObjectId) {
		List<Product> products = new ArrayList<Product>();

        Cursor cursor = database.query("Product", ProductTable.Columns, "subscriber_id" 
        		+ " = " + subscriberObjectId + " and status = 'Active' and type = 'Product' and master_product = 0", null, null, null,
                "name,position asc");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Product product = Product.cursorToProduct(cursor);
            products.add(product);
            cursor.moveToNext();
        }

        cursor.close();
        return products;
	}
	
	/**
	 * Newest first; parent_product_id = 0 leaves out child products.
	 */
	public List<Product> recentProductListBySubscriber(long subscriberObjectId) {
		List<Product> products = new ArrayList<Product>();

        Cursor cursor = database.query("Product", ProductTable.Columns, "subscriber_id" 
        		+ " = " + subscriberObjectId + " and status = 'Active' and parent_product_id = 0 and type = 'Product'", null, null, null,
                "created_at desc");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Product product = Product.cursorToProduct(cursor);
            products.add(product);
            cursor.moveToNext();
        }

        cursor.close();
        return products;
	}

	public List<Product> packListBySubscriber(long subscriberObjectId) {
		List<Product> products = new ArrayList<Product>();

        Cursor cursor = database.query("Product", ProductTable.Columns, "subscriber_id" 
        		+ " = " + subscriberObjectId + " and status = 'Active' and type = 'Pack'", null, null, null,
                "name,position asc");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Product product = Product.cursorToProduct(cursor);
            products.add(product);
            cursor.moveToNext();
        }

        cursor.close();
        return products;
	}
	
	public List<Product> feeListBySubscriber(long subscriberObjectId) {
		List<Product> fees = new ArrayList<Product>();

        Cursor cursor = database.query("Product", ProductTable.Columns, "subscriber_id" 
        		+ " = " + subscriberObjectId + " and status = 'Active' and type = 'Fee'", null, null, null,
                "name,position asc");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Product product = Product.cursorToProduct(cursor);
            fees.add(product);
            cursor.moveToNext();
        }

        cursor.close();
        return fees;
	}
	
	/**
	 * Only active fees flagged auto_add_document = 1.
	 */
	public List<Product> feeAutoAddListBySubscriber(long subscriberObjectId) {
		List<Product> fees = new ArrayList<Product>();

        Cursor cursor = database.query("Product", ProductTable.Columns, "subscriber_id" 
        		+ " = " + subscriberObjectId + " and status = 'Active' and type = 'Fee' and auto_add_document = 1 ", null, null, null,
                "name,position asc");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Product product = Product.cursorToProduct(cursor);
            fees.add(product);
            cursor.moveToNext();
        }

        cursor.close();
        return fees;
	}

	/**
	 * Ordered by name first; created_at desc only breaks ties between equal names.
	 */
	public List<Product> recentProductListFeaturedBySubscriber(long subscriberObjectId) {
		List<Product> products = new ArrayList<Product>();

        Cursor cursor = database.query("Product", ProductTable.Columns, "subscriber_id" 
        		+ " = " + subscriberObjectId + " and is_featured = 1 and status = 'Active' and type = 'Product'", null, null, null,
                "name,created_at desc");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Product product = Product.cursorToProduct(cursor);
            products.add(product);
            cursor.moveToNext();
        }

        cursor.close();
        return products;
	}

	public List<Product> productListFeaturedBySubscriber(long subscriberObjectId) {
		List<Product> products = new ArrayList<Product>();

        Cursor cursor = database.query("Product", ProductTable.Columns, "subscriber_id" 
        		+ " = " + subscriberObjectId + " and is_featured = 1 and status = 'Active' and type = 'Product'", null, null, null,
                "name,position asc");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Product product = Product.cursorToProduct(cursor);
            products.add(product);
            cursor.moveToNext();
        }

        cursor.close();
        return products;
	}

	public List<Product> packListFeaturedBySubscriber(long subscriberObjectId) {
		List<Product> packs = new ArrayList<Product>();

        Cursor cursor = database.query("Product", ProductTable.Columns, "subscriber_id"
        		+ " = " + subscriberObjectId + " and is_featured = 1 and status = 'Active' and type = 'Pack'", null, null, null,
                "name,position asc");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Product product = Product.cursorToProduct(cursor);
            packs.add(product);
            cursor.moveToNext();
        }

        cursor.close();
        return packs;
	}
    
    /**
     * Includes entries whose available flag is false, ordered by product_id.
     */
    public List<ProductAccountGroup> productAccountGroupListBySubscriberAndAccountGroup(long subscriberObjectId, long groupId) {
		List<ProductAccountGroup> products = new ArrayList<ProductAccountGroup>();

        Cursor cursor = database.query("ProductAccountGroup", ProductAccountGroupTable.Columns, "subscriber_id = " + subscriberObjectId + " and status = 'Active' and group_id = " + groupId, null, null, null,
        		"product_id");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ProductAccountGroup product = ProductAccountGroup.cursorToProductAccountGroup(cursor);
            products.add(product);
            cursor.moveToNext();
        }

        cursor.close();
        return products;
    }	
	
    /**
     * Unavailable products are kept here, marked available = false, and Price is rewritten.
     */
    public List<Product> productListBySubscriberForAccountReconfigure(long subscriberObjectId, String customerCode)
    {
    	List<Product> products = productListBySubscriber(subscriberObjectId);
    	return filterProductsByAccountAvailabilityReconfigure(products, subscriberObjectId, customerCode);
    }
    
    /**
     * Unavailable products are dropped, and DisplayPrice is set while Price stays as loaded.
     */
    public List<Product> productListBySubscriberForAccount(long subscriberObjectId, String customerCode)
    {
    	List<Product> products = productListBySubscriber(subscriberObjectId);
    	return filterProductsByAccountAvailability(products, subscriberObjectId, customerCode);
    }
    
    public List<Product> packListBySubscriberForAccount(long subscriberObjectId, String customerCode)
    {
    	List<Product> packs = packListBySubscriber(subscriberObjectId);
    	return filterProductsByAccountAvailability(packs, subscriberObjectId, customerCode);
    }
    
    public List<Product> productListFeaturedBySubscriberForAccount(long subscriberObjectId, String customerCode)
    {
    	List<Product> products = productListFeaturedBySubscriber(subscriberObjectId);
    	return filterProductsByAccountAvailability(products, subscriberObjectId, customerCode);
    }
    
    public List<Product> packListFeaturedBySubscriberForAccount(long subscriberObjectId, String customerCode)
    {
    	List<Product> packs = packListFeaturedBySubscriber(subscriberObjectId);
    	return filterProductsByAccountAvailability(packs, subscriberObjectId, customerCode);
    }
    
    /**
     * Applies the customer's account-group rules to each product in place, and returns the same
     * Product objects rather than copies.
     */
    public List<Product> filterProductsByAccountAvailabilityReconfigure(List<Product> products, long subscriberObjectId, String customerCode)
    {
    	SubscriberAccount customer = getCustomerByUniqueId(customerCode);
    	// With no groups, every product passes, taking the customer's override discount when it
    	// applies.
    	if(customer.getGroups() == null || customer.getGroups().size() == 0)
    	{
    		if(customer.allowUserOverrideDiscountPercentage && customer.discountPercentage > 0)
            {
                //if customer allows user override discount we will be able to override the discount percentage
                // in which case we just return the products in the list with requested discount percentage
                for(Product p: products)
                    p.customerDiscountPercentage = customer.discountPercentage;
            }
    		
    		// Product is by default always available, since the group is unassigned for this customer
    		return products;
    	}
    	getSubscriberByObjectId(subscriberObjectId);
    	
    	List<ProductAccountGroup> groupProducts = new ArrayList<ProductAccountGroup>();
    	for(SubscriberAccountGroup subGroup: customer.getGroups())
    	{
    		// Entries from all of the customer's groups are pooled, so one product can have
    		// several entries, one per group.
    		List<ProductAccountGroup> groupProductItems = getInstance().productAccountGroupListBySubscriberAndAccountGroup(subscriberObjectId, subGroup.objectId);
    		groupProducts.addAll(groupProductItems);
    	}
    	
        List<Product> filteredProducts = new ArrayList<Product>();
        for(Product product: products)
        {
        	List<ProductAccountGroup> aGroupProducts = new ArrayList<ProductAccountGroup>();
        	for(ProductAccountGroup pgp: groupProducts)
        	{
        		if(pgp.productId == product.objectId)
        			aGroupProducts.add(pgp);
        	}
        	
        	// A product with no entries keeps its price, discount and available fields as they
        	// were.
        	if(aGroupProducts.size() == 0)
        	{
        		// Product is by default always available, since the group is unassigned for this customer
        		filteredProducts.add(product);
        		continue;

        	}
        	else
        	{
        		double tempPrice = Double.parseDouble(product.Price);
        		
                boolean available = false;
                double leastMinPrice = Double.MAX_VALUE;
                boolean isApplyDiscount=false;
                double tempDiscountPercentage= 0;
                for(ProductAccountGroup gp: aGroupProducts)
                {
                    if (gp.available)
                    {
                        // A stored price of -1 means the group sets no price of its own, so the
                        // entry takes the product's price. The write goes into the entry object
                        // itself.
                        if (Double.parseDouble(gp.price) == -1)
                        {
                            gp.price = product.Price;
                        }
                        if (Double.parseDouble(gp.price) < leastMinPrice)
                        {
                            leastMinPrice = Double.parseDouble(gp.price);
                        }
                        // A discount of -1 means none for that group; any other value adds up
                        // across groups, so 30 and 80 give 110 before the cap below.
                        if (gp.discountPercentage != -1)
                        {
                        	tempDiscountPercentage += gp.discountPercentage;
                        	isApplyDiscount=true;
                        	
                        }
                        // If no entry is available, tempPrice keeps the product's own price and
                        // available stays false.
                        tempPrice = leastMinPrice;
                        available = true;
                    }
                }
                	                
                // The summed discount is capped at 100. For example, 30 + 80 = 110 is stored as
                // 100.
                if(tempDiscountPercentage > 100)
                	product.customerDiscountPercentage =100;
                else
                	product.customerDiscountPercentage = tempDiscountPercentage;
                
                //if customer allows user override discount we will be able to override the discount percentage
                if(customer.allowUserOverrideDiscountPercentage && customer.discountPercentage > 0) {
                    // The override replaces the summed group discount, and only when the
                    // customer's own percentage is above zero.
                    product.customerDiscountPercentage = customer.discountPercentage;
                    isApplyDiscount = true;
                }
            

                // Price is overwritten with the lowest available group price, so a second pass
                // over the same Product objects starts from the already lowered price.
                product.Price = String.valueOf(tempPrice);
        	    product.applyDiscount = isApplyDiscount;
        	    product.available = available;
                filteredProducts.add(product);
        	}
        }
        
        return filteredProducts;	
    }
    
    /**
     * Unlike the other filters, there is no early return for customers without groups. Their
     * products find no entries and pass through unchanged.
     */
    public List<Product> filterProductsByAccountAvailability(List<Product> products, long subscriberObjectId, String customerCode)
    {
    	SubscriberAccount customer = getCustomerByUniqueId(customerCode);
    	Subscriber subscriber = getSubscriberByObjectId(subscriberObjectId);
    	
    	List<ProductAccountGroup> groupProducts = new ArrayList<ProductAccountGroup>();
    	
    	if(customer.getGroups() != null)
    	{
	    	for(SubscriberAccountGroup subGroup: customer.getGroups())
	    	{
	    		List<ProductAccountGroup> groupProductItems = getInstance().productAccountGroupListBySubscriberAndAccountGroup(subscriberObjectId, subGroup.objectId);
	    		groupProducts.addAll(groupProductItems);
	    	}
    	}
    	
        List<Product> filteredProducts = new ArrayList<Product>();
        for (Product product : products)
        {
        	List<ProductAccountGroup> aGroupProducts = new ArrayList<ProductAccountGroup>();
        	for(ProductAccountGroup pgp: groupProducts)
        	{
        		if(pgp.productId == product.objectId)
        			aGroupProducts.add(pgp);
        	}
        	
        	if(aGroupProducts.size() == 0)
        	{
        		// Product is by default always available, since the group is unassigned for this customer
        		filteredProducts.add(product);
        		continue;
        	}
        	else
        	{
        		double tempPrice = Double.parseDouble(product.Price);
                double leastMinPrice = Double.MAX_VALUE;
                double tempDiscountPercentage= 0;
                boolean isProductAvailable=false;
                for(ProductAccountGroup gp: aGroupProducts)
                {
                    if (gp.available)
                    {
                        if (Double.parseDouble(gp.price) == -1)
                        {
                            gp.price = product.Price;
                        }
                        if (Double.parseDouble(gp.price) < leastMinPrice)
                        {
                        	leastMinPrice = Double.parseDouble(gp.price);
                        }

                        if (gp.discountPercentage != -1)
                        {
                        	tempDiscountPercentage += gp.discountPercentage;
                        	
                        }
                        isProductAvailable=true;
                        tempPrice= leastMinPrice;
                    }
                }
                
                if(tempDiscountPercentage > 100)
                	product.customerDiscountPercentage =100;
                else
                	product.customerDiscountPercentage = tempDiscountPercentage;
            
                //if customer allows user override discount we will be able to override the discount percentage
                if(customer.allowUserOverrideDiscountPercentage && customer.discountPercentage > 0)
                    product.customerDiscountPercentage = customer.discountPercentage;
                
                // If show discounted catalog for subscriber is enabled, the display price should be attributed with discount percentage
                if(subscriber.showDiscountedCatalog() && product.customerDiscountPercentage > 0)
                	tempPrice *= (1 - (product.customerDiscountPercentage/100));              

                // Example: lowest group price 80 with a 25% discount and showDiscountedCatalog on
                // gives 80 * (1 - 25/100) = 60; with the flag off, 80 is shown. Price itself is
                // left unchanged.
                product.DisplayPrice = String.valueOf(tempPrice);
                product.available = isProductAvailable;
        	    // Products whose entries are all unavailable are left out, though the object is
        	    // still marked available = false.
        	    if(product.available)
        	    	filteredProducts.add(product);
        	}
        }
        
        return filteredProducts;	
    }

    /**
     * Records the discount percentage and the applyDiscount flag but never folds the discount into
     * a price. Price becomes the lowest available group price.
     */
    public List<Product> filterProductsByAccountAvailabilityWithoutDiscount(List<Product> products, long subscriberObjectId, String customerCode)
    {
        SubscriberAccount customer = getCustomerByUniqueId(customerCode);
        getSubscriberByObjectId(subscriberObjectId);

        // With no groups, all products are returned, each marked with the override discount when
        // it applies.
        if(customer.getGroups() == null || customer.getGroups().size() == 0)
        {
            if(customer.allowUserOverrideDiscountPercentage && customer.discountPercentage > 0)
            {
                //if customer allows user override discount we will be able to override the discount percentage regardless of the group assigned to customer
                //in this case we have to mark all items passed with discount price
                for(Product p: products){
                    p.customerDiscountPercentage = customer.discountPercentage;
                    p.applyDiscount = true;
                }
            }

            // Products are by default always available, since the group is unassigned for this customer
            return products;
        }


        List<ProductAccountGroup> groupProducts = new ArrayList<ProductAccountGroup>();

        for(SubscriberAccountGroup subGroup: customer.getGroups())
        {
            List<ProductAccountGroup> groupProductItems = getInstance().productAccountGroupListBySubscriberAndAccountGroup(subscriberObjectId, subGroup.objectId);
            groupProducts.addAll(groupProductItems);
        }

        List<Product> filteredProducts = new ArrayList<Product>();
        for (Product product : products)
        {
            List<ProductAccountGroup> aGroupProducts = new ArrayList<ProductAccountGroup>();
            for(ProductAccountGroup pgp: groupProducts)
            {
                if(pgp.productId == product.objectId)
                    aGroupProducts.add(pgp);
            }

            if(aGroupProducts.size() == 0)
            {
                // Product is by default always available, since the group is unassigned for this customer
                filteredProducts.add(product);
                continue;
            }
            else
            {
                double tempPrice = Double.parseDouble(product.Price);
                double leastMinPrice = Double.MAX_VALUE;
                boolean isApplyDiscount=false;
                double tempDiscountPercentage= 0;
                boolean available = false;
                for(ProductAccountGroup gp: aGroupProducts)
                {
                    if (gp.available)
                    {
                        if (Double.parseDouble(gp.price) == -1)
                        {
                            gp.price = product.Price;
                        }
                        if (Double.parseDouble(gp.price) < leastMinPrice)
                        {
                            leastMinPrice = Double.parseDouble(gp.price);
                        }
                        if (gp.discountPercentage != -1)
                        {
                            tempDiscountPercentage += gp.discountPercentage;
                            isApplyDiscount=true;

                        }
                        tempPrice = leastMinPrice;
                        available = true;
                    }
                }


                // Same cap as the other filters: a summed discount above 100 is stored as 100.
                if(tempDiscountPercentage > 100)
                    product.customerDiscountPercentage =100;
                else
                    product.customerDiscountPercentage = tempDiscountPercentage;

                //the discount is not applied to the price here, it is only recorded on the product
                //if customer allows user override discount we will be able to override the discount percentage
                if(customer.allowUserOverrideDiscountPercentage && customer.discountPercentage > 0) {
                    product.customerDiscountPercentage = customer.discountPercentage;
                    isApplyDiscount = true;
                }

                product.Price = String.valueOf(tempPrice);
                product.applyDiscount = isApplyDiscount;
                product.available = available;
                // Unavailable products are dropped here, unlike in the reconfigure filter.
                if(available)
                    filteredProducts.add(product);
            }
        }

        return filteredProducts;
    }
    
    /**
     * The given product always goes first and is not itself filtered. Other entries equal to it by
     * equals are removed before the rest are filtered.
     */
    public List<Product> filterProductsByAccountAvailability(Product product, List<Product> products, long subscriberObjectId, String customerCode)
    {
    	List<Product> productsNew = new ArrayList<Product>();
    	for(Product p: products)
    		if(!product.equals(p))
    			productsNew.add(p);
    	
    	List<Product> filteredProducts = new ArrayList<Product>();
    	filteredProducts.add(product);
    	filteredProducts.addAll(filterProductsByAccountAvailability(productsNew, subscriberObjectId, customerCode));
    	
    	return filteredProducts;
    }

    /**
     * Only reports availability and never changes the product. A null account, an account without
     * groups, or a product without entries all count as available.
     */
    public boolean IsProductAvailableForAccount(Product product, String customerCode)
    {
    	SubscriberAccount account = getCustomerByUniqueId(customerCode);
    	
    	if(account == null)
    		return true;
    	
    	if(account.getGroups() == null || account.getGroups().size() == 0)
            return true;

        List<ProductAccountGroup> groupProducts = new ArrayList<ProductAccountGroup>();

        for(SubscriberAccountGroup subGroup: account.getGroups())
    	{
    		// Group rows are looked up by the product's own subscriberId, not a passed-in
    		// subscriber.
    		List<ProductAccountGroup> groupProductItems = productAccountGroupListBySubscriberAndAccountGroup(product.subscriberId, subGroup.objectId);
    		groupProducts.addAll(groupProductItems);
    	}

        List<ProductAccountGroup> aGroupProducts = new ArrayList<ProductAccountGroup>();
        for(ProductAccountGroup pgp: groupProducts)
    	{
    		if(pgp.productId == product.objectId)
    			aGroupProducts.add(pgp);
    	}
    	
        if(aGroupProducts.size() == 0)
    		return true;

        // Only the first matching group entry decides availability
        for(ProductAccountGroup item: aGroupProducts)
            return item.available;

        return true;
    }
    
    /**
     * Applies group price and discount to a single product. Unlike the list filters, it never sets
     * available.
     */
    public Product UpdateProductByProductAccountGroup(Product product, long subscriberObjectId, String customerCode)
    {
    	SubscriberAccount customer = getCustomerByUniqueId(customerCode);
    	Subscriber subscriber = getSubscriberByObjectId(subscriberObjectId);

        if(customer.getGroups() == null || customer.getGroups().size() == 0)
        {
            if(customer.allowUserOverrideDiscountPercentage && customer.discountPercentage > 0) {
                product.customerDiscountPercentage = customer.discountPercentage;
                product.applyDiscount = true;



                //if subscriber should see discounted price for the catalog the discount is applied to the display price
                if (subscriber.showDiscountedCatalog()){
                    // Example: Price 50 with a 10% override gives DisplayPrice 45; Price is
                    // unchanged. Without the override, DisplayPrice is left as it was.
                    double totalPrice = Double.parseDouble(product.Price);
                    totalPrice *= (1 - (product.customerDiscountPercentage / 100));
                    product.DisplayPrice = String.valueOf(totalPrice);
                }

            }

            // Product is by default always available, since the group is unassigned for this customer
            return product;
        }
    	
    	List<ProductAccountGroup> groupProducts = new ArrayList<ProductAccountGroup>();
    	
    	for(SubscriberAccountGroup subGroup: customer.getGroups())
    	{
    		List<ProductAccountGroup> groupProductItems = getInstance().productAccountGroupListBySubscriberAndAccountGroup(subscriberObjectId, subGroup.objectId);
    		groupProducts.addAll(groupProductItems);
    	}
    	
        List<ProductAccountGroup> aGroupProducts = new ArrayList<ProductAccountGroup>();
        for(ProductAccountGroup pgp: groupProducts)
        {
        	if(pgp.productId == product.objectId)
        		aGroupProducts.add(pgp);
        }
        
        // A product with no group entries comes back unchanged. The customer override discount is
        // only applied in the group-less branch above.
        if(aGroupProducts.size() == 0)
            return product;

        double tempPrice = Double.parseDouble(product.Price);
        double leastMinPrice = Double.MAX_VALUE;
        boolean isApplyDiscount=false;
        double tempDiscountPercentage= 0;
        for(ProductAccountGroup gp: aGroupProducts)
        {
            if (gp.available)
            {
                if (Double.parseDouble(gp.price) == -1)
                {
                    gp.price = product.Price;
                }
                // Use the lowest price of all groups
                if (Double.parseDouble(gp.price) < leastMinPrice)
                {
                    leastMinPrice = Double.parseDouble(gp.price);
                }
                if (gp.discountPercentage != -1)
                {
                	tempDiscountPercentage += gp.discountPercentage;
                	isApplyDiscount=true;

                }
                // If no entry is available, the display price is computed from the product's own
                // Price.
                tempPrice= leastMinPrice;
            }
        }
        
        if(tempDiscountPercentage > 100)
        	product.customerDiscountPercentage =100;
        else
        	product.customerDiscountPercentage = tempDiscountPercentage;
        
        //if customer allows user override discount we will be able to override the discount percentage regardless what was set in group products
        if(customer.allowUserOverrideDiscountPercentage && customer.discountPercentage > 0) {
            product.customerDiscountPercentage = customer.discountPercentage;
            isApplyDiscount = true;
        }
    
        // If show discounted catalog for subscriber is enabled, the display price should be attributed with discount percentage
        if(subscriber.showDiscountedCatalog() && product.customerDiscountPercentage > 0)
        {	
            tempPrice *= (1 - (product.customerDiscountPercentage/100));
        }
        // DisplayPrice is always written here, even when no discount applies, holding the lowest
        // available group price.
        product.DisplayPrice = String.valueOf(tempPrice);
        product.applyDiscount = isApplyDiscount;

         
        return product;
    }
    
}
