/*
 * Feeds accelerometer readings to MainActivity, draws each of the three level views into its own
 * bitmap, and samples one pixel per view. The result is encoded as a three-character string, so
 * each case states all three views at once. NATIVE graphics mode makes the drawn colours real. The
 * cases cover lying flat, each orientation with small tilts near the level threshold, pausing, and
 * a device without an accelerometer.
 */
package net.lanvotor.suterazisi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import net.lanvotor.suterazisi.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Accelerometer readings through MainActivity to the fill colour of the three level views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelTest {

    private final SensorManager sensors = (SensorManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);

    /**
     * The accelerometer is added before setup. The controller is returned so that tests can pause
     * it.
     */
    private ActivityController<MainActivity> start() {
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Sends a reading; returns for the top/bottom, right/left and landing views in turn "L" if its
     * fill is green (level), "-" if amber (not level), "?" otherwise.
     */
    private String levels(MainActivity activity, float x, float y, float z) {
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                accelerometer, new float[] {x, y, z}).build(), accelerometer);
        View top = activity.findViewById(R.id.level_portrait);
        View side = activity.findViewById(R.id.level_landscape);
        View flat = activity.findViewById(R.id.level_landing);
        // m is the landing view's shorter side. The sampled point sits 0.27·m right of and below
        // the centre. For a 200 by 100 view, m is 100 and the point is (127, 77).
        float m = Math.min(flat.getWidth(), flat.getHeight());
        return fill(top, 0.12f * top.getWidth(), 0.5f * top.getHeight())
                + fill(side, 0.5f * side.getWidth(), 0.12f * side.getHeight())
                + fill(flat, flat.getWidth() / 2f + 0.27f * m, flat.getHeight() / 2f + 0.27f * m);
    }

    private static String fill(View view, float x, float y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The casts truncate, so a point at 127.9 samples pixel 127.
        int colour = bitmap.getPixel((int) x, (int) y);
        // The colours are compared exactly, so any other shade, including a blended edge, gives
        // "?".
        return colour == 0xFF2E7D32 ? "L" : colour == 0xFFF9A825 ? "-" : "?";
    }

    @Test
    public void lyingFlatShowsTheLandingViewLevel() {
        assertEquals("--L", levels(start().get(), 0, 0, 9.81f));
    }

    @Test
    public void eachOrientationLevelsItsOwnView() {
        MainActivity activity = start().get();
        assertEquals("upright", "L--", levels(activity, 0, 9.81f, 0));
        // The x share of 1.70 against 9.66 is a tilt of about 10 degrees (atan 0.176), enough to
        // turn the top view amber.
        assertEquals("upright, tilted 10 degrees", "---", levels(activity, 1.70f, 9.66f, 0));
        assertEquals("upside down", "L--", levels(activity, 0, -9.81f, 0));
        assertEquals("right side up", "-L-", levels(activity, 9.77f, 0, 0.85f));
        // A y share of 0.03 against 9.80 is about 0.18 degrees and still counts as level. The 0.34
        // of the next case is about 2 degrees and does not.
        assertEquals("right side up, screen upright", "-L-", levels(activity, 9.80f, 0.03f, 0));
        assertEquals("right side up, tilted 2 degrees", "---", levels(activity, 9.80f, 0.34f, 0));
        assertEquals("left side up", "-L-", levels(activity, -9.77f, 0, 0.85f));
        assertEquals("face down", "--L", levels(activity, 0, 0, -9.81f));
    }

    @Test
    public void pauseStopsListening() {
        ActivityController<MainActivity> controller = start();
        levels(controller.get(), 0, 0, 9.81f);
        controller.pause();
        // MainActivity.getProvider is static, so the provider can be checked after the pause.
        assertFalse("still listening", MainActivity.getProvider().isListening());
        // An upright reading after the pause leaves the flat result in place, so the reading was
        // not delivered.
        assertEquals("--L", levels(controller.get(), 0, 9.81f, 0));
    }

    @Test
    public void withoutAccelerometerNothingListensAndPauseWorks() {
        // No accelerometer is added, so none can be registered for.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        // The pause must complete without a registered listener.
        controller.pause();
    }
}
