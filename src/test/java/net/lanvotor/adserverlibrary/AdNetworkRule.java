package net.lanvotor.adserverlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import net.lanvotor.adnetwork.AdNetworkStub;
import net.lanvotor.adserverlibrary.activity.BaseActionBarActivity;
import net.lanvotor.adserverlibrary.activity.BaseActivity;
import net.lanvotor.adserverlibrary.activity.BaseExpandableListActivity;
import net.lanvotor.adserverlibrary.activity.BaseFragmentActivity;
import net.lanvotor.adserverlibrary.activity.BaseListActivity;
import net.lanvotor.adserverlibrary.activity.BaseNativeActivity;
import net.lanvotor.adserverlibrary.activity.BasePreferenceActivity;
import net.lanvotor.adserverlibrary.activity.BaseUnityPlayerActivity;

import org.junit.rules.ExternalResource;

/**
 * Runs the ad network stand-in on a data folder of src/test/resources/adnetwork for one test, and
 * clears the library's static state that the process would otherwise carry from test to test.
 */
public class AdNetworkRule extends ExternalResource {

    private final String dataFolder;
    public AdNetworkStub adNetwork;

    public AdNetworkRule(String dataFolder) {
        this.dataFolder = dataFolder;
    }

    @Override
    protected void before() throws Exception {
        // Reset before each test, not after, so a test starts clean even when the one before
        // failed.
        clearStatics(AdServerLibrary.class, BaseActivity.class, BaseFragmentActivity.class,
                BaseActionBarActivity.class, BaseListActivity.class, BaseExpandableListActivity.class,
                BasePreferenceActivity.class, BaseNativeActivity.class, BaseUnityPlayerActivity.class);
        // The path is relative to the working directory, so tests must run from the module folder.
        adNetwork = new AdNetworkStub(new File("src/test/resources/adnetwork", dataFolder));
        adNetwork.start();
    }

    @Override
    protected void after() {
        adNetwork.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // 200 rounds of 50 ms give ten seconds, plus the time spent idling and checking.
        for (int i = 0; i < 200; i++) {
            // Runs the tasks posted to the main looper, so callbacks from background work arrive
            // between checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        // Returns false on timeout rather than throwing; callers assert on it.
        return false;
    }

    /** Also waits for the stand-in to have received a request that contains the given text. */
    public boolean waitForRequest(final String text) throws Exception {
        return waitFor(() -> adNetwork.requests().stream().anyMatch(r -> r.contains(text)));
    }

    private static void clearStatics(Class<?>... classes) throws Exception {
        for (Class<?> type : classes) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Final statics are skipped: setting them throws even after setAccessible.
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                    continue;
                }
                // Needed for private fields.
                field.setAccessible(true);
                Class<?> fieldType = field.getType();
                // Only boolean and int get a primitive zero; every other field is set to null.
                field.set(null, fieldType == boolean.class ? Boolean.FALSE
                        : fieldType == int.class ? Integer.valueOf(0) : null);
            }
        }
    }
}
