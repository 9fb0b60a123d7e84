/*
 * Each test creates MainActivity through Robolectric and waits until the library built during that
 * creation has queued its banner refresh task. It then drives the activity through pause, resume
 * or recreate and checks the application's background flag, the task's killMe flag and whether the
 * task is still queued. Starting an activity of this app or FullScreenActivity before pausing
 * counts as staying, while starting another package's activity counts as leaving.
 */
package net.lanvotor.adserverlibrary;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import net.lanvotor.adserverlibrary.activity.BaseActivity;
import net.lanvotor.adserverlibrary.activity.FullScreenActivity;
import net.lanvotor.adserverlibrary.app.BaseApplication;
import net.lanvotor.suterazisi.activity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Leaving the app stops the banner refresh; coming back starts a fresh library. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /** App detail with a 30 s banner refresh; no full-screen ad. */
    @Rule public AdNetworkRule rule = new AdNetworkRule("background");

    /**
     * The application object Robolectric created; the cast fails unless the manifest's application
     * class is a BaseApplication.
     */
    private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private AdServerLibrary library;

    @Before
    public void startApp() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The static library held by the BaseActivity family after MainActivity was created; later
        // checks compare against it by identity.
        library = BaseActivity.getAdServerLibrary();
        // waitFor idles the main looper between checks, so work posted during startup gets to run
        // before the wait gives up.
        assertTrue(AdNetworkRule.waitFor(() -> refreshQueued(library)));
    }

    @Test
    public void leavingStopsTheRefreshAndComingBackStartsAFreshLibrary() throws Exception {
        // A pause with no other activity being started is treated as leaving the app.
        main.pause();
        assertTrue(app.isApplicationInBackground());
        assertTrue(library.refreshBannerTask.killMe);
        assertFalse(refreshQueued(library));

        // No full-screen ad came, so the library clears the flag and the next opening may ask again.
        assertTrue(AdNetworkRule.waitFor(() -> !app.isFullScreenRunning()));
        main.resume();
        AdServerLibrary fresh = BaseActivity.getAdServerLibrary();
        assertNotSame(library, fresh);
        // Checked without waiting: the fresh library has its refresh queued by the time resume
        // returns.
        assertTrue(refreshQueued(fresh));
        assertFalse(app.isApplicationInBackground());
        // Only a library started from the background asks for the app detail again.
        assertTrue(AdNetworkRule.waitFor(() -> rule.adNetwork.requests().stream()
                .filter(r -> r.contains("/getappdetail.php")).count() == 2));
    }

    @Test
    public void startingTheAppsOwnOrFullScreenActivityIsNotLeaving() {
        // Both targets share one controller and one library; resume closes each round so that the
        // next pause is a valid transition.
        for (Class<?> target : new Class<?>[] {MainActivity.class, FullScreenActivity.class}) {
            main.get().startActivity(new Intent(main.get(), target));
            main.pause();
            assertFalse(target.getName(), app.isApplicationInBackground());
            assertFalse(target.getName(), library.refreshBannerTask.killMe);
            assertTrue(target.getName(), refreshQueued(library));
            main.resume();
            // Identity proves that resuming after staying did not replace the library.
            assertSame(target.getName(), library, BaseActivity.getAdServerLibrary());
        }
    }

    @Test
    public void startingAnotherAppsActivityIsLeaving() {
        // A package other than this app's, so the pause that follows counts as leaving.
        main.get().startActivity(new Intent().setClassName("com.example.other", "com.example.other.Main"));
        main.pause();
        assertTrue(app.isApplicationInBackground());
        assertTrue(library.refreshBannerTask.killMe);
    }

    @Test
    public void aRecreatedScreenNotTheDestroyedOneBuildsTheFreshLibrary() {
        main.recreate(); // e.g. on rotation: the old screen pauses as if leaving, then is destroyed
        AdServerLibrary fresh = BaseActivity.getAdServerLibrary();
        // The library's private "activity" field is read by reflection and must be the new
        // instance that recreate put behind main.get().
        assertSame(main.get(), ReflectionHelpers.getField(fresh, "activity"));
        assertTrue(refreshQueued(fresh));
        assertFalse(app.isApplicationInBackground());
    }

    private static boolean refreshQueued(AdServerLibrary library) {
        // True while the task is posted and not yet run or removed on the library's handler.
        return library.refreshBannerHandler.hasCallbacks(library.refreshBannerTask);
    }
}
