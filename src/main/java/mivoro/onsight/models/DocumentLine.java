/*
 * Represents one document line in three forms: a database row read through a cursor, a JSON object
 * built for sending, and incoming JSON that is written straight to the repository.
 * cursorToDocumentLine depends on a fixed column order, and syncFromJson depends on every key it
 * reads being present. toJSON writes only some of the fields. The related product is fetched from
 * the repository on first use and kept on the instance.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import mivoro.onsight.db.OnSightDbRepository;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentLine extends BaseEntity {

    public int id;
    public String modifiedAt;
    public String createdAt;
    public Double quantity;
    public Double invoicedQuantity;
    public double unitCost;
    public double lineItemUnitCost;
    public double discountPercentage;
    public double discountUnitCost;
    public double lineTotal;
    public double totalTax;
    public String description;
    public long productId;
    public long documentId;
    public long subscriberId;
    public long objectId;
    public String productCode;
    public String image;
    public int position;
    public Boolean lineTaxable;
    public String notes;

    /**
     * Cache for getProduct; it stays null until a lookup finds a product.
     */
    private Product product;

    /**
     * Reads columns 0 to 20 by position, so the query must select them in exactly this order, with
     * image at 16 before productCode at 17, and the cursor must already be on a row. Column 20
     * holds an integer, and any nonzero value becomes true.
     */
    public static DocumentLine cursorToDocumentLine(Cursor cursor) {
        DocumentLine documentLine = new DocumentLine();
        documentLine.id = cursor.getInt(0);
        documentLine.modifiedAt = cursor.getString(1);
        documentLine.createdAt = cursor.getString(2);
        documentLine.quantity = cursor.getDouble(3);
        documentLine.invoicedQuantity = cursor.getDouble(4);
        documentLine.unitCost = cursor.getDouble(5);
        documentLine.lineItemUnitCost = cursor.getDouble(6);
        documentLine.discountPercentage = cursor.getDouble(7);
        documentLine.discountUnitCost = cursor.getDouble(8);
        documentLine.lineTotal = cursor.getDouble(9);
        documentLine.totalTax = cursor.getDouble(10);
        documentLine.description = cursor.getString(11);
        documentLine.productId = cursor.getLong(12);
        documentLine.documentId = cursor.getLong(13);
        documentLine.subscriberId = cursor.getLong(14);
        documentLine.objectId = cursor.getLong(15);
        documentLine.image = cursor.getString(16);
        documentLine.productCode = cursor.getString(17);
        documentLine.notes = cursor.getString(18);
        documentLine.position = cursor.getInt(19);
        documentLine.lineTaxable = cursor.getInt(20) != 0;

        return documentLine;
    }

    /**
     * Builds the outgoing JSON and turns the space between date and time in the stored timestamps
     * into a T, so "yyyy-MM-dd HH:mm:ss" becomes "yyyy-MM-ddTHH:mm:ss". documentId, subscriberId,
     * objectId, image and productCode are not written. Returns null when JSONObject rejects a
     * value, such as a NaN or infinite double. A null createdAt or modifiedAt throws a
     * NullPointerException, which is not caught here.
     */
    public JSONObject toJSON() {
        try {
            JSONObject lineJson = new JSONObject();
            lineJson.put("createdAt", this.createdAt.replace(" ", "T"));
            lineJson.put("modifiedAt", this.modifiedAt.replace (" ", "T"));
            lineJson.put("quantity", this.quantity);
            lineJson.put("invoicedQuantity", this.invoicedQuantity);
            lineJson.put("unitCost", this.unitCost);
            lineJson.put("lineItemUnitCost", this.lineItemUnitCost);
            lineJson.put("discountPercentage", this.discountPercentage);
            lineJson.put("discountUnitCost", this.discountUnitCost);
            lineJson.put("lineTotal", this.lineTotal);
            lineJson.put("totalTax", this.totalTax);
            lineJson.put("desc", this.description);
            lineJson.put("notes", this.notes);
            lineJson.put("position", this.position) ;
            lineJson.put("productId", this.productId);
            lineJson.put("lineTaxable", this.lineTaxable);

            lineJson.toString();
            return lineJson;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  null;
    }

    /**
     * Parses an incoming line and upserts it through the repository. Every key read here is
     * required: a missing or mistyped key throws, is caught below and yields false, and nothing is
     * written because all reads come before the upsert.
     */
    public static Boolean syncFromJson(JSONObject json) {
        try {
            String modifiedAt = json.getString("modifiedAt");
            // Strips the Z suffix so the stored timestamp carries no zone marker.
            modifiedAt = modifiedAt.replace("Z", "");
            String createdAt = json.getString("createdAt");
            createdAt = createdAt.replace("Z","");
            Double quantity = json.getDouble("quantity");
            Double invoicedQuantity = json.getDouble("invoicedQuantity");
            int position = json.getInt("position");
            double unitCost = json.getDouble("unitCost");
            double lineItemUnitCost = json.getDouble("lineItemUnitCost");
            double discountPercentage = json.getDouble("discountPercentage");
            double discountUnitCost = json.getDouble("discountUnitCost");
            double lineTotal = json.getDouble("lineTotal");
            double totalTax = json.getDouble("totalTax");
            String description = json.getString("desc");
            String notes = json.getString("notes");
            long productId = json.getLong("productId");
            long documentId = json.getLong("documentId");
            long subscriberId = json.getLong("subscriberId");
            long objectId = json.getLong("objectId");
            Boolean lineTaxable = json.getBoolean("lineTaxable");

            // The two empty strings after objectId fill arguments for which the payload carries no
            // values.
            OnSightDbRepository.getInstance().insertOrUpdateDocumentLine(modifiedAt, createdAt,
                            quantity, invoicedQuantity, unitCost, lineItemUnitCost, discountPercentage,
                            discountUnitCost, lineTotal, totalTax, description, productId, documentId,
                            subscriberId, objectId, "", "", position, notes, lineTaxable);

            return Boolean.valueOf(true);
        } catch (Exception ex) {
            Log.e("Entity Synchronization", "Error restoring document line " + ex.getStackTrace().toString());
        }
        return Boolean.valueOf(false);
    }

    /**
     * Looks the product up by productId only while the cache is empty; a null result is not
     * cached, so each later call queries again.
     */
    public Product getProduct() {
        if (this.product == null) {
            this.product = OnSightDbRepository.getInstance().getDocumentProductByObjectId(this.productId);
        }
        return this.product;
    }
}
