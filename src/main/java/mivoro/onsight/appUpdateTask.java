/*
 * Runs as an AsyncTask. onPreExecute raises the shared downloadInProgress flag, and doInBackground
 * copies the first URL's body into a fixed apk file under the cache folder. onPostExecute clears
 * the flag and, when a file came back, opens it with the package installer through a FileProvider
 * URI. setContext has to come before execute: both the download folder and the installer start
 * come from that context, and without it the download only logs a failure.
 */
package mivoro.onsight;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mivoro.onsight.services.AppConfiguration;

/**
 * Downloads a newer version of the app and hands the apk to the package installer. Only one
 * download runs at a time.
 */
public class appUpdateTask extends AsyncTask<String, Void, File> {

    /**
     * Static, so every instance and caller shares one flag; this class sets and clears it only in
     * onPreExecute and onPostExecute.
     */
    public static boolean downloadInProgress = false;

    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        downloadInProgress = true;
    }

    @Override
    protected File doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(AppConfiguration.DefaultConnectionTimeout);
            connection.setReadTimeout(AppConfiguration.DefaultSocketTimeout);
            // Any status but 200, such as 404, ends the task with no file, and onPostExecute then
            // only clears the flag.
            if (connection.getResponseCode() != 200) {
                Log.e("AppUpdate", "Download of " + urls[0] + " answered " + connection.getResponseCode());
                return null;
            }

            File folder = new File(context.getCacheDir(), "updates");
            folder.mkdirs();
            // The name is fixed, so each download overwrites the previous one.
            File apk = new File(folder, "onsight.apk");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(apk);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            connection.disconnect();
            return apk;
        } catch (Exception e) {
            Log.e("AppUpdate", "Download of " + urls[0] + " failed: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(File apk) {
        downloadInProgress = false;
        if (apk == null) {
            return;
        }

        // getUriForFile throws unless a provider with this authority is declared and covers the
        // updates folder.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".updates", apk);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets a non-activity context start the installer, and the read grant lets the
        // installer open the content URI.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(install);
    }
}
