package net.lanvotor.adserverlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import net.lanvotor.suterazisi.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 7: GCM registration needs Google Play services, which Robolectric's device lacks. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    /** No data folder: every answer is {"Succeed":0}, no scheme is installed, nothing else posts. */
    @Rule public AdNetworkRule rule = new AdNetworkRule("none");

    @Test
    public void withoutPlayServicesShowsTheirDialogAndPostsNoRegistration() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(
                com.google.android.gms.R.string.common_google_play_services_install_title),
                shadowOf(dialog).getTitle());

        // The registration thread starts before the schemes request; the banner request comes
        // two round trips after it.
        assertTrue(rule.waitForRequest("type=1"));
        Thread.sleep(1000);
        // No scheme is installed, so any push post would be a registration's.
        assertFalse(rule.adNetwork.requests().toString().contains("/push/"));
    }
}
