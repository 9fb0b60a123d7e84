/*
 * Installs packages through the package manager shadow, starts MainActivity, and reads the request
 * log of AdNetworkRule's "schemes" data. With matches installed there must be exactly one POST to
 * the push path listing their ids; with none installed there must be no push post at all.
 */
package net.lanvotor.adserverlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.stream.Collectors;

import net.lanvotor.suterazisi.activity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app reports which of all the ad network's schemes are installed to the push server. */
@RunWith(RobolectricTestRunner.class)
public class InstalledSchemesTest {

    @Rule public AdNetworkRule rule = new AdNetworkRule("schemes");

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setCarrier() {
        // Set before every test so that the post's ca field is a known value.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Carrier");
    }

    @Test
    public void installedSchemesArePostedToPushServer() throws Exception {
        // Two packages are installed, and the posted ids 1 and 3 show which of the listed schemes
        // were matched.
        install("com.example.one");
        install("com.example.three");
        Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(rule.waitForRequest("/push/"));
        assertEquals(1, pushes().size());
        assertEquals("POST /push/android-gcm/ws/index_gcm.php "
                + "appid=YOUR_APP_ID&registrationid&ca=Carrier&s_id%5B%5D=1&s_id%5B%5D=3", pushes().get(0));
    }

    @Test
    public void nothingIsPostedWhenNoSchemeIsInstalled() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();

        // Waits for the schemes list request, since any push post would follow it.
        assertTrue(rule.waitForRequest("/getallschemes.php"));
        long until = System.currentTimeMillis() + 2000; // time enough for a post to arrive
        // The wait ends on a push post or after 2 s. Its result is ignored, because timing out is
        // the expected case here.
        AdNetworkRule.waitFor(() -> !pushes().isEmpty() || System.currentTimeMillis() > until);
        assertEquals(0, pushes().size());
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private List<String> pushes() {
        // Keeps only the recorded requests whose text contains the push path.
        return rule.adNetwork.requests().stream().filter(r -> r.contains("/push/")).collect(Collectors.toList());
    }
}
