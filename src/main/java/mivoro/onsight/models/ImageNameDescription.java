/*
 * Carries an image's source, caption and product text for display, built either from a cursor row
 * or from a product.
 */
package mivoro.onsight.models;

import android.database.Cursor;

public class ImageNameDescription {

    public long id;
    public String source;
    public String imageLocation;
    public String caption;
    public String productName;
    public String description;
    public String status;

    /**
     * Reads columns 0 to 6 by position; id is read with getInt, so it is limited to the int range.
     */
    public static ImageNameDescription cursorToImageNameDescription(Cursor cursor) {
        ImageNameDescription ind = new ImageNameDescription();

        ind.id = cursor.getInt(0);
        ind.source = cursor.getString(1);
        ind.imageLocation = cursor.getString(2);
        ind.caption = cursor.getString(3);
        ind.productName = cursor.getString(4);
        ind.description = cursor.getString(5);
        ind.status = cursor.getString(6);

        return ind;
    }

    /**
     * Uses the product's primary image as the source, sets id to 0, and leaves location, caption
     * and status empty.
     */
    public static ImageNameDescription imageNameDescriptionFromProduct(Product product) {
        ImageNameDescription nmd = new ImageNameDescription();

        nmd.id = 0;
        nmd.source = product.primaryImage;
        nmd.imageLocation = "";
        nmd.caption = "";
        nmd.productName = product.name;
        nmd.description = product.description;
        nmd.status = "";

        return nmd;
    }

}
