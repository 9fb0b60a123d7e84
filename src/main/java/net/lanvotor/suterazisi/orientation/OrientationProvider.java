package net.lanvotor.suterazisi.orientation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import net.lanvotor.suterazisi.activity.MainActivity;

/**
 * Turns accelerometer readings into an Orientation plus pitch, roll and balance in degrees.
 * The SensorManager is looked up from MainActivity.getContext() on each use, so the single
 * instance also serves a MainActivity created later in the same process.
 */
public class OrientationProvider implements SensorEventListener {

    /**
     * Created on the first getInstance and kept for the life of the process.
     */
    private static OrientationProvider instance;

    private OrientationListener listener;
    /**
     * the manager the listener is registered with
     */
    private SensorManager sensorManager;
    private boolean running;

    private OrientationProvider() {
    }

    public static OrientationProvider getInstance() {
        if (instance == null) {
            instance = new OrientationProvider();
        }
        return instance;
    }

    private static SensorManager getSensorManager() {
        return (SensorManager) MainActivity.getContext().getSystemService(Context.SENSOR_SERVICE);
    }

    public boolean isSupported() {
        // Looks the sensor up on each call, so the answer follows the current MainActivity's
        // context.
        return getSensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }

    public boolean isListening() {
        return this.running;
    }

    public void startListening(final OrientationListener orientationListener) {
        this.listener = orientationListener;
        this.sensorManager = getSensorManager();
        // running holds registerListener's result, so it is false when registration fails.
        this.running = this.sensorManager.registerListener(this,
                this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
    }

    public void stopListening() {
        // Needs startListening to have run first; it unregisters from the same manager it
        // registered with.
        this.sensorManager.unregisterListener(this);
        this.running = false;
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // The length of the acceleration vector, about 9.81 when the device rests.
        double norm = Math.sqrt(x * x + y * y + z * z);
        // pitch: the tilt of the y axis, 0 face up, +-180 face down, -90 standing upright
        double pitch = Math.toDegrees(Math.atan2(-y, Math.copySign(Math.sqrt(x * x + z * z), z)));
        // The clamp keeps rounding from taking x / norm past 1, where asin gives NaN. Example: x =
        // 9.81, y = z = 0 gives roll 90.
        double roll = Math.toDegrees(Math.asin(clamp(x / norm)));

        Orientation orientation;
        // LANDING while both angles lie within 45 degrees of flat, face up or face down.
        if (Math.abs(roll) < 45 && (Math.abs(pitch) < 45 || Math.abs(pitch) > 135)) {
            orientation = Orientation.LANDING;
        } else if (Math.abs(roll) >= 45) {
            // right edge of the screen up
            orientation = roll > 0 ? Orientation.RIGHT : Orientation.LEFT;
        } else {
            // Here roll is under 45 and pitch magnitude lies between 45 and 135.
            orientation = pitch < 0 ? Orientation.TOP : Orientation.BOTTOM;
        }

        // tilt of the x axis within the screen plane
        double planar = Math.sqrt(x * x + y * y);
        // planar is 0 when the device lies exactly flat; balance is then 0 instead of NaN from 0 /
        // 0. Example: x = y = 4.9 gives 45.
        double balance = planar == 0 ? 0 : Math.toDegrees(Math.asin(clamp(x / planar)));
        balance *= orientation.getReverse();

        // The listener is set by startListening, which must come before any event.
        this.listener.onOrientationChanged(
                orientation, (float) pitch, (float) roll, (float) balance);
    }

    private static double clamp(final double value) {
        // Keeps an asin argument within -1..1.
        return Math.max(-1, Math.min(1, value));
    }
}
