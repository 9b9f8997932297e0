/*
 * Represents one brochure and its pages. cursorToBrochure builds an instance from a query row, and
 * getBrochurePages loads its pages from OnSightDbRepository on first use and caches them.
 * syncFromJson stores or updates a brochure from a JSON object through the repository, then queues
 * its cover image for download when both the image location and the file name are non-empty. It
 * reports failure by returning false rather than throwing.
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

public class Brochure {

	public int id;

	public long subscriberId;

	public String name;

	public String description;

	public String status;

	public String imageLocation;

	public String image;

	public String createdAt; 

	public String modifiedAt;

	public String createdBy;

	public String modifiedBy;

	public long objectId;
	
	/**
	 * Loaded lazily by getBrochurePages and kept for the object's lifetime.
	 */
	private List<BrochurePage> pages;
	
	/**
	 * Reads columns by position, so the query must return id, subscriber, name, description,
	 * status, imageLocation, image, createdAt, modifiedAt, createdBy, modifiedBy and objectId in
	 * that order.
	 */
	public static Brochure cursorToBrochure(Cursor cursor)
	{
		Brochure ret=new Brochure();
		
		ret.id=cursor.getInt(0);
		ret.subscriberId=cursor.getLong(1);
		ret.name=cursor.getString(2);
		ret.description=cursor.getString(3);
		ret.status=cursor.getString(4);
		ret.imageLocation=cursor.getString(5);
		ret.image=cursor.getString(6);
		ret.createdAt=cursor.getString(7);
		ret.modifiedAt=cursor.getString(8);
		ret.createdBy=cursor.getString(9);
		ret.modifiedBy=cursor.getString(10);
		ret.objectId=cursor.getLong(11);
		
		return ret;
	}
	
	public List<BrochurePage> getBrochurePages()
	{
		// Fetches by objectId once and reuses the list afterwards, so later database changes are
		// not seen. A null result is fetched again on the next call.
		if(pages==null){
			pages=OnSightDbRepository.getInstance().getBrochurePagesByBrochureId(objectId);
		}
		return pages;
	}
	
	public static Boolean syncFromJson(JSONObject obj)
	{
		try
		{
			// Any missing key or wrong value type makes a JSONObject getter throw, which the catch
			// logs and turns into false before anything is written.
			long objectId=obj.getInt("objectId");
			long subscriberId=obj.getLong("subscriberId");
			String name=obj.getString("name");
			String status=obj.getString("status");
			String desc=obj.getString("desc");
			String imageLocation=obj.getString("imageLocation");
			String image=obj.getString("coverImage");
			String createdAt=obj.getString("createdAt");
			String modifiedAt=obj.getString("modifiedAt");
			// The row is saved before the download is queued, so an exception while queuing
			// returns false even though the brochure itself is stored.
			OnSightDbRepository.getInstance().insertOrUpdateBrochure(objectId, subscriberId, status, name, desc, imageLocation, image, createdAt, modifiedAt);
			String nowDate=new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat).format(new Date());
			if (imageLocation != null && !imageLocation.equals("") && image != null && !image.equals(""))
			{
				// No separator is added after imageLocation: with "img/", objectId 7 and "c.jpg"
				// the URL is "img/7/c.jpg", so imageLocation must end with its own separator.
				String url=imageLocation+objectId+"/"+image;
				OnSightDbRepository.getInstance().insertDownloadQueue(objectId, url, nowDate, nowDate, "Brochure");
			}
			
			return true;
		}catch(Exception e)
		{
			Log.e("Entity Synchronization", "Error restoring brochure "+e.toString());
			return false;
		}
	}
	
}
