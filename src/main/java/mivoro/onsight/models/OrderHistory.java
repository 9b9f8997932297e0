/*
 * Holds an ordered product's image, name, price, quantity and creation time read from a cursor
 * row, with helpers that parse date strings using the app's short date format.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import mivoro.onsight.services.AppConfiguration;

public class OrderHistory  extends BaseEntity {
    public long id;
    public String imageLocation;
    public String primaryImage;
    public String name;
    public String Price;
    public int quantity;
    public int count;
    public String createdAt;

    /**
     * Reads columns 0 to 6 by position; count is not read and keeps its default of 0.
     */
    public static OrderHistory cursorToOrderHistory(Cursor cursor) {
        OrderHistory orderHistory = new OrderHistory();

        orderHistory.id = cursor.getLong(0);
        orderHistory.imageLocation = cursor.getString(1);
        orderHistory.primaryImage = cursor.getString(2);
        orderHistory.name = cursor.getString(3);
        orderHistory.Price = cursor.getString(4);
        orderHistory.quantity = cursor.getInt(5);
        orderHistory.createdAt = cursor.getString(6);

        return orderHistory;
    }

    /**
     * Swaps the first T for a space so an ISO-style timestamp matches the short date format. If
     * parsing fails, the returned calendar still holds the current time.
     */
    public Calendar calFromString(String strDate) {
        Calendar cal = Calendar.getInstance();
        strDate = strDate.replaceFirst("T", " ");
        SimpleDateFormat ft = new SimpleDateFormat(AppConfiguration.PreferredShortDateFormat);

        try {
            cal.setTime(ft.parse(strDate));
        } catch (ParseException ex) {
            Log.v("Order History", "Exception occurred " + ex.getStackTrace().toString());
        }

        return cal;
    }

    /**
     * Parses a fixed string literal, so the result does not depend on this instance. It is null if
     * the literal does not match the configured format.
     */
    public Date getDate() {
        Date date = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(AppConfiguration.PreferredShortDateFormat);
        String dateInString = "31-08-1982 10:20:56";
        try {
            date = (Date) simpleDateFormat.parse(dateInString);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return date;
    }

}
