/*
 * Records app usage events together with a device profile, the app version and the current
 * location, then uploads them. The device string and version are gathered once when the single
 * shared instance is built. Each logEvent call fills in a DeviceEvent on a new background thread.
 * It then uploads the event through WebApiSynchronizationService when the internet is reachable,
 * and otherwise puts it in a sync queue for a later send. Nothing is logged while
 * AppConfiguration.AppTrackLoggingEnabled is false.
 */
package mivoro.onsight.services;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import mivoro.onsight.OnSightApp;
import mivoro.onsight.Variables;
import mivoro.onsight.models.DeviceEvent;

public class XAppTrackLogger {
    private static volatile XAppTrackLogger instance;

    /**
     * mDevice, mPlatform and mAppVersion are fixed at construction; mLocation is rewritten by
     * every event thread.
     */
    private String
            mDevice,
            mPlatform,
            mLocation,
            mAppVersion;

    private XAppTrackLogger() {
        try
        {
            // Any exception while reading the build or display details leaves the profile as
            // "unknown" rather than failing construction.
            mDevice = getDeviceInfo();
        }
        catch(Exception exc)
        {
            mDevice = "unknown";
        }

        mPlatform = Variables.PlatformCode;
        mAppVersion = getApplicationVersionNumber();
    }

    /**
     * Returns "lat - lon|address" when a fix is available, or "UNKNOWN - UNKNOWN" when the tracker
     * cannot give a location or the latitude is exactly 0. Example: 51.5 and -0.12 with address
     * "High St," give "51.500000 - -0.120000|High St,".
     */
    public String getGpsCoordinates() {

        String locationInfo = "UNKNOWN - UNKNOWN";
        boolean gpsNotOk = !GPSTracker.getInstance().canGetLocation();

        if (!gpsNotOk) {
            double dLatitude = GPSTracker.getInstance().getLatitude();

            // A latitude of exactly 0 is treated as "no fix yet", so the geocoder is not called
            // for it.
            if (dLatitude != 0) {
                double dLongitude = GPSTracker.getInstance().getLongitude();
                String sLocation = translateToAddress(dLatitude, dLongitude);
                locationInfo = String.format("%f - %f|%s", dLatitude, dLongitude, sLocation);
            }
        }

        return locationInfo;
    }

    /**
     * Joins every line of the first geocoder match with a comma after each, so lines "High St" and
     * "London" give "High St,London,". It returns an empty string when no geocoder is present,
     * nothing matches or the lookup throws.
     */
    private String translateToAddress(double lat, double lon) {

        String address = "";

        try {
            if (Geocoder.isPresent()) {
                Geocoder geocoder = new Geocoder(OnSightApp.getAppContext());
                List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);

                if (addresses != null && addresses.size() > 0) {

                    Address returnedAddress = addresses.get(0);
                    int iMaxAddressLineIndex = returnedAddress.getMaxAddressLineIndex();
                    String addressLines = "";

                    for (int i = 0; i <= iMaxAddressLineIndex; i++) {
                        String sAddressLine = returnedAddress.getAddressLine(i);
                        addressLines += String.format("%s,", sAddressLine);
                    }

                    address = addressLines;
                }
            }
        } catch (Exception ex) {
            // Do nothing. Simply return an empty address
        }

