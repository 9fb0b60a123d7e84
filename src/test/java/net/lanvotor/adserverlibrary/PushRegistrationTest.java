/*
 * Starts MainActivity against AdNetworkRule's "none" data, once as is and once with
 * PlayServicesPresent in place of GooglePlayServicesUtil. Without Play services, the Play services
 * install dialog must show and no push post may go out. With them, a registration id must be
 * stored in the default SharedPreferences and posted with the app id. A second start must not post
 * again. The only push posts expected are registration ones, since this data installs no scheme.
 */
package net.lanvotor.adserverlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import net.lanvotor.adserverlibrary.util.Util;

import net.lanvotor.suterazisi.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * GCM registration needs Google Play services, which Robolectric's device lacks; a shadow
 * answering SUCCESS stands for a device that has them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    /** No data folder: every answer is {"Succeed":0}, no scheme is installed, nothing else posts. */
    @Rule public AdNetworkRule rule = new AdNetworkRule("none");

    @Test
    public void withoutPlayServicesShowsTheirDialogAndPostsNoRegistration() throws Exception {
        // No shadow is configured here, so the availability check does not return SUCCESS.
        Robolectric.buildActivity(MainActivity.class).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        // The title must be the Play services library's own install title string.
        assertEquals(RuntimeEnvironment.getApplication().getString(
                com.google.android.gms.R.string.common_google_play_services_install_title),
                shadowOf(dialog).getTitle());

        // The registration thread starts before the schemes request; the banner request comes
        // two round trips after it.
        assertTrue(rule.waitForRequest("type=1"));
        // Gives a late registration post one second to arrive before its absence is checked.
        Thread.sleep(1000);
        // No scheme is installed, so any push post would be a registration's.
        assertFalse(rule.adNetwork.requests().toString().contains("/push/"));
    }

    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesPresent {
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            // SUCCESS lets the app go on to GCM registration.
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void withPlayServicesPostsTheRegistrationAndStoresTheIdOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Robolectric.buildActivity(MainActivity.class).setup();

        // The stored registration_id is the signal that registration has finished.
        assertTrue(AdNetworkRule.waitFor(() -> prefs.contains("registration_id")));
        String id = prefs.getString("registration_id", null);
        // The body carries the app id and the stored id, and ends at ca= with nothing after it,
        // since no carrier name is set in this test.
        assertTrue(rule.adNetwork.requests().contains("POST /push/android-gcm/ws/index_gcm.php"
                + " appid=YOUR_APP_ID&registrationid=" + id + "&ca="));
        // appVersion is stored alongside the id and must equal Util.getAppVersion for this app.
        assertEquals(Util.getAppVersion(app), prefs.getInt("appVersion", -1));

        // Counts the requests before the second start, so that skip(asked) below looks only at new
        // ones.
        int asked = rule.adNetwork.requests().size();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The type=1 request marks the second start's progress, as in the test above.
        assertTrue(AdNetworkRule.waitFor(() -> rule.adNetwork.requests().stream().skip(asked)
                .anyMatch(r -> r.contains("type=1"))));
        // After a second's grace there must still be exactly one push post, so the second start
        // reused the stored id.
        Thread.sleep(1000);
        assertEquals(1, rule.adNetwork.requests().stream().filter(r -> r.contains("/push/")).count());
    }
}
