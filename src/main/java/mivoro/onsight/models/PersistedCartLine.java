/*
 * A saved cart line read from a cursor row, with its product fetched on request.
 */
package mivoro.onsight.models;

import android.database.Cursor;

import mivoro.onsight.db.OnSightDbRepository;

public class PersistedCartLine {
    public int id;
    public long cartId;
    public long subscriberId;
    public long productId;
    public Double quantity;
    public long position;
    public Product lineProduct;
    public String createdAt;
    public String modifiedAt;

    /**
     * Queries the repository on every call and overwrites lineProduct, so lineProduct is null
     * until this method has run once.
     */
    public Product withProduct() {
        this.lineProduct = OnSightDbRepository.getInstance().getProductByObjectId(this.productId);
        return this.lineProduct;
    }

    /**
     * Reads columns 0 to 7 by position; lineProduct is not set here.
     */
    public static PersistedCartLine cursorToSyncPersistedCartLine(Cursor cursor) {
        PersistedCartLine cartLine = new PersistedCartLine();

        cartLine.id = cursor.getInt(0);
        cartLine.cartId = cursor.getLong(1);
        cartLine.subscriberId = cursor.getLong(2);
        cartLine.productId = cursor.getLong(3);
        cartLine.quantity = cursor.getDouble(4);
        cartLine.position = cursor.getLong(5);
        cartLine.createdAt = cursor.getString(6);
        cartLine.modifiedAt = cursor.getString(7);

        return cartLine;
    }
}