        return address;
    }

    private String getDeviceInfo() {


        // Builds a semicolon-separated list of TAG:value pairs, for example
        // "...;OSA:28;MAN:...;SCR:1080X1920;CTY:en_US;LCL:en".
        String info = "OSV:" + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
        info += ";OSA:" + Build.VERSION.SDK_INT;
        info += ";MAN:" + Build.MANUFACTURER;
        info += ";BRD:" + Build.BRAND;
        info += ";DEV:" + Build.DEVICE;
        info += ";MDL:" + Build.MODEL + "(" + Build.PRODUCT + ")";
        info += ";SCR:" + getDeviceSize();
        info += ";CTY:" + Locale.getDefault().toString();
        info += ";LCL:" + Locale.getDefault().getLanguage();

        return info;
    }

    /**
     * Returns the default display size as "widthXheight", e.g. "1080X1920", using Display.getSize
     * where the API level has it and the older getWidth/getHeight otherwise.
     */
    public String getDeviceSize() {
        int iXPixels = 0, iYPixels = 0;
        Point size = new Point();

        WindowManager wm = (WindowManager) OnSightApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            wm.getDefaultDisplay().getSize(size);
            iXPixels = size.x;
            iYPixels = size.y;
        } else {
            Display d = wm.getDefaultDisplay();
            iXPixels = d.getWidth();
            iYPixels = d.getHeight();
        }

        return String.format("%sX%s", iXPixels, iYPixels);
    }

    /**
     * Returns the Point filled by Display.getSize.
     */
    public Point getActualDeviceSize() {
        int iXPixels = 0, iYPixels = 0;
        Point size = new Point();

        WindowManager wm = (WindowManager) OnSightApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            wm.getDefaultDisplay().getSize(size);
            iXPixels = size.x;
            iYPixels = size.y;
        } else {
            Display d = wm.getDefaultDisplay();
            iXPixels = d.getWidth();
            iYPixels = d.getHeight();
        }

        return size;
    }


    public static XAppTrackLogger getInstance() {
        if (instance == null) {
            synchronized (XAppTrackLogger.class) {
                if (instance == null) {
                    instance = new XAppTrackLogger();
                }
            }
        }
        return instance;
    }

    public void logEvent(String eventCode, String eventData, long subscriberId, long userId){
        // The switch is checked on the calling thread, so no thread is started while logging is
        // off.
        if(!AppConfiguration.AppTrackLoggingEnabled)
            return;

        Log.d("XAppTrack", String.format("Logging new event with event code %s and event data %s", eventCode, eventData));

        // The event object is created here and filled in on the worker thread; the caller returns
        // at once without waiting for the upload.
        DeviceEvent deviceEvent = new DeviceEvent();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // If filling a field throws, the error is only logged, and the event is still sent
                // or queued with the fields set so far.
                try {
                    Date now = new Date();
                    SimpleDateFormat dateFormat = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);
                    // eventDate is formatted in UTC, while deviceDate below uses a fresh formatter
                    // in the device's default time zone from the same instant.
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    deviceEvent.eventDate = dateFormat.format(now);
                    deviceEvent.subscriberId = subscriberId;
                    deviceEvent.userId = userId;
                    deviceEvent.device = mDevice;
                    deviceEvent.platform = mPlatform;
                    // The location is looked up at send time, which may call the geocoder, and
                    // this is why the work runs off the caller's thread.
                    mLocation = getGpsCoordinates();
                    deviceEvent.location = mLocation;
                    deviceEvent.appVersion = mAppVersion;
                    deviceEvent.eventCode = eventCode;
                    deviceEvent.eventData = eventData;

                    dateFormat = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);
                    deviceEvent.deviceDate = dateFormat.format(now);
                }
                catch(Exception exc){
                    Log.d("XAppTrack", "Something went wrong forming event.");
                }

                boolean
                        withSuccess = false,
                        connAvailable = DeviceConnectivityHelper.getInstance().isInternetOn();

                if(connAvailable) {
                    Log.d("XAppTrack", String.format("Connection available. Proceeding with new event with event code %s and event data %s", deviceEvent.eventCode, deviceEvent.eventData));
                    if (WebApiSynchronizationService.getInstance().publishXAppTrackEvent(deviceEvent)) {
                        withSuccess = true;
                        Log.d("XAppTrack", "Upload of event information succeeded.");
                    }
                }

                // An upload that was not tried (no connection) and one that was rejected both end
                // here, so the event is queued either way.
                if(!withSuccess) {
                    Log.d("XAppTrack", "Upload of event information failed. Queueing for later send.");
                    deviceEvent.createEventUploadSyncQueueItem();
                    Log.d("XAppTrack", "Event information queued for upload.");
                }
            }
        }).start();

    }

    /**
     * Takes the subscriber and user IDs from the current AppSession at the moment of the call.
     */
    public void logEvent(String eventCode, String eventData) {
        logEvent(eventCode, eventData, AppSession.getInstance().subscriberId, AppSession.getInstance().userId);
    }

    /**
     * Reads versionName from the package manager; if the package cannot be found it logs the stack
     * trace and returns "n/a".
     */
    public String getApplicationVersionNumber() {
        Context context = OnSightApp.getAppContext();
        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();

        String versionName = "n/a";

        try {
            versionName = manager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }
}
