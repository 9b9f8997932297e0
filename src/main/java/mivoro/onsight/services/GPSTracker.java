/*
 * Keeps the most recent Location in one shared instance and serves its coordinates, with a static
 * check that a "lat,lon" string has two numeric parts. LocationReceiver pushes each new fix in
 * through setLocation, and the getters copy from it into the cached fields.
 */
package mivoro.onsight.services;

import android.location.Location;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class GPSTracker {

    protected static String TAG = "GPSTracker";

	private Location location; // location
    double latitude; // latitude
    double longitude; // longitude

    /**
     * Declared volatile so the double-checked locking in getInstance never hands another thread a
     * reference to a partly built object.
     */
    private volatile static GPSTracker instance;

	private GPSTracker() {
    }

    public static GPSTracker getInstance() {
        if (instance == null) {
            synchronized (GPSTracker.class) {
                if (instance == null) {
                    instance = new GPSTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Function to get latitude
     * */
    public double getLatitude(){
        // With no location set, the last copied value is returned, or 0.0 if none has ever been
        // read.
        if(location != null){
            latitude = location.getLatitude();
        }

        // return latitude
        return latitude;
    }

    /**
     * Function to get longitude
     * */
    public double getLongitude(){
        if(location != null){
            longitude = location.getLongitude();
        }

        // return longitude
        return longitude;
    }

    /**
     * Function to check whether a location with non-zero coordinates is known
     * @return boolean
     * */
    public boolean canGetLocation() {
	    // A coordinate of exactly 0 on either axis is treated as no fix.
	    return(location != null && location.getLatitude() != 0 && location.getLongitude() != 0);
    }

	public static boolean isValidGps(String position)
	{
		if(position != null && !position.equals(""))
		{
			if(position.indexOf(",") > 0){
				// split drops trailing empty parts, so "12.5," yields one part and fails, while
				// "12.5,3.1" yields two.
				String[] Coords = position.split(",");
				if(Coords.length == 2) {
					String Lat = Coords[0];
					String Lon = Coords[1];

					try {
						// parse reads a leading number and stops there, so a part fails only when
						// it does not start with one; the parsed values are discarded.
						NumberFormat.getInstance(new Locale("en", "US")).parse(Lat);
						NumberFormat.getInstance(new Locale("en", "US")).parse(Lon);
					} catch(ParseException e) {
						return false;
					}
				}
				else
				{
					return false;
				}

			}
			else
			{
				return false;
			}

		}
		else
		{
			return false;
		}

		return true;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public Location getLocation() {
		return location;
	}

}
