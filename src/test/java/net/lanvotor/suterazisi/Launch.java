/*
 * A launcher rather than an assertion test. It serves an AdNetworkStub from a data folder and
 * gives the device the sensors and flash feature the app uses. It starts MainActivity, sends one
 * flat accelerometer reading, prints whatever activity the app starts while waiting, and draws the
 * window into target/screen.png. The stub is stopped in finally even when a step throws.
 */
package net.lanvotor.suterazisi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import net.lanvotor.adnetwork.AdNetworkStub;
import net.lanvotor.adserverlibrary.AdNetworkRule;
import net.lanvotor.suterazisi.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts the app on Robolectric's device against the ad network stand-in:
 * mvn test -Dtest=Launch [-Dadnetwork.data=folder]. Saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // The adnetwork.data system property chooses the folder; without it, stubs/adnetwork/data
        // is used.
        AdNetworkStub adNetwork = new AdNetworkStub(
                new File(System.getProperty("adnetwork.data", "stubs/adnetwork/data")));
        adNetwork.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
            // Sensors and the flash feature are added before setup, so the activity finds them
            // when it starts.
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // A single face-up reading gives the level views a state to draw.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                    sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {0, 0, 9.81f}).build());

            Intent[] started = {null};
            // The wait's result is ignored. If nothing was started, started[0] stays null and
            // "nothing" is printed.
            AdNetworkRule.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
            System.out.println("Started: " + (started[0] == null ? "nothing"
                    : started[0].getComponent().getClassName() + " " + started[0].getExtras()));

            // NATIVE graphics mode makes draw produce real pixels. The bitmap matches the decor
            // view's laid-out size.
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so target must exist there.
            FileOutputStream out = new FileOutputStream("target/screen.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } finally {
            adNetwork.stop();
        }
    }
}
