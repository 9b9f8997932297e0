/*
 * Represents a product category. It is filled either from a local database cursor or from server
 * JSON, and it pulls its sub-categories and item lists from the OnSightDbRepository singleton only
 * when first asked. syncFromJson writes a category row through the repository. When the category
 * has an image and is not Deleted, it also adds an entry to the repository's download queue. The
 * list getters cache what they load in public fields, so setting one of those fields to null
 * forces a reload on the next call. Equality and hashing use objectId alone.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.services.AppConfiguration;

import org.json.JSONObject;

public class ProductCategory  {
	public long parentCategoryId;
	public String name;
	public String Blurb;
	public String primaryImage;
	public String createdAt;
	public String modifiedAt;
	public String imageLocation;
	public String status;
	public long objectId;
	/**
	 * Stays -1 unless cursorToProductCategory fills it from column 14; nothing in this class
	 * recomputes it from the loaded item lists.
	 */
	public int itemCount = -1;
	/*
	 * Viewing only properties
	 */
	public List<ProductCategory> subCategories;
	public List<Product> subItemList;
	public List<Product> replaceItemList;

	/*
	 * List Properties
	 */
	public int Id;
	public long subscriberId;
	public String createdBy;
	public String modifiedBy;
	public String type;

	/**
	 * Hashes objectId only, matching equals below, so a category and a copy with a different name
	 * or status land in the same hash bucket and compare equal.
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
		ProductCategory other = (ProductCategory) obj;
		if (objectId != other.objectId)
			return false;
        return true;
	}

	
	/**
	 * An objectId of -1 returns false without a repository query; getItems serves -1 from the
	 * featured product list rather than by category id.
	 */
	public boolean hasSubCategories() {
		if(objectId == -1) {
			return false;
		}
		
		return OnSightDbRepository.getInstance().hasSubCategories(objectId);
	}
	
	public boolean isPackCategory()
	{
		return "Pack".equals(this.type);
	}
	
	
	 /**
	  * Loads on first call and keeps the result; if the repository returns null, the next call
	  * queries again. Here -1 and -2 are passed through as ordinary parent ids, unlike in
	  * getItems.
	  */
	 public  List<ProductCategory> getSubCategories() {
		if(subCategories == null)
		{
			subCategories =  OnSightDbRepository.getInstance().productCategoriesList(objectId);
		}
		
		return subCategories;
	}
	/**
	 * Chooses the source by objectId before looking at type: -1 reads featured products and -2
	 * featured packs for subscriberId. Otherwise a category whose type is "Pack" reads packs, and
	 * any other category reads products by objectId and subscriberId. A -1 category of type "Pack"
	 * therefore still gets featured products. The result is cached in subItemList.
	 */
	public  List<Product> getItems() {
		if(subItemList == null)
		{
			if(objectId == -1)
			{
				subItemList = OnSightDbRepository.getInstance().featuredProductListByCategoryAndSubscriber(subscriberId,false);
			}
			else if(objectId == -2)
			{
				subItemList = OnSightDbRepository.getInstance().featuredPacksListByCategoryAndSubscriber(subscriberId,false);
			}
			else if(isPackCategory())
			{
				subItemList = OnSightDbRepository.getInstance().packListByCategoryAndSubscriber(objectId,subscriberId,false);
			}
			else
			{
				subItemList =  OnSightDbRepository.getInstance().productListByCategoryAndSubscriber(objectId, subscriberId,false);
			}
		}
		return subItemList;
	}
	
	 /**
	  * Uses the same caching as getItems but has no -1 or -2 special case: only the "Pack" type
	  * selects the pack query.
	  */
	 public  List<Product> getReplaceableItems() {
		if(replaceItemList == null)
		{
			if(isPackCategory())
			{
				replaceItemList = OnSightDbRepository.getInstance().replacePackListByCategoryAndSubscriber(objectId, subscriberId,false);
				
			}
			else
			{
				replaceItemList =  OnSightDbRepository.getInstance().replaceProductListByCategoryAndSubscriber(objectId, subscriberId,false);
			}
		}
		return replaceItemList;
	}

    /**
     * Reads every key with a throwing getter, so a missing or mistyped key aborts the whole sync
     * with false before anything is stored. The ids are read with getInt and widened to long.
     */
    public static Boolean syncFromJson(JSONObject jsonObject)
    {
        try{
            long objectId = jsonObject.getInt("objectId");
            String name = jsonObject.getString("name");
            String blurb = jsonObject.getString("blurb");
            String primaryImage = jsonObject.getString("primaryImage");
            long parentCategoryId = jsonObject.getInt("parentCategoryId");
            String imageLocation = jsonObject.getString("imageLocation");
            String status = jsonObject.getString("status");
            long subscriberId = jsonObject.getInt("subscriberId");
            String createdAt = jsonObject.getString("createdAt");
            String modifiedAt = jsonObject.getString("modifiedAt");
            String type = jsonObject.getString("type");

            OnSightDbRepository.getInstance().insertOrUpdateCategory(objectId, subscriberId, parentCategoryId, name, blurb, primaryImage, createdAt, modifiedAt, imageLocation, status, type);


            // The queue entry is stamped with the current time in the app's preferred record
            // format, and that one value is used for both its created and modified fields.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);
            String createdAtIndex = simpleDateFormat.format(new Date());
            String modifiedAtIndex = createdAtIndex;

            // Queues the image only when imageLocation and primaryImage are both non-empty and the
            // status is not "Deleted". The address is the location, the objectId, a slash and the
            // file name: "img/", 12 and "a.png" give "img/12/a.png", so imageLocation must carry
            // its own trailing separator.
            if(imageLocation != null && !imageLocation.equals("") && primaryImage != null && !primaryImage.equals(""))
            {
                if(!status.equals("Deleted"))
                {
                    String remoteSpecificAddress = imageLocation + objectId + "/" + primaryImage;
                    OnSightDbRepository.getInstance().insertDownloadQueue(objectId,remoteSpecificAddress,createdAtIndex,modifiedAtIndex,"ProductCategory");
                }


            }
        }
        catch (Exception ex)
        {
            // A false result does not mean nothing was stored: a failure in the queue step comes
            // after the category row has already been written.
            Log.e("Entity Synchronization","Error restoring product category " + ex.getStackTrace().toString());
            return false;
        }

        return  true;
    }

	
	/**
	 * Reads by fixed column position, so the query feeding this cursor must keep that order.
	 * Column 0 is the local row Id, 12 the server objectId, 13 type and 14 itemCount. Columns 6
	 * and 11 are not read, and createdBy and modifiedBy stay null.
	 */
	public static ProductCategory cursorToProductCategory(Cursor cursor) {
		ProductCategory productCategory= new ProductCategory();
        productCategory.Id = cursor.getInt(0);
        productCategory.subscriberId = cursor.getLong(1);
        productCategory.parentCategoryId = cursor.getLong(2);
        productCategory.primaryImage = cursor.getString(5);
        productCategory.Blurb = cursor.getString(4);
        productCategory.name = cursor.getString(3);
        productCategory.createdAt = cursor.getString(9);
        productCategory.modifiedAt = cursor.getString(10);
        productCategory.status = cursor.getString(7);
        productCategory.imageLocation = cursor.getString(8);
        productCategory.objectId = cursor.getLong(12);
        productCategory.type = cursor.getString(13);
        productCategory.itemCount = cursor.getInt(14);
       

		return productCategory;
	}
	
	/**
	 * Uses the with-disposition count whenever it is positive, otherwise the other count if that
	 * is positive, otherwise 0. For example, (5, 3) gives 3, (5, 0) gives 5 and (0, -1) gives 0.
	 * It reads no fields of this object.
	 */
	public int getProductsInCatCount(int numOfProductsWithNoDisposition,int numOfProductsWithDisposition) {
		int finalValue = 0;
		
		if(numOfProductsWithDisposition > 0)
		{
			finalValue = numOfProductsWithDisposition;
		}
		else if(numOfProductsWithNoDisposition > 0)
		{
			finalValue = numOfProductsWithNoDisposition;
		}
		
		return finalValue;
	}

}
