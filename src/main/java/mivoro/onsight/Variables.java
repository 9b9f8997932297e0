/*
 * Holds only compile-time string constants, so every caller reads the same fixed values and
 * nothing here changes at run time. The header names are keys for outgoing requests. The
 * preference keys are read and written against one of the two preference files. The device file
 * holds what DeviceUuidFactory, Localize and the check-in state store, and it is not the file
 * logout clears.
 */
package mivoro.onsight;

/**
 * Names and values shared across the app: request header names, preference files and keys, and
 * fixed values such as the earliest record date and the demo account.
 */
public class Variables {

    // Request headers
    public static final String XSessionId = "X-Onsight-Session";
    public static final String XClientId = "X-Onsight-Client";
    public static final String XPlatformId = "X-Onsight-Platform";
    public static final String XPlatformVersion = "X-Onsight-Platform-Version";
    public static final String OnsightFirstSync = "X-Onsight-First-Sync";

    public static final String PlatformCode = "AND";

    // Preference files. USER_FILENAME is the file that logout clears (R.string.user_file_name).
    public static final String DEVICE_FILENAME = "onsight_device";
    public static final String USER_FILENAME = "onsight_user";

    // Preference keys
    public static final String DEVICE_KEY = "device_key";
    public static final String USER_EMAIL = "user_email";
    public static final String USER_PASSWORD = "user_password";
    public static final String SESSION_KEY = "session_key";
    public static final String USER_ID = "user_id";
    public static final String SUBSCRIBER_ID = "subscriber_id";
    public static final String KEEP_SIGNED_IN = "keep_signed_in";
    public static final String DEMO_MODE = "demo_mode";
    public static final String DB_UPDATE_SUCCESS = "db_update_success";
    /**
     * Both keys live in the device file. While a visit is open they hold its unique id and the
     * customer's name, and an empty unique id means no one is checked in.
     */
    public static final String CHECK_IN_UNIQUE_KEY = "check_in_unique_key";
    public static final String CHECK_IN_CUSTOMER_KEY = "check_in_customer";

    // Records modified after this date are downloaded when a table is still empty
    public static final String defaultDate = "1900-01-01T00:00:00";

    // Demo account
    public static final String demoEmail = "demo@onsight.test";
    public static final String demoPass = "demo123";

    // Web pages and support mail
    public static final String createCatalogueUrl = "https://web.app.example/index.html#catalogue";
    public static final String createProductUrl = "https://web.app.example/index.html#products";
    public static final String onsightEmail = "support@app.example";
    public static final String onsightEmailSubject = "Brochures";
}
