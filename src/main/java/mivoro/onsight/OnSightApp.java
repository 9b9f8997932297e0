/*
 * The application context is stored before AppSession.onStartup runs, so startup code and later
 * static callers can already use it.
 */
package mivoro.onsight;

import android.app.Application;
import android.content.Context;

import mivoro.onsight.services.AppSession;

/**
 * The application: keeps the application context for classes that have none, and restores a kept
 * session at start.
 */
public class OnSightApp extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        AppSession.getInstance().onStartup();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return context;
    }
}
