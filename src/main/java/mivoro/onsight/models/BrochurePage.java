/*
 * Represents one brochure page. cursorToBrochurePage builds an instance from a query row.
 * syncFromJson stores or updates a page from a JSON object through OnSightDbRepository, then
 * queues the page image for download when both the image location and the file name are non-empty.
 * Failures are logged and reported as false rather than thrown.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.services.AppConfiguration;

import org.json.JSONObject;

public class BrochurePage {

	public int id;

	public long subscriberId;

	public long brochureId;

	public String name;

	public String status;

	public String description;

	public String image;

	public String imageLocation;

	public String createdAt;

	public String modifiedAt;

	public String createdBy;

	public String modifiedBy;

	public long objectId;

	public int pageNumber;
	
	/**
	 * A missing key or wrong value type throws inside the try, so nothing is written and false is
	 * returned.
	 */
	public static Boolean syncFromJson(JSONObject obj)
	{
		try
		{
			long objectId=obj.getInt("objectId");
			long subscriberId=obj.getLong("subscriberId");
			long brochureId=obj.getLong("brochureId");
			String name=obj.getString("name");
			String status=obj.getString("status");
			String desc=obj.getString("desc");
			int pageNumber=obj.getInt("pageNumber");
			String imageLocation=obj.getString("imageLocation");
			String image=obj.getString("pageImage");
			String createdAt=obj.getString("createdAt");
			String modifiedAt=obj.getString("modifiedAt");
			// The argument order here is name, status, desc, image, imageLocation, which differs
			// from insertOrUpdateBrochure's status, name, desc, imageLocation, image.
			OnSightDbRepository.getInstance().insertOrUpdateBrochurePage(objectId, subscriberId, brochureId, name, status, desc, image, imageLocation, pageNumber, createdAt, modifiedAt);
			String nowDate=new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat).format(new Date());
			// The page is saved before this check, so a page without an image is still stored but
			// nothing is queued for it.
			if (imageLocation != null && !imageLocation.equals("") && image != null && !image.equals(""))
			{
				// The folder is the brochure's id, not the page's: brochureId 7 with "p1.jpg"
				// gives imageLocation + "7/p1.jpg", while the queue entry is keyed by the page's
				// objectId.
				String url=imageLocation+brochureId+"/"+image;
				OnSightDbRepository.getInstance().insertDownloadQueue(objectId, url, nowDate, nowDate, "BrochurePage");
			}
			
			return true;
		}catch(Exception e)
		{
			Log.e("Entity Synchronization", "Error restoring brochure page "+e.toString());
			return false;
		}
	}

	/**
	 * Reads columns by position, so the query must return id, subscriber, brochureId, name,
	 * status, description, image, imageLocation, pageNumber, createdAt, modifiedAt, createdBy,
	 * modifiedBy and objectId in that order. Note that image comes before imageLocation here, the
	 * reverse of Brochure.
	 */
	public static BrochurePage cursorToBrochurePage(Cursor cursor)
	{
		BrochurePage ret=new BrochurePage();
		
		ret.id=cursor.getInt(0);
		ret.subscriberId=cursor.getLong(1);
		ret.brochureId=cursor.getLong(2);
		ret.name=cursor.getString(3);
		
		ret.status=cursor.getString(4);
		ret.description=cursor.getString(5);
		ret.image=cursor.getString(6);
		ret.imageLocation=cursor.getString(7);
		ret.pageNumber=cursor.getInt(8);
		ret.createdAt=cursor.getString(9);
		ret.modifiedAt=cursor.getString(10);
		ret.createdBy=cursor.getString(11);
		ret.modifiedBy=cursor.getString(12);
		ret.objectId=cursor.getLong(13);
		
		return ret;
	}
}
