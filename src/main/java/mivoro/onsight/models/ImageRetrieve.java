/*
 * Decodes an image file at a reduced sample size, chosen from the file's real dimensions and a
 * requested size, and retries after out-of-memory errors.
 */
package mivoro.onsight.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageRetrieve {

    /**
     * Divides the real size by the requested size in each direction, rounds each ratio and keeps
     * the smaller one. For example, 4000x1000 against 800x500 gives a width ratio of 5 and a
     * height ratio of 2, so the result is 2. It stays 1 when the image already fits.
     */
    public int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float)height / (float)reqHeight);
            final int widthRatio = Math.round((float)width / (float)reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    public Bitmap decodeSampledBitmapFromfile(String filePath,
                                         int reqWidth, int reqHeight, int downCount) {

        Bitmap bm = null;

        try {
            if (downCount > 5) {
                return null;
            }

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass fills only outWidth and outHeight, without allocating pixels.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(filePath, options);
            // Calculate inSampleSize

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;

            bm = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError ex) {
            // Retries with downCount increased by one; starting from 0, at most six attempts are
            // made before the check above returns null.
            bm = decodeSampledBitmapFromfile(filePath, reqWidth, reqHeight, downCount + 1);
        }

        return bm;
    }

}
