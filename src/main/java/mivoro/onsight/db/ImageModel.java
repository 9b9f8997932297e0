package mivoro.onsight.db;

import android.database.Cursor;

public class ImageModel {
/**
 *  Create an array of strings from an image record.
 */
	public static String[] cursorToSecondaryImage(Cursor c) {
		// Order is columns 2, 3, 0, 4; the cursor needs at least five columns.
		return new String[] { c.getString(2), c.getString(3), c.getString(0), c.getString(4) };
	}
}
