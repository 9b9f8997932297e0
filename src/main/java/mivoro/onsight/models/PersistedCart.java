/*
 * A saved cart whose header fields come from a cursor row and whose lines are loaded separately
 * from the repository.
 */
package mivoro.onsight.models;

import android.database.Cursor;

import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;

public class PersistedCart {
    public int id;
    public long subscriberId;
    public String name;
    public String createdById;
    public List<PersistedCartLine> lines;
    public String createdAt;
    public String modifiedAt;

    /**
     * Loads the lines by this cart's id on the first call and keeps them. The cursor mapper never
     * fills lines, so this method is how they are obtained.
     */
    public List<PersistedCartLine> Lines() {
        if (this.lines == null) {
            this.lines = OnSightDbRepository.getInstance().getPersistedCartLinesById(this.id);
        }

        return this.lines;
    }

    public static PersistedCart cursorToSyncPersistedCart(Cursor cursor) {
        PersistedCart cart = new PersistedCart();

        cart.id = cursor.getInt(0);
        cart.subscriberId = cursor.getLong(1);
        cart.name = cursor.getString(2);
        cart.createdById = cursor.getString(3);
        cart.createdAt = cursor.getString(4);
        cart.modifiedAt = cursor.getString(5);

        return cart;
    }
}
