/*
 * Before each test, scheme 2's package is installed on the shadow package manager and the network
 * operator name is set, so the banner request carries s_id[]=2 and ca=Carrier; then MainActivity
 * is created against the stub's "banner" data. A WebView shadow records the last WebView given
 * HTML, because the banner's WebView cannot be reached through the view tree before its popup
 * shows. The first test calls onPageFinished by hand and only then expects the popup; the second
 * advances the main looper's clock to drive the refresh timer.
 */
package net.lanvotor.adserverlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.PopupWindow;

import java.time.Duration;

import net.lanvotor.adserverlibrary.util.Util;
import net.lanvotor.suterazisi.activity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The app's banner: schemes, then a banner for the installed ones, shown in a popup and refreshed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi", shadows = BannerAdTest.RecordingWebView.class)
public class BannerAdTest {

    @Rule public AdNetworkRule rule = new AdNetworkRule("banner");

    /** Keeps the last WebView given HTML: the banner's is in no window until its popup shows. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static so the test can read it; reset in startApp so that a view from an earlier test
         * cannot satisfy the wait.
         */
        static WebView last;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
                String encoding, String historyUrl) {
            // Calling super keeps ShadowWebView's own record, which getLastLoadDataWithBaseURL
            // reads later.
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            // realView is the WebView this shadow belongs to.
            last = (WebView) realView;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void startApp() {
        RecordingWebView.last = null;
        PackageInfo two = new PackageInfo();
        two.packageName = "com.example.two"; // scheme 2 of getschemes.json; scheme 1 is not installed
        shadowOf(app.getPackageManager()).installPackage(two);
        // This name is what appears as ca=Carrier in the expected request.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Carrier");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void bannerForInstalledSchemesShowsInPopupAtBottom() throws Exception {
        assertTrue(AdNetworkRule.waitFor(() -> RecordingWebView.last != null));
        // List.contains compares whole entries with equals, so method, path and the order of
        // parameters must all match exactly.
        assertTrue(rule.adNetwork.requests().contains(
                "POST /ad.php?app_id=YOUR_APP_ID&phone=2&type=1&ca=Carrier&s_id[]=2"));
        WebView banner = RecordingWebView.last;
        assertEquals("<a href='http://example.com/'>banner</a>",
                shadowOf(banner).getLastLoadDataWithBaseURL().data);
        // No popup before the page has finished loading.
        assertNull(shadowOf(app).getLatestPopupWindow());

        // Robolectric loads no page, so the client's callback is fired by hand; this is what
        // brings up the popup.
        shadowOf(banner).getWebViewClient().onPageFinished(banner, "");

        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        WindowManager.LayoutParams window =
                (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
        assertEquals(Gravity.BOTTOM, window.gravity);
        ViewGroup.MarginLayoutParams content = (ViewGroup.MarginLayoutParams)
                activity.findViewById(android.R.id.content).getLayoutParams();
        // The content view gets a 50 dp bottom margin, converted with the same helper the library
        // uses, so the bottom popup does not cover it.
        assertEquals(Util.dpToPx(50, activity), content.bottomMargin);
    }

    @Test
    public void bannerIsAskedForAgainEveryRefreshSeconds() throws Exception {
        // The refresh timer (refresh "1") starts with the app detail, before the full-screen ad request.
        assertTrue(rule.waitForRequest("type=2"));
        // Exactly one banner request before the clock moves on.
        assertTrue(AdNetworkRule.waitFor(() -> bannerRequests() == 1));

        // Each pass expects one more banner request: 2, then 3.
        for (int expected = 2; expected <= 3; expected++) {
            // Moves the main looper's clock on by one second, running the refresh that was posted
            // for that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Copied into a local because the lambda needs an effectively final value.
            int count = expected;
            assertTrue(AdNetworkRule.waitFor(() -> bannerRequests() == count));
        }
    }

    private long bannerRequests() {
        // The ampersands on both sides match only a type parameter equal to 1 in mid-query, so
        // full-screen requests with type=2 are not counted.
        return rule.adNetwork.requests().stream().filter(r -> r.contains("&type=1&")).count();
    }
}
