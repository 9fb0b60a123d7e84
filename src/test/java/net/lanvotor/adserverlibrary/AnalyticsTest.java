package net.lanvotor.adserverlibrary;

import static org.junit.Assert.assertTrue;

import com.google.android.gms.analytics.GoogleAnalytics;

import net.lanvotor.adserverlibrary.util.AnalyticsUtil;
import net.lanvotor.suterazisi.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** A screen view reaches the analytics library as a hit of the library's tracker id. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * The rule also clears the library's statics, so the activity starts as in a fresh process.
     */
    @Rule public AdNetworkRule rule = new AdNetworkRule("none");

    @Test
    public void screenViewIsSentWithTheScreenNameAndTheTrackerId() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Dry run keeps hits in the process; it is set after setup and before the screen view is
        // sent.
        GoogleAnalytics.getInstance(activity).setDryRun(true);

        // The hit is handled later, hence waitFor below.
        AnalyticsUtil.sendScreenView(activity, "Level");

        // In dry run the analytics library logs each hit it would have sent.
        assertTrue(AdNetworkRule.waitFor(() -> ShadowLog.getLogsForTag("GAv4").stream().anyMatch(
                log -> log.msg.startsWith("Dry run enabled. Would have sent hit:")
                        && log.msg.contains(" t=screenview,") && log.msg.contains(" cd=Level,")
                        && log.msg.contains(" tid=YOUR_TRACKER_ID,"))));
    }
}
