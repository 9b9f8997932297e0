/*
 * Carries product image data. Through syncFromJson, it stores a server image record via the
 * OnSightDbRepository singleton and queues the image file for download. The download is queued
 * only when the image and its parent product, looked up by productId, are both present and not
 * Deleted.
 */
package mivoro.onsight.models;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.services.AppConfiguration;

import org.json.JSONObject;

public class ProductImage {

	public String primaryImage;
	public String createdAt;
	public String modifiedAt;
	public String imageLocation;
	public String status;
	public long objectId;
	public String caption;
		
	/*
	 * List Properties
	 */
	public long subscriberId;
	public String createdBy;
	public String modifiedBy;

    /**
     * Every key is required. The server's "source" value is the image file name and is used where
     * ProductCategory uses primaryImage. The method is static and sets no fields of this class.
     */
    public static Boolean syncFromJson(JSONObject jsonObject)
    {
        try{
            long objectId = jsonObject.getInt("objectId");
            long productId = jsonObject.getInt("productId");
            String source = jsonObject.getString("source");
            String imageLocation = jsonObject.getString("imageLocation");
            String caption = jsonObject.getString("caption");
            String status = jsonObject.getString("status");
            String createdAt = jsonObject.getString("createdAt");
            String modifiedAt = jsonObject.getString("modifiedAt");
            int subscriberId = jsonObject.getInt("subscriberId");

            OnSightDbRepository.getInstance().insertOrUpdateProductImage(objectId, productId, source, imageLocation,caption, status, createdAt, modifiedAt, subscriberId);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);
            String createdAtIndex = simpleDateFormat.format(new Date());
            String modifiedAtIndex = createdAtIndex;

            // Requires non-empty imageLocation and source and a status other than "Deleted". An
            // image whose product is not yet in the local database is stored but not queued here.
            if(imageLocation != null && !imageLocation.equals("") && source != null && !source.equals(""))
            {
                if(!status.equals("Deleted"))
                {
                    Product product = OnSightDbRepository.getInstance().getProductByObjectId(productId);
                    if(product != null && !product.status.equals("Deleted"))
                    {
                        // The address is the location, objectId, a slash and the file name:
                        // "img/", 40 and "b.jpg" give "img/40/b.jpg".
                        String remoteSpecificAddress = imageLocation + objectId + "/" + source;
                        OnSightDbRepository.getInstance().insertDownloadQueue(objectId,remoteSpecificAddress,createdAtIndex,modifiedAtIndex,"ProductImage");
                    }

                }
            }
        }
        catch (Exception ex)
        {
            // False can follow a successful insert, since the product lookup and the queue step
            // run after it.
            Log.e("Entity Synchronization","Error restoring product image " + ex.getStackTrace().toString());
            return false;
        }

        return  true;
    }

	public int Id;

	
}
