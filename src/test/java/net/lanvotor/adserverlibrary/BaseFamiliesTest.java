/*
 * The nested subclasses give each base family a concrete activity that Robolectric can build. For
 * each one, the test sets a static app id named after the family, plants a placeholder library on
 * the family and builds the activity. It then checks that a different library replaced the
 * placeholder and that the stub received a schemes request with that id. The fragment test adds a
 * BaseFragment to a family activity and to a plain FragmentActivity, and expects an
 * IllegalStateException only for the plain one.
 */
package net.lanvotor.adserverlibrary;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.Arrays;
import java.util.List;

import net.lanvotor.adserverlibrary.activity.BaseActionBarActivity;
import net.lanvotor.adserverlibrary.activity.BaseActivity;
import net.lanvotor.adserverlibrary.activity.BaseExpandableListActivity;
import net.lanvotor.adserverlibrary.activity.BaseFragmentActivity;
import net.lanvotor.adserverlibrary.activity.BaseListActivity;
import net.lanvotor.adserverlibrary.activity.BasePreferenceActivity;
import net.lanvotor.adserverlibrary.activity.BaseUnityPlayerActivity;
import net.lanvotor.adserverlibrary.fragment.BaseFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Every base activity family that runs here builds its library (BaseNativeActivity is left
 * out: it needs a native library); BaseFragment needs a BaseFragmentActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseFamiliesTest {

    @Rule public AdNetworkRule rule = new AdNetworkRule("none");

    public static class A extends BaseActivity {}
    public static class F extends BaseFragmentActivity {}
    public static class L extends BaseListActivity {}
    public static class E extends BaseExpandableListActivity {}
    public static class P extends BasePreferenceActivity {}
    public static class U extends BaseUnityPlayerActivity {}
    /**
     * AppCompat activities need an AppCompat theme set before super.onCreate builds their decor,
     * or they throw IllegalStateException.
     */
    public static class B extends BaseActionBarActivity {
        @Override protected void onCreate(Bundle state) {
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
            super.onCreate(state);
        }
    }

    @Test
    public void eachFamilyBuildsAFreshLibraryThatAsksForItsSchemes() throws Exception {
        // One screen per family; BaseNativeActivity has none here.
        List<Class<? extends Activity>> screens = Arrays.asList(A.class, F.class, B.class, L.class, E.class, P.class, U.class);
        for (Class<? extends Activity> screen : screens) {
            // The direct superclass is taken as the family, so each screen must extend its family
            // directly.
            Class<?> family = screen.getSuperclass();
            // An id per family, for example "BaseListActivity", keeps every request apart from
            // those of screens built earlier in the loop.
            String appId = family.getSimpleName();
            AdServerLibrary.setAPP_ID(appId);
            // onCreate reads the app id through the family's library, so an earlier screen's must exist.
            AdServerLibrary earlier = new AdServerLibrary();
            // Each family has its own static setter with the same name, so it is looked up by
            // reflection; null is the receiver for a static call.
            family.getMethod("setAdServerLibrary", AdServerLibrary.class).invoke(null, earlier);

            Robolectric.buildActivity(screen).setup();

            Object built = family.getMethod("getAdServerLibrary").invoke(null);
            // appId as the message names the family that failed.
            assertNotSame(appId, earlier, built);
            // The trailing ampersand requires the id to end there, so a longer id that merely
            // starts with this one does not count.
            assertTrue(appId, rule.waitForRequest("/getschemes.php?app_id=" + appId + "&"));
        }
    }

    @Test
    public void baseFragmentAttachesOnlyToABaseFragmentActivity() {
        F base = Robolectric.buildActivity(F.class).setup().get();
        BaseFragment fragment = new BaseFragment();
        base.getSupportFragmentManager().beginTransaction().add(fragment, "f").commit();
        // commit only schedules the transaction; running it here makes attachment, and any
        // exception it throws, happen inside this test.
        base.getSupportFragmentManager().executePendingTransactions();
        assertSame(base, fragment.getBaseActivity());

        FragmentActivity plain = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        try {
            plain.getSupportFragmentManager().beginTransaction().add(new BaseFragment(), "f").commit();
            // For the plain activity the exception is expected here, before fail is reached.
            plain.getSupportFragmentManager().executePendingTransactions();
            fail("attached to a plain FragmentActivity");
        } catch (IllegalStateException expected) {
            // Only the end of the message is checked, so the wording before it can change freely.
            assertTrue(expected.getMessage().endsWith("must be attached to a BaseFragmentActivity."));
        }
    }
}
