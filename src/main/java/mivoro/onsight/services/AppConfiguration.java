/*
 * Holds app-wide settings as static fields: service endpoints, timeouts, service sleep intervals,
 * header names, date patterns and the ordered list of entity types to synchronize with their
 * display labels. Only AssetDestinationPath needs a runtime value, so it is the single instance
 * field, filled by a lazily built singleton from the application context. Code reads the static
 * values directly and calls getInstance only for that storage path, for example when
 * AppSession.getImage builds an image file's full path.
 */
package mivoro.onsight.services;

import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

import mivoro.onsight.OnSightApp;

public class AppConfiguration
{
    public static String ForgotPasswordUrl = "https://web.app.example/index.html#forgot_password";
    public static String SignUpUrl = "https://www.app.example/sign-up?src=droid";

    /**
     * Both timeouts are 90000, which is 90 seconds when read as milliseconds like the intervals
     * below.
     */
    public static int DefaultConnectionTimeout = 90000;
    public static int DefaultSocketTimeout = 90000;

    public static long DefaultSyncQueueServiceSleepInterval = 60000; // 1 minute

    public static long DefaultImageDownloadServiceSleep = 150000; // 2.5 minutes

    /**
     * The short intervals are 2500 ms, 2.5 seconds, beside the longer defaults above.
     */
    public static long DefaultSyncQueueServiceShortSleepInterval = 2500;

    public static long DefaultImageDownloadServiceShortSleep = 2500;

    public static int DefaultPhotoCompressionRatio = 50;

    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes.
     */
    public static long DiskSpaceDelay = 5 * 60 * 1000;

    public static long NoSubscriptionPromptInterval = 30;

    public static String HeaderSubscriptionValidity = "X-Onsight-Subs-Valid";

    public static String HeaderSubscriptionAllowContinue = "X-Onsight-Subs-Continue";

    public static String HeaderSubscriptionDescription = "X-Onsight-Sub-Desc";

    public static String HeaderSubscriptionSessionValidity = "X-Onsight-Session-Valid";

    public static String ApiEndpointUrl = "https://api.app.example/api/";
    public static String ApiSignatureEndPointUrl = "https://api.app.example/api/";
    public static String ApiAccountPhotoEndPointUrl = "https://api.app.example/api/";
    public static String ApiPhotoEndPointUrl = "https://web.app.example/";

    public static String AppTrackEndpointUrl = "https://eventlog.app.example/api/";
    public static boolean AppTrackLoggingEnabled = true;

    public static long DemoSubscriberId = 5;

    public String AssetDestinationPath;

    public static long DefaultBackgroundSyncSleepInterval = 600000; // 10 minutes

    public static int VersionCheckDelay = 86400000; // 24 hrs check for updates

    /**
     * Pairs up by position with EntitiesToDisplay: both hold 33 names in the same order, with
     * index 3 being User here and user there, so an entity added to one list needs its label at
     * the same index in the other.
     */
    public static String[] EntitiesToSynchronize = {
            "Menu",
            "TaxType",
            "Subscriber",
            "User",
            "ProductCategory",
            "Icon",
            "Product",
            "ProductImage",
            "ProductAccountGroup",
            "ProductTimedSetting",
            "ProductCustomField",
            "ProductAssociation",
            "Account",
            "AccountGroup",
            "AccountCustomField",
            "Contact",
            "DeletedEntity",
            "Document",
            "DocumentLine",
            "Brochure",
            "BrochurePage",
            "BrochurePageHotSpot",
            "Form",
            "FormScreen", "FormQuestion", "FormQuestionRow", "FormQuestionOption", "FormQuestionOptionChoice", "FormResponse", "FormQuestionResponse",
            "ScheduledActivity", "ScheduledActivityForm", "ScheduledActivityInstance"};

    public static String[] EntitiesToDisplay = {
            "menu items",
            "tax types",
            "subscriber",
            "user",
            "product category",
            "icons",
            "product",
            "product image",
            "product account groups",
            "product timed settings",
            "product custom fields",
            "product associations",
            "account",
            "account groups",
            "account custom fields",
            "contact",
            " deleted entities",
            "document",
            "document lines",
            "brochure",
            "brochure page",
            "brochure page hotspot",
            "forms",
            "form screens", "form questions", "form question rows", "form question options", "form question option choices", "form responses", "form question responses",
            "scheduled activities", "scheduled activity forms", "scheduled activity instances"
    };

    public static String MinimumBaseDate = "19000-01-01";

    public static int MaximumSyncQueueRetryAttempts = 500;

    public static String PreferredMonthDayYearFormat = "dd MMMM yyyy";

    /**
     * The quoted 'T' is a literal separator between the date part and the time part.
     */
    public static String PreferredRecordDateFormat = "yyyy-MM-dd'T'HH:mm:ss";

    public static String PreferredUTCDateFormat = "yyyy-MM-dd HH:mm:ss a z";

    /**
     * MMMM gives the full month name, while MMM in the short format below gives its abbreviated
     * form.
     */
    public static String PreferredMonthDayFormat = "dd MMMM";

    public static String PreferredShortDateFormat = "dd MMM yyyy";

    public static String PreferredDateFormat = "yyyy-MM-dd HH:mm:ss";

    public static String PreferredDateOnlyFormat = "yyyy-MM-dd";

    public static boolean ResetCustomerModeOnNewCustomerSelection = false;

    private static AppConfiguration mInstance;

    /**
     * Resolves the canonical path of the app's internal files directory once. If getCanonicalPath
     * throws IOException, the path stays null and only a log entry records it.
     */
    protected AppConfiguration()
    {
        try
        {
            // Internal storage
            AssetDestinationPath = OnSightApp.getAppContext().getFilesDir().getCanonicalPath();
        } catch (IOException e)
        {
            Log.e("FileSystem", "Exception occurred initialising global storage path " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Built on first call and reused afterward; OnSightApp's context must be ready by then, since
     * the constructor reads its files directory.
     */
    public static AppConfiguration getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new AppConfiguration();
        }

        return mInstance;
    }
}
