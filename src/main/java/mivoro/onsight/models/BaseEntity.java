/*
 * Provides convertDateFormat, which turns a "/Date(millis)/" string into UTC text in
 * AppConfiguration.PreferredDateFormat with every space replaced by T and a Z appended. Null and
 * strings without "Date" are returned unchanged.
 */
package mivoro.onsight.models;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import mivoro.onsight.services.AppConfiguration;

public class BaseEntity {
	public String convertDateFormat(String sdate) {
		if (sdate == null)
			return sdate;

		// Converts "/Date(millis)/" values into the preferred date format
		if (sdate.contains("Date")) {
			// Example: "/Date(1000)/" becomes "1000)/" and then "1000". A missing ")" or a
			// non-numeric body throws instead of returning the input.
			sdate = sdate.substring(sdate.indexOf("(") + 1, sdate.length());
			String newDate = sdate.substring(0, sdate.indexOf(")"));
			Long dateL=Long.valueOf(newDate);
			Date requiredDate = new Date(dateL);
			DateFormat gmtFormat = new SimpleDateFormat(AppConfiguration.PreferredDateFormat); 
			gmtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			sdate=gmtFormat.format(requiredDate);
			
			sdate=sdate+"Z";
			// replace swaps every space, not only the one between date and time.
			sdate=sdate.replace(" ", "T");

			System.out.println(sdate);
		}

		return sdate;
	}
}
