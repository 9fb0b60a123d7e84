package net.lanvotor.suterazisi.orientation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

import net.lanvotor.suterazisi.activity.MainActivity;

/**
 * Turns accelerometer readings into an Orientation plus pitch, roll and balance in degrees.
 * The SensorManager is looked up from MainActivity.getContext() on each use, so the single
 * instance also serves a MainActivity created later in the same process.
 */
public class OrientationProvider implements SensorEventListener {

    private static OrientationProvider instance;

    private OrientationListener listener;
    /**
     * the manager the listener is registered with, kept only so stopListening can unregister
     */
    private SensorManager registeredManager;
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
        Context context = MainActivity.getContext();
        if (context == null) {
            return null;
        }
        return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    private static Sensor getAccelerometer(final SensorManager manager) {
        if (manager == null) {
            return null;
        }
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) {
            List<Sensor> sensors = manager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (sensors != null && !sensors.isEmpty()) {
                sensor = sensors.get(0);
            }
        }
        return sensor;
    }

    public boolean isSupported() {
        return getAccelerometer(getSensorManager()) != null;
    }

    public boolean isListening() {
        return this.running;
    }

    public void startListening(final OrientationListener orientationListener) {
        if (this.running) {
            stopListening();
        }
        SensorManager manager = getSensorManager();
        Sensor sensor = getAccelerometer(manager);
        if (sensor == null) {
            return;
        }
        this.listener = orientationListener;
        this.running = manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        this.registeredManager = this.running ? manager : null;
    }

    public void stopListening() {
        if (this.registeredManager != null) {
            this.registeredManager.unregisterListener(this);
        }
        this.registeredManager = null;
        this.running = false;
        this.listener = null;
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        if (this.listener == null || event.values == null || event.values.length < 3) {
            return;
        }
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        double norm = Math.sqrt(x * x + y * y + z * z);
        if (norm == 0) {
            return;
        }
        // pitch: 0 face up, +-180 face down, -90 standing upright
        double pitch = Math.toDegrees(Math.atan2(-y, z));
        double roll = Math.toDegrees(Math.asin(clamp(x / norm)));

        Orientation orientation;
        if (Math.abs(roll) < 45 && (Math.abs(pitch) < 45 || Math.abs(pitch) > 135)) {
            orientation = Orientation.LANDING;
        } else if (Math.abs(roll) >= 45) {
            // right edge of the screen up
            orientation = roll > 0 ? Orientation.RIGHT : Orientation.LEFT;
        } else {
            orientation = pitch < 0 ? Orientation.TOP : Orientation.BOTTOM;
        }

        // tilt of the x axis within the screen plane
        double planar = Math.sqrt(x * x + y * y);
        double balance = planar == 0 ? 0 : Math.toDegrees(Math.asin(clamp(x / planar)));
        balance *= orientation.getReverse();

        this.listener.onOrientationChanged(
                orientation, (float) pitch, (float) roll, (float) balance);
    }

    private static double clamp(final double value) {
        return Math.max(-1, Math.min(1, value));
    }
}
