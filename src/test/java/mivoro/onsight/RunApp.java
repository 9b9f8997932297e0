/*
 * Drives the app end to end inside Robolectric. run starts the local API, grants location and
 * storage permissions, resolves the launcher from the manifest and brings it up. show then prints
 * every visible text of the window and of the latest showing dialog, and renders the decor view
 * into a fixed-size PNG; it draws real pixels only because of the native graphics mode on the
 * class. With both credentials and a LoginActivity launcher, run clicks login and then alternates
 * waitFor and show along the chain of explicitly started activities. The api field is shared with
 * stopApi, which shuts the server down after each run.
 */
package mivoro.onsight;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import mivoro.onsight.stub.OnSightApiStandIn;

/**
 * Starts the app as a user would: the web API stand-in on this machine, then the launcher activity
 * named in the manifest. Prints the texts of each screen shown and writes a picture of it under
 * target/. With -Demail=... -Dpassword=... it also logs in with them and follows the screens
 * that open. Run with: mvn -B test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RunApp {

    /**
     * Null until start() returns, so stopApi skips the shutdown when starting failed.
     */
    private OnSightApiStandIn api;

    @After
    public void stopApi() {
        if (api != null) {
            api.stop();
        }
    }

    @Test
    public void run() throws Exception {
        api = OnSightApiStandIn.start();
        api.pointAppAt();
        System.out.println("Web API stand-in at " + api.baseUrl());

        // The user allows the permissions the app asks for at its start.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Class<?> launcher = Class.forName(launcherActivity());
        // setup() drives create, start, post-create, resume and visible; settle then runs what the
        // activity posted meanwhile.
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) launcher).setup().get();
        settle();
        show(activity, "1-start");

        String email = System.getProperty("email");
        String password = System.getProperty("password");
        // Otherwise the run ends after the first picture.
        if (email != null && password != null && activity instanceof LoginActivity) {
            ((EditText) activity.findViewById(R.id.emailText)).setText(email);
            ((EditText) activity.findViewById(R.id.passwordText)).setText(password);
            activity.findViewById(R.id.loginButton).performClick();
            waitFor(activity, 20);
            show(activity, "2-after-login");
            Activity current = activity;
            // Screens 3 to 5: at most three further activities are followed, with pictures named
            // "3-" plus the class name, and so on.
            for (int screen = 3; screen < 6; screen++) {
                // getNextStartedActivity removes each intent it returns. Implicit intents (no
                // component) are skipped, as no activity class can be built from them.
                Intent next = Shadows.shadowOf(current).getNextStartedActivity();
                while (next != null && next.getComponent() == null) {
                    next = Shadows.shadowOf(current).getNextStartedActivity();
                }
                if (next == null) {
                    break;
                }
                // The started intent goes to the controller so the new activity sees its extras;
                // the earlier activity is not destroyed.
                current = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
                waitFor(current, 60);
                show(current, screen + "-" + current.getClass().getSimpleName());
            }
        }
    }

    /**
     * Reads the manifest relative to the working directory (the project root under Maven) and
     * takes the first activity, in document order, that has a LAUNCHER category. The parser is not
     * namespace aware by default, so "android:name" matches the literal attribute name. A name
     * starting with a dot gets the package prefixed, e.g. ".LoginActivity" in package
     * "mivoro.onsight" becomes "mivoro.onsight.LoginActivity"; other names are returned unchanged.
     */
    private static String launcherActivity() throws Exception {
        org.w3c.dom.Document manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml"));
        NodeList activities = manifest.getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            NodeList categories = activity.getElementsByTagName("category");
            for (int j = 0; j < categories.getLength(); j++) {
                if ("android.intent.category.LAUNCHER".equals(((Element) categories.item(j)).getAttribute("android:name"))) {
                    String name = activity.getAttribute("android:name");
                    return name.startsWith(".") ? manifest.getDocumentElement().getAttribute("package") + name : name;
                }
            }
        }
        throw new IllegalStateException("no launcher activity in the manifest");
    }

    /**
     * Lets the main looper and the app's background threads run until the screen starts another
     * screen or shows a dialog other than a progress dialog, for up to the given seconds.
     */
    private static void waitFor(Activity activity, int seconds) throws InterruptedException {
        // Wall-clock deadline, since the app's background threads run in real time, not on the
        // looper.
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
        while (System.currentTimeMillis() < end) {
            settle();
            // peek leaves the intent queued, so run's getNextStartedActivity still finds it
            // afterwards.
            Intent next = Shadows.shadowOf(activity).peekNextStartedActivity();
            // getLatestDialog spans all activities, so a dialog still showing from an earlier
            // screen ends the wait at once.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if ((next != null && next.getComponent() != null)
                    || (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog))) {
                break;
            }
            Thread.sleep(200);
        }
        settle();
    }

    private static void settle() {
        // Runs only the tasks already queued on the main looper. Background work shows up once it
        // posts back and a later settle runs.
        ShadowLooper.idleMainLooper();
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        printTexts(root, "  ");

        // Exact specs force this pixel size whatever the emulated display is.
        int width = 1080, height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Overwritten on every run; target/ must already exist, as FileOutputStream creates no
        // folders.
        File picture = new File("target/runapp-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + picture.getAbsolutePath());

        // A dialog has its own window outside the decor view, so its texts are printed separately
        // and it is not in the picture.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            printTexts(dialog.getWindow().getDecorView(), "    ");
        }
    }

    private static void printTexts(View view, String indent) {
        // INVISIBLE and GONE views are skipped with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().toString();
            // Empty text falls back to the hint in brackets; an empty non-null hint prints as
            // "[]".
            if (text.isEmpty() && textView.getHint() != null) {
                text = "[" + textView.getHint() + "]";
            }
            if (!text.isEmpty()) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
