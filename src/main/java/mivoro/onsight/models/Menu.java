/*
 * Represents a menu entry that is synchronized from JSON into the database and read back from
 * cursor rows. Its value equality lets entries be compared or held in hashed collections.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import mivoro.onsight.db.OnSightDbRepository;

import org.json.JSONObject;

public class Menu {
    public int Id;
    public boolean isDefault;
    public String name;
    public String url;
    public String icon;
    public long parentId;
    public String created_at;
    public String modified_at;
    public long objectId;

    /**
     * Reads columns 0 to 8 by position; column 1 is an integer flag, and any nonzero value means
     * default.
     */
    public static Menu cursorToMenu(Cursor cursor) {
        Menu menu = new Menu();
        menu.Id = cursor.getInt(0);
        menu.isDefault = cursor.getInt(1) != 0;
        menu.name = cursor.getString(2);
        menu.url = cursor.getString(3);
        menu.icon = cursor.getString(4);
        menu.parentId = cursor.getLong(5);
        menu.created_at = cursor.getString(6);
        menu.modified_at = cursor.getString(7);
        menu.objectId = cursor.getLong(8);

        return menu;
    }

    /**
     * Two menus are equal when name, url, parentId and objectId all match; isDefault, icon and the
     * timestamps are ignored. A null name or url on this instance throws a NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Menu))
            return false;
            Menu menu = (Menu) o;
        return this.name.equals(menu.name)
                && this.url.equals(menu.url)
                && this.parentId == menu.parentId
                && this.objectId == menu.objectId;
    }

    /**
     * Mixes objectId, name and url into the hash. Name and url must be non-null.
     */
    @Override
    public int hashCode() {
        // parentId is left out of the hash, but equal menus still get equal hashes because equals
        // compares parentId.
        int result = 17;
        result = 31 * result + (int) (this.objectId ^ (this.objectId >>> 32));
        result = 31 * result + this.name.hashCode();
        result = 31 * result + this.url.hashCode();
        return result;
    }

    /**
     * Returns false and writes nothing when any key is missing or mistyped; objectId is read as an
     * int and widened to long.
     */
    public static Boolean syncFromJson(JSONObject json) {
        try {
            long objectId = (long) json.getInt("objectId");
            boolean isDefault = json.getBoolean("isDefault");
            String name = json.getString("name");
            String url = json.getString("url");
            String icon = json.getString("icon");
            long parentId = json.getLong("parentId");
            String createdAt = json.getString("createdAt");
            String modifiedAt = json.getString("modifiedAt");

            OnSightDbRepository.getInstance().insertOrUpdateMenu(isDefault, name, url, icon, parentId, createdAt, modifiedAt, objectId);

            return true;
        } catch (Exception ex) {
            Log.e("Entity Synchronization", "Error restoring menu " + ex.getStackTrace().toString());
            return false;
        }
    }
}
