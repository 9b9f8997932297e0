/*
 * Static helpers with no shared state except the application context, which convertDpToPx reads
 * from OnSightApp, so the application must already be created. The date helpers build a new
 * SimpleDateFormat on each call, and the file and view helpers act directly on the objects they
 * are given.
 */
package mivoro.onsight;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import mivoro.onsight.services.AppConfiguration;

/**
 * Small helpers shared by the screens: files, dates, rounding and view sizes.
 */
public class Utility {

    /**
     * Copies the file at source into destinationPath and returns the bare file name it is stored
     * under. A file that is already in destinationPath is left where it is.
     */
    public static String CopyImageToLocalPath(String source, String destinationPath) {
        File sourceFile = new File(source);
        String fileName = sourceFile.getName();
        File destinationFile = new File(destinationPath, fileName);

        try {
            // Comparing canonical paths avoids copying a file onto itself, which would truncate it
            // before it is read.
            if (!sourceFile.getCanonicalPath().equals(destinationFile.getCanonicalPath())) {
                InputStream in = new FileInputStream(sourceFile);
                OutputStream out = new FileOutputStream(destinationFile);
                // Copies in 8 KB blocks until read returns -1 at the end of the file.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.close();
            }
        } catch (IOException e) {
            // On failure the error is only logged, and the file name is returned either way.
            Log.e("Utility", "Unable to copy " + source + " to " + destinationPath + ": " + e.getMessage());
        }
        return fileName;
    }

    /**
     * Sets the list's height to the sum of its rows and dividers, so that it shows whole inside a
     * scroll view.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }

        // Each row is built fresh from the adapter and measured with unbounded height, so it
        // reports its full wrap-content height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            if (item.getLayoutParams() == null) {
                item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example: three rows of 50px with 2px dividers give 50*3 + 2*2 = 154px; an empty adapter
        // gives 0.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public static float convertDpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                OnSightApp.getAppContext().getResources().getDisplayMetrics());
    }

    /**
     * Cuts the value to the given number of decimal places, towards zero.
     */
    public static double roundDown2(double value, int places) {
        // Example: 2.789 with 2 places gives 2.78, and -2.789 gives -2.78. valueOf works from the
        // double's shortest decimal text, so 2.78 stays 2.78.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.DOWN).doubleValue();
    }

    /**
     * Formats a record date (a "T" or a space between date and time) as
     * AppConfiguration.PreferredDateFormat in the device's time zone. A UTC date is converted;
     * any other is taken as local already. Text that does not parse is returned as it is.
     */
    public static String FormatDateTimeLocal(String dateTime, boolean isUtc) {
        // Parsing and formatting both use PreferredDateFormat with US digits; only the parser's
        // zone depends on isUtc.
        SimpleDateFormat parser = new SimpleDateFormat(AppConfiguration.PreferredDateFormat, Locale.US);
        if (isUtc) {
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        try {
            // Only the first "T" becomes a space, so ISO-style and space-separated text parse
            // alike. parse reads from the start and ignores any text after the pattern.
            Date date = parser.parse(dateTime.replaceFirst("T", " "));
            SimpleDateFormat formatter = new SimpleDateFormat(AppConfiguration.PreferredDateFormat, Locale.US);
            formatter.setTimeZone(TimeZone.getDefault());
            return formatter.format(date);
        } catch (ParseException e) {
            return dateTime;
        }
    }

    public static Bitmap loadBitmapFromView(View view) {
        // Each side is at least 1 because createBitmap rejects zero sizes, so a view not yet laid
        // out gives a blank 1 by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Digits only, taken in the device's time zone.
     */
    public static String getTodaysDate() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    public static String getCurrentTime() {
        return new SimpleDateFormat("HHmmss", Locale.US).format(new Date());
    }

    /**
     * View.generateViewId returns ids that do not clash with ids from resources.
     */
    public static int generateViewId() {
        return View.generateViewId();
    }
}
