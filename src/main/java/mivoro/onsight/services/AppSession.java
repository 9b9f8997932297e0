/*
 * Keeps one process-wide session holding the login's credentials, ids, selected customer account
 * and app version. The signed-in User and Subscriber are loaded lazily from OnSightDbRepository by
 * userId and subscriberId and cached in private fields, so those ids must be set before the
 * getters are used, for example by onStartup restoring them from shared preferences. Static
 * helpers format prices in the subscriber's currency and fetch bitmaps through an LruCache backed
 * by image files under AppConfiguration's storage path. logOut drops the shared instance, so the
 * next getInstance starts empty.
 */
package mivoro.onsight.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.text.NumberFormat;
import java.util.Currency;

import mivoro.onsight.OnSightApp;
import mivoro.onsight.Variables;
import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.ImageRetrieve;
import mivoro.onsight.models.Subscriber;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.models.User;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSession
{

    public String platformId;

    public int platformVersion;

    public String platformVersionLabel;

    public String deviceKey;

    public String sessionKey;

    public String emailAddress;

    public String desc;

    public String password;

    public long userId;

    public SubscriberAccount currentAccount;

    /**
     * An empty string means no customer is selected; hasCurrentCustomer tests this field, not
     * currentAccount.
     */
    public String accountUniqueId = "";

    public String accountToFormId = "";

    public String lastLoginMessage = "";

    public long subscriberId;

    public boolean firstTimeSync = false;

    public boolean databaseUpdateInProgress;

    public DateTime subscriptionFailedCountTime;

    private static AppSession instance;

    protected AppSession()
    {
    }

    private User mCurrentUser;

    private Subscriber mCurrentSubscriber;

    /**
     * Double.parseDouble throws NumberFormatException for text that is not a number, so callers
     * must pass a numeric string. The hide-prices check below goes through
     * getRefreshedCurrentSubscriber, which queries the database on every call and replaces the
     * cached subscriber, and when it hides prices the result is an empty string whatever was
     * formatted.
     */
    public static String formatPrice(String price)
    {
        double priceValue = Double.parseDouble(price);

        if(getInstance().getCurrentSubscriber() != null)
        {
            String currencyCode = getInstance().getCurrentSubscriber().currencyCode;

            //Check if the currencyCode is valid
            if(currencyCode.length() == 3)
            {
                // The length test only screens the size; Currency.getInstance still throws
                // IllegalArgumentException for a three-letter code it does not know. Codes of any
                // other length leave the raw input string unformatted.
                Currency currency = Currency.getInstance(currencyCode);
                // The device's default locale decides separators and symbol placement, while
                // setCurrency supplies the symbol and fraction digits.
                NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
                numberFormat.setCurrency(currency);
                price = numberFormat.format(priceValue);
            }
        }

        if(getInstance().getRefreshedCurrentSubscriber().HidePrices())
            price = "";

        return price;
    }

    /**
     * Stores only when the key is absent, so an existing bitmap is never replaced; a null cache is
     * ignored.
     */
    public static void addBitmapToMemoryCache(LruCache<String, Bitmap> memCache, String key, Bitmap bitmap)
    {
        if (AppSession.getBitmapFromMemCache(memCache, key) == null)
        {
            if (memCache != null)
            {
                memCache.put(key, bitmap);
            }
        }
    }

    /**
     * Any exception from get, such as a null key, is turned into a null result, just like a cache
     * miss.
     */
    public static Bitmap getBitmapFromMemCache(LruCache<String, Bitmap> memCache, String key)
    {
        if (memCache != null)
        {
            try
            {
                return memCache.get(key);
            } catch (Exception e)
            {
                return null;
            }
        }

        return null;
    }

    /**
     * Looks in the memory cache by imageName, then decodes the file at the storage path joined
     * with the name to a sampled size and caches it. A null or empty name, a missing file or a
     * failed decode all give null. The cache key is the name alone, so a bitmap decoded for one
     * width and height is returned for later requests at other sizes.
     */
    public static Bitmap getImage(String imageName, LruCache<String, Bitmap> memCache, int width, int height)
    {
        Bitmap previewImage = null;

        if (imageName != null && !imageName.equals(""))
        {
            String storagePath = AppConfiguration.getInstance().AssetDestinationPath;
            String imagePath = storagePath + "/" + imageName;
            File tempImageFile = new File(imagePath);

            ImageRetrieve fileLoad = new ImageRetrieve();

            previewImage = AppSession.getBitmapFromMemCache(memCache, imageName);

            if (previewImage == null)
            {
                try
                {
                    if (tempImageFile.exists())
                    {
                        previewImage = fileLoad.decodeSampledBitmapFromfile(imagePath, width, height, 0);
                        if (previewImage != null)
                        {
                            AppSession.addBitmapToMemoryCache(memCache, imageName, previewImage);
                        }
                    }
                }
                catch(Exception ex)
                {
                    Log.e("Exception", ex.getLocalizedMessage());
                }
            }
        }

        return previewImage;
    }

    /**
     * Loads the user once by userId and caches it until logOut. When that user is a customer
     * login, it also selects the customer's account as the current customer.
     */
    public User getCurrentUser()
    {
        if (this.mCurrentUser == null)
        {
            Log.d("Init", String.format("Current user is null. fetching from database with id %s", this.userId));
            this.mCurrentUser = OnSightDbRepository.getInstance().getUserByObjectId(this.userId);

            if ((this.mCurrentUser != null) && (this.mCurrentUser.IsCustomerLogin()))
            {
                this.setCurrentCustomer(OnSightDbRepository.getInstance().getSubscriberAccountByObjectId(this.mCurrentUser.customerId));
            }
        }
        return this.mCurrentUser;
    }

    public Subscriber getCurrentSubscriber()
    {
        if (this.mCurrentSubscriber == null)
        {
            Log.d("Init", String.format("Current subscriber is null. fetching from database with id %s", this.subscriberId));
            this.mCurrentSubscriber = OnSightDbRepository.getInstance().getSubscriberByObjectId(this.subscriberId);
        }
        return this.mCurrentSubscriber;
    }

    /**
     * Unlike getCurrentSubscriber, this always queries, and it overwrites the cached subscriber
     * with the fresh result, which may be null.
     */
    public Subscriber getRefreshedCurrentSubscriber()
    {
        Log.d("Init", String.format("Fetching current subscriber from database with id %s", this.subscriberId));

        this.mCurrentSubscriber = OnSightDbRepository.getInstance().getSubscriberByObjectId(this.subscriberId);

        return this.mCurrentSubscriber;
    }

    /**
     * True when no subscriber row exists yet for subscriberId, meaning the local database has not
     * received it.
     */
    public boolean firstSync(){

        if(getRefreshedCurrentSubscriber() != null)
            return false;

        return true;
    }

    public SubscriberAccount getCurrentAccount()
    {
        Log.d("Init", "Getting current accountaccount");
        if (this.currentAccount == null)
        {
            Log.d("Init", String.format("Current account is null. fetching from database with unique id %s", this.accountUniqueId));

            this.currentAccount = OnSightDbRepository.getInstance().getCustomerByUniqueId(this.accountUniqueId);
        }

        return this.currentAccount;
    }

    /**
     * Both ids default to 0 when onStartup finds no stored values, so a session restored without
     * them is invalid.
     */
    public boolean isValid()
    {
        return ((this.userId != 0) && (this.subscriberId != 0));
    }

    /**
     * On first creation, reads versionCode and versionName, so a versionName X becomes the label
     * vX. If the package lookup fails, the version stays 0 and the label stays null.
     */
    public static AppSession getInstance()
    {
        if (instance == null)
        {
            // Version value
            instance = new AppSession();
            try
            {
                PackageManager packageManager = OnSightApp.getAppContext().getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(OnSightApp.getAppContext().getPackageName(), 0);

                instance.platformVersion = packageInfo.versionCode;
                instance.platformVersionLabel = String.format("v%s", packageInfo.versionName);

            } catch (PackageManager.NameNotFoundException e)
            {
                Log.e("EntityBackgroundSynchronization","Cannot retrieve current version");
            }
        }

        return instance;
    }

    /**
     * The logout event carries this session's ids. Clearing instance makes the next getInstance
     * build a fresh session, but callers still holding this object keep its ids and credentials;
     * only the cached user and subscriber are dropped.
     */
    public void logOut()
    {
        //log the event
        XAppTrackLogger.getInstance().logEvent("user.logout","",this.subscriberId, this.userId);

        instance = null;
        // Reset variables
        this.mCurrentUser = null;
        this.mCurrentSubscriber = null;
    }

    /**
     * Serializes only these seven fields. JSONObject.put drops a key whose value is null, so unset
     * strings are left out rather than written as null, and a JSONException yields an empty
     * string.
     */
    public String toJSON()
    {
        JSONObject session = new JSONObject();
        try
        {
            session.put("desc", this.desc);
            session.put("emailAddress", this.emailAddress);
            session.put("password", this.password);
            session.put("sessionKey", this.sessionKey);
            session.put("deviceKey", this.deviceKey);
            session.put("userId", this.userId);
            session.put("subscriberId", this.subscriberId);

            return session.toString();
        } catch (JSONException e)
        {
            e.printStackTrace();
            return "";
        }
    }

    public void logIn()
    {
        //log the event
        XAppTrackLogger.getInstance().logEvent("user.login","");
    }

    /**
     * Keeps uniqueId and object in step so getCurrentAccount can reload the account by id if
     * currentAccount is cleared.
     */
    public void setCurrentCustomer(SubscriberAccount currentCustomer)
    {
        this.accountUniqueId = currentCustomer.uniqueId;
        this.currentAccount = currentCustomer;
    }

    public void clearCurrentCustomer()
    {
        this.accountUniqueId = "";
        this.currentAccount = null;
    }

    public boolean hasCurrentCustomer()
    {
        return (this.accountUniqueId != null) && (this.accountUniqueId.isEmpty() == false);
    }

    /**
     * Compares by uniqueId, so two different objects for the same account still match.
     */
    public boolean isCurrentCustomer(SubscriberAccount account)
    {
        return (hasCurrentCustomer()) && (this.accountUniqueId.equals(account.uniqueId));
    }

    public boolean hasSelectedAccountForm()
    {
        return (this.accountToFormId != null) && (this.accountToFormId.isEmpty() == false);
    }

    /**
     * Restores credentials and ids only when KEEP_SIGNED_IN is true; otherwise the session is left
     * untouched. Missing preference values fall back to an empty string or 0.
     */
    public void onStartup()
    {
        SharedPreferences deviceSharedPreferences = OnSightApp.getAppContext().getSharedPreferences(Variables.DEVICE_FILENAME, Context.MODE_PRIVATE);
        String deviceKey = deviceSharedPreferences.getString(Variables.DEVICE_KEY, "");

        SharedPreferences userSharedPreferences = OnSightApp.getAppContext().getSharedPreferences(Variables.USER_FILENAME, Context.MODE_PRIVATE);

        if (userSharedPreferences.getBoolean(Variables.KEEP_SIGNED_IN, false) == true)
        {
            AppSession session = getInstance();
            session.deviceKey = deviceKey;
            session.emailAddress = userSharedPreferences.getString(Variables.USER_EMAIL, "");
            session.password = userSharedPreferences.getString(Variables.USER_PASSWORD, "");
            session.sessionKey = userSharedPreferences.getString(Variables.SESSION_KEY, "");
            session.userId = userSharedPreferences.getLong(Variables.USER_ID, 0);
            session.subscriberId = userSharedPreferences.getLong(Variables.SUBSCRIBER_ID, 0);

        }
    }
}
