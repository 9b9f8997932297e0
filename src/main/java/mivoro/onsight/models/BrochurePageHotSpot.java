/*
 * Copies product hot-spot records for brochure pages from server JSON into the local database and
 * rebuilds them from database rows. syncFromJson reads one JSON record and hands its values to
 * OnSightDbRepository.insertOrUpdateBrochurePageHotSpot. cursorToBrochurePageHotSpot builds an
 * object from a cursor row, so the query that produced the cursor must return its columns in the
 * order read here.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import mivoro.onsight.db.OnSightDbRepository;

import org.json.JSONObject;

/**
 * Plain holder for one hot spot: a rectangle on a brochure page, given by top-left and
 * bottom-right corners, tied to a product by productId and productCode.
 */
public class BrochurePageHotSpot {

    /**
     * Local row id from column 0; objectId is the server-side id.
     */
    public int id;
    public long subscriberId;
    public long brochurePageId;
    public long productId;
    public String status;
    public int topLeftX;
    public int topLeftY;
    public int bottomRightX;
    public int bottomRightY;
    public String productCode;
    public String createdAt;
    public String modifiedAt;
    public String createdBy;
    public String modifiedBy;
    public long objectId;


    /**
     * Returns true once the repository call returns, and false if any listed key is missing or the
     * repository throws, because every read uses a get method that throws on absent keys.
     * createdBy and modifiedBy are not read from the JSON.
     */
    public static Boolean syncFromJson(JSONObject json) {


        try {
            long objectId = json.getInt("objectId");
            long subscriberId = json.getLong("subscriberId");
            long brochurePageId = json.getLong("brochurePageId");
            long productId = json.getLong("productId");
            String status = json.getString("status");
            String productCode = json.getString("productCode");
            // The corner coordinates are read and passed on as strings, although
            // cursorToBrochurePageHotSpot reads them back as ints.
            String topLeftX = json.getString("topLeftX");
            String topLeftY = json.getString("topLeftY");
            String bottomRightX = json.getString("bottomRightX");
            String bottomRightY = json.getString("bottomRightY");
            String createdAt = json.getString("createdAt");
            String modifiedAt = json.getString("modifiedAt");

            OnSightDbRepository.getInstance().insertOrUpdateBrochurePageHotSpot(objectId, subscriberId, brochurePageId, productId,
                    status, productCode, topLeftX, topLeftY, bottomRightX, bottomRightY, createdAt, modifiedAt);

            return true;
        } catch (Exception ex) {
            Log.e("Entity Synchronization", "Error restoring brochure page " + ex.getStackTrace().toString());
            return false;
        }
    }

    /**
     * Reads columns by position 0 to 14, so the cursor must already be on a row and its column
     * order must match exactly. For example, a query that swapped columns 5 and 6 would silently
     * exchange topLeftX and topLeftY.
     */
    public static BrochurePageHotSpot cursorToBrochurePageHotSpot(Cursor cursor) {
        BrochurePageHotSpot brochurePageHotSpot = new BrochurePageHotSpot();
        brochurePageHotSpot.id = (cursor.getInt(0));
        brochurePageHotSpot.subscriberId = (cursor.getLong(1));
        brochurePageHotSpot.brochurePageId = (cursor.getLong(2));
        brochurePageHotSpot.productId = (cursor.getLong(3));
        brochurePageHotSpot.status = (cursor.getString(4));
        brochurePageHotSpot.topLeftX = (cursor.getInt(5));
        brochurePageHotSpot.topLeftY = (cursor.getInt(6));
        brochurePageHotSpot.bottomRightX = (cursor.getInt(7));
        brochurePageHotSpot.bottomRightY = (cursor.getInt(8));
        brochurePageHotSpot.productCode = (cursor.getString(9));
        brochurePageHotSpot.createdAt = (cursor.getString(10));
        brochurePageHotSpot.modifiedAt = (cursor.getString(11));
        brochurePageHotSpot.createdBy = (cursor.getString(12));
        brochurePageHotSpot.modifiedBy = (cursor.getString(13));
        brochurePageHotSpot.objectId = (cursor.getLong(14));

        return brochurePageHotSpot;
    }
}
