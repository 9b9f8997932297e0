/*
 * Checks the manifest's launcher entry and the login form it opens. It queries the package manager
 * for MAIN/LAUNCHER activities in this package, then builds LoginActivity with that same intent
 * and inspects its fields, version label and the app context.
 */
package mivoro.onsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The app's start: the launcher activity of the manifest opens the login form.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherActivityShowsTheLoginForm() throws Exception {
        // setPackage limits the query to this app, so launchers of other packages can't change the
        // count.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("mivoro.onsight");
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, launchers.size());
        assertEquals(LoginActivity.class.getName(), launchers.get(0).activityInfo.name);

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        assertTrue(activity.findViewById(R.id.emailText) instanceof EditText);
        assertTrue(activity.findViewById(R.id.passwordText) instanceof EditText);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginButton).getVisibility());
        String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        // The version name must be three dot-separated numbers, shown on screen with a leading
        // "v".
        assertTrue(versionName.matches("\\d+\\.\\d+\\.\\d+"));
        assertEquals("v" + versionName, ((TextView) activity.findViewById(R.id.app_version_code)).getText().toString());
        // The app context must already be set once the activity has been created.
        assertNotNull(OnSightApp.getAppContext());
    }
}
