/*
 * getLocale and setLocale share one key in the device preferences. setLocale stores the choice,
 * then applies it both as the JVM default locale and to the given context's resources.
 */
package mivoro.onsight.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import mivoro.onsight.Variables;

/**
 * The language the user chose in the settings. An empty language means the device's own.
 */
public class Localize {

    private static final String LANGUAGE_KEY = "language";

    public static String getLocale(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Variables.DEVICE_FILENAME, Context.MODE_PRIVATE);
        return preferences.getString(LANGUAGE_KEY, "");
    }

    /**
     * Stores the language and applies it to the context's resources. Call before setContentView.
     */
    public static void setLocale(String language, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Variables.DEVICE_FILENAME, Context.MODE_PRIVATE);
        preferences.edit().putString(LANGUAGE_KEY, language).apply();

        // Resources.getSystem gives the device's own configuration, not the app's, so an empty
        // choice restores the system language even after another one was applied.
        Locale locale = language.equals("") ? Resources.getSystem().getConfiguration().locale : new Locale(language);
        // Locale.setDefault is process-wide, so formatting elsewhere follows the choice too.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
