/*
 * Drives the ad library's full-screen ad against the ad network that AdNetworkRule serves from its
 * "fullscreen" data, and then checks FullScreenActivity on its own. Each opening builds a fresh
 * AdServerLibrary with an app id and calls init on the test's activity. adOfThisOpening then waits
 * for that opening's ad request and returns the intent of any activity started. Two pieces of
 * state link the openings: the openings counter and the application's full-screen-running flag.
 * The flag is cleared after each opening so that the next one can start an ad. The hour rules read
 * the opening time that AdServerModel.setOpeningTime stores.
 */
package net.lanvotor.adserverlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.lanvotor.adserverlibrary.activity.BaseActivity;
import net.lanvotor.adserverlibrary.activity.FullScreenActivity;
import net.lanvotor.adserverlibrary.app.BaseApplication;
import net.lanvotor.adserverlibrary.model.AdServerModel;
import net.lanvotor.suterazisi.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The full-screen ad: app detail, then the ad, started as its session rule says (the app ids
 * times, hours and mixed hold the stand-in's data for rules 1, 2 and 3); and the ad's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FullScreenAdTest {

    /**
     * The rule's adNetwork records each request as a string, and the tests count and filter those
     * strings.
     */
    @Rule public AdNetworkRule rule = new AdNetworkRule("fullscreen");

    private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
    /**
     * Each test sets this before its first opening, because init receives it as the context.
     */
    private Activity activity;
    /**
     * JUnit builds a new instance for each test, so the count starts at zero. It must match the
     * number of ad requests seen so far.
     */
    private int openings;

    @Test
    public void appDetailLeadsToFullScreenAdAndRule0ShowsItAlways() throws Exception {
        // Setting up MainActivity makes the first opening by itself, so this test reads the ad
        // without calling open.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent ad = adOfThisOpening();
        assertEquals(FullScreenActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals("0", ad.getStringExtra("Type"));
        assertEquals("<b>ad</b>", ad.getStringExtra("Data"));

        // The second opening uses the app id that rule 0 applies to, so the ad is started again.
        assertNotNull(open("YOUR_APP_ID"));
    }

    @Test
    public void rule1ShowsTheAdEveryThirdOpening() throws Exception {
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Openings 1 and 4 start the ad and openings 2 and 3 do not. Counting from one, these are
        // the openings where (n - 1) % 3 == 0.
        assertNotNull(open("times"));
        assertNull(open("times"));
        assertNull(open("times"));
        assertNotNull(open("times"));
    }

    @Test
    public void rule2ShowsTheAdWhenTwoHoursHavePassedSinceItLastShowed() throws Exception {
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        assertNotNull(open("hours")); // never shown before
        assertNull(open("hours"));
        // Storing an opening time two hours back makes the next opening look far enough from the
        // last one for rule 2.
        AdServerModel.setOpeningTime(hoursAgo(2), activity);
        assertNotNull(open("hours"));
    }

    @Test
    public void rule3ShowsTheAdEveryThirdOpeningOrAfterTwoHours() throws Exception {
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // An opening time of now keeps the hours part of rule 3 unmet, so only the opening count
        // can start the first ad.
        AdServerModel.setOpeningTime(hoursAgo(0), activity);
        assertNotNull(open("mixed")); // the first of three openings
        assertNull(open("mixed"));
        AdServerModel.setOpeningTime(hoursAgo(2), activity);
        assertNotNull(open("mixed")); // the third opening is not due, but two hours have passed
    }

    @Test
    public void aFailedAppDetailLetsTheNextOpeningAskAgain() throws Exception {
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        AdServerLibrary library = new AdServerLibrary();
        library.setAppId("unknown"); // the stand-in has no app detail for it
        library.init(activity, true);
        // The app detail request for the unknown id must still go out.
        assertTrue(rule.waitForRequest("/getappdetail.php?app_id=unknown"));
        // After the failed detail, the running flag must drop back to false; otherwise no later
        // opening could start an ad.
        assertTrue(AdNetworkRule.waitFor(() -> !app.isFullScreenRunning()));
    }

    @Test
    public void htmlAdShowsOnceItsPageHasLoaded() {
        // Built straight from an intent with no network involved. Type "0" carries HTML in Data.
        FullScreenActivity screen = Robolectric.buildActivity(FullScreenActivity.class,
                adIntent().putExtra("Type", "0").putExtra("Data", "<b>ad</b>")).setup().get();
        WebView page = screen.findViewById(R.id.wv_full_screen);
        // The HTML reaches the WebView through loadDataWithBaseURL, which the shadow records.
        assertEquals("<b>ad</b>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_close_button).getVisibility());
        // The close button shows at once, while the ad area stays invisible until its page
        // finishes loading.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.full_screen_ad).getVisibility());

        // Robolectric's WebView loads nothing, so the client's onPageFinished is called by hand.
        shadowOf(page).getWebViewClient().onPageFinished(page, "");

        assertEquals(View.VISIBLE, screen.findViewById(R.id.full_screen_ad).getVisibility());
    }

    @Test
    public void videoAdClosesToImageAndPlayPopupThenBackLeaves() throws Exception {
        // Set beforehand so that the test can see the back press clear it.
        app.setFullScreenRunning(true);
        // Type "1" carries a video URL, a link, and a still image URL in Content.
        FullScreenActivity screen = Robolectric.buildActivity(FullScreenActivity.class, adIntent()
                .putExtra("Type", "1").putExtra("Video", "http://ads.adnetwork.example/ad.mp4")
                .putExtra("Link", "http://example.com/")
                .putExtra("Content", "http://ads.adnetwork.example/still.png")).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_videoview).getVisibility());
        ImageView image = screen.findViewById(R.id.iv_content);
        // The still image is fetched and set asynchronously, so the test waits for a drawable.
        assertTrue(AdNetworkRule.waitFor(() -> image.getDrawable() != null));
        Bitmap still = ((BitmapDrawable) image.getDrawable()).getBitmap(); // the stand-in's 40x30 still.png
        // A 40 by 30 bitmap shows that the image was decoded from the served PNG.
        assertEquals(40, still.getWidth());
        assertEquals(30, still.getHeight());

        // Closing during the video hides the video area, shows the still image, and shows a play
        // popup.
        screen.findViewById(R.id.iv_close_button).performClick();

        assertEquals(View.GONE, screen.findViewById(R.id.rl_videoview).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_content).getVisibility());
        PopupWindow play = shadowOf(app).getLatestPopupWindow();
        assertTrue(play.isShowing());

        // Back must finish the screen, dismiss the popup, and clear the running flag.
        screen.onBackPressed();

        assertTrue(screen.isFinishing());
        assertFalse(play.isShowing());
        assertFalse(app.isFullScreenRunning());
    }

    /** Opens the app again, as BaseActivity does when it comes back from background. */
    private Intent open(String appId) throws Exception {
        // A new library for each opening, as on a fresh start of the app.
        AdServerLibrary library = new AdServerLibrary();
        library.setAppId(appId);
        library.init(activity, true);
        return adOfThisOpening();
    }

    /** Waits for this opening's ad request and returns the ad it started, or null; then closes it. */
    private Intent adOfThisOpening() throws Exception {
        // Incremented before the wait and copied to a local, because the lambda can only capture
        // an effectively final value.
        int asked = ++openings;
        // Requests containing "&type=2&" are the ad requests. The wait ends when exactly this
        // opening's count of them has been seen.
        assertTrue(AdNetworkRule.waitFor(() -> rule.adNetwork.requests().stream()
                .filter(r -> r.contains("&type=2&")).count() == asked));
        // A one-element array lets the lambda store the intent it takes.
        Intent[] started = {null};
        // The wait stops on a started activity or on the running flag going false with none
        // started; in the second case null is returned. getNextStartedActivity removes the intent
        // it returns, so each opening sees only its own.
        assertTrue(AdNetworkRule.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                || !app.isFullScreenRunning()));
        app.setFullScreenRunning(false); // the ad is closed, as FullScreenActivity's back does
        return started[0];
    }

    private Intent adIntent() {
        // An explicit intent to FullScreenActivity with the application as context.
        return new Intent(app, FullScreenActivity.class);
    }

    /**
     * Gives a time some hours back in the pattern yy/MM/dd HH:mm:ss, the pattern these tests pass
     * to setOpeningTime. For example, hoursAgo(2) is now minus 7,200,000 ms. The long literal
     * keeps the product from overflowing int.
     */
    private static String hoursAgo(int hours) {
        return new SimpleDateFormat("yy/MM/dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - hours * 3600_000L));
    }
}
