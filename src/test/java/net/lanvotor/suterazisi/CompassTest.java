/*
 * Adds accelerometer and magnetic field sensors to Robolectric's SensorManager, starts
 * MainActivity, pushes readings through the shadow, and reads the rotation of the iv_pusula
 * ImageView. Pausing must stop the arrow from turning and resuming must restart it. A second test
 * checks which drawable the arrow gets under English and Turkish default locales.
 */
package net.lanvotor.suterazisi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ImageView;

import java.util.Locale;

import net.lanvotor.suterazisi.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The compass arrow of MainActivity, turned by accelerometer and magnetic field readings. */
@RunWith(RobolectricTestRunner.class)
public class CompassTest {

    private final SensorManager sensors = (SensorManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);

    /**
     * Builds an event for the default sensor of the given type. Passing the sensor delivers it
     * only to that sensor's listeners.
     */
    private void send(int type, float x, float y, float z) {
        Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, new float[] {x, y, z}).build(), sensor);
    }

    @Test
    public void arrowPointsToMagneticNorthWhileResumed() {
        // Both sensors must exist before setup, or the activity finds nothing to register for.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ImageView arrow = controller.get().findViewById(R.id.iv_pusula);

        // Gravity lies along z only, that is, the device lies flat face up.
        send(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        send(Sensor.TYPE_MAGNETIC_FIELD, 0, 30, -40);
        // With the horizontal field along y, the arrow stands at 0 degrees. Moving the field onto
        // x turns it to 90. The tolerance is half a degree.
        assertEquals(0, arrow.getRotation(), 0.5f);
        send(Sensor.TYPE_MAGNETIC_FIELD, 30, 0, -40);
        assertEquals(90, arrow.getRotation(), 0.5f);

        controller.pause();
        // This reading would give 0, so the arrow staying at 90 shows the paused activity ignored
        // it.
        send(Sensor.TYPE_MAGNETIC_FIELD, 0, 30, -40);
        assertEquals(90, arrow.getRotation(), 0.5f);
        controller.resume();
        // The same reading now gives 0, so resume registered the listeners again.
        send(Sensor.TYPE_MAGNETIC_FIELD, 0, 30, -40);
        assertEquals(0, arrow.getRotation(), 0.5f);
    }

    @Test
    public void arrowImageFollowsDeviceLanguage() {
        // The default locale is saved and restored in finally, so the change does not leak into
        // later tests.
        Locale initial = Locale.getDefault();
        try {
            Locale.setDefault(Locale.ENGLISH);
            assertEquals(R.drawable.ic_en_ok, arrowImage());
            Locale.setDefault(new Locale("tr"));
            assertEquals(R.drawable.ic_ok, arrowImage());
        } finally {
            Locale.setDefault(initial);
        }
    }

    /**
     * A new activity is built on each call, so the arrow image is chosen under the locale current
     * at that moment. getCreatedFromResId returns the drawable's resource id.
     */
    private static int arrowImage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView arrow = activity.findViewById(R.id.iv_pusula);
        return shadowOf(arrow.getDrawable()).getCreatedFromResId();
    }
}
