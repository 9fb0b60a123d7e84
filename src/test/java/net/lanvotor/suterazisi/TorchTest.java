/*
 * Sets FEATURE_CAMERA_FLASH through the package manager shadow, starts MainActivity, and clicks
 * the iv_fener ImageView. Each click must toggle the camera's flash mode between torch and off and
 * swap the button's drawable. Under the default locale, the drawables carrying en_ are expected.
 * Under the "tr" qualifier, the ones without it are expected. Two further tests check that
 * destroying the screen releases the camera and that the button is hidden when the feature is
 * absent.
 */
package net.lanvotor.suterazisi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

import net.lanvotor.suterazisi.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** The torch button of MainActivity and the flash mode it sets on the camera. */
@RunWith(RobolectricTestRunner.class)
public class TorchTest {

    private static ImageView torchButton(boolean hasFlash) {
        Application app = RuntimeEnvironment.getApplication();
        // The feature is set before setup, so the activity's check at start sees it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, hasFlash);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity.findViewById(R.id.iv_fener);
    }

    /**
     * The resource id the button's drawable was created from.
     */
    private static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Robolectric's cameras with one id share their parameters, so this reads what the app set. */
    private static String flashMode() {
        return Camera.open(ShadowCamera.getLastOpenedCameraId()).getParameters().getFlashMode();
    }

    @Test
    public void tapsTurnTheTorchOnAndOff() {
        ImageView button = torchButton(true);
        // Before any click, the button shows the off image.
        assertEquals(R.drawable.ic_en_elfeneripasif, image(button));
        button.performClick();
        // The first click turns torch mode on and the second sets it back to off; the image
        // follows each time.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        assertEquals(R.drawable.ic_en_elfeneriaktif, image(button));
        button.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        assertEquals(R.drawable.ic_en_elfeneripasif, image(button));
    }

    @Test
    @Config(qualifiers = "tr")
    public void otherLanguagesGetTheDefaultImages() {
        ImageView button = torchButton(true);
        button.performClick();
        assertEquals(R.drawable.ic_elfeneriaktif, image(button));
        button.performClick();
        assertEquals(R.drawable.ic_elfeneripasif, image(button));
    }

    @Test
    public void closingTheScreenReleasesTheCamera() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // ReflectionHelpers reads the activity's private field named camera, so renaming that
        // field breaks this test.
        Camera camera = ReflectionHelpers.getField(screen.get(), "camera");
        // The whole lifecycle runs down to destroy before release is checked.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void withoutFlashTheButtonIsHidden() {
        // The button is hidden as INVISIBLE, not GONE, so it still keeps its place in the layout.
        assertEquals(View.INVISIBLE, torchButton(false).getVisibility());
    }
}
