/*
 * The constructor looks the two sensors up once; start registers this listener for both at game
 * rate and stop unregisters it. Each event overwrites the buffer for its sensor type. Once both
 * buffers have been filled and arrowView is set, every later event combines them into a rotation
 * matrix whose azimuth turns the arrow. arrowView is a public field that may be assigned at any
 * time; events that come before it is set are only buffered.
 */
package net.lanvotor.suterazisi.compass;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.ImageView;

/**
 * Turns arrowView so that it points to magnetic north, using the last accelerometer and
 * magnetic field readings. Does nothing on devices without those sensors.
 */
public class Compass implements SensorEventListener {

    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Sensor magnetometer;

    /**
     * Last raw readings; the flags below stay false until the first event of each type, so a
     * heading is never computed from the zeroed starting arrays.
     */
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private boolean hasGravity;
    private boolean hasGeomagnetic;

    /**
     * Reused on every event: rotation is the 3x3 matrix as nine row-major values, orientation
     * receives azimuth, pitch and roll in radians.
     */
    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];

    /**
     * May stay null; onSensorChanged then returns before any computation.
     */
    public ImageView arrowView;

    public Compass(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // If getSystemService returns null, both sensors stay null, so start returns at once and
        // stop skips unregistering.
        if (this.sensorManager != null) {
            this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            this.magnetometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        } else {
            this.accelerometer = null;
            this.magnetometer = null;
        }
    }

    public void start() {
        // Both sensors are needed for a heading; registering the same listener again is ignored.
        if (this.accelerometer == null || this.magnetometer == null) return;
        this.sensorManager.registerListener(this, this.accelerometer, SensorManager.SENSOR_DELAY_GAME);
        this.sensorManager.registerListener(this, this.magnetometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        if (this.sensorManager != null) {
            this.sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Only the first three values, the x, y and z axes, are kept.
            System.arraycopy(event.values, 0, this.gravity, 0, 3);
            this.hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, this.geomagnetic, 0, 3);
            this.hasGeomagnetic = true;
        }
        if (!this.hasGravity || !this.hasGeomagnetic || this.arrowView == null) return;

        // getRotationMatrix returns false in free fall or when the field is parallel to gravity.
        if (SensorManager.getRotationMatrix(this.rotation, null, this.gravity, this.geomagnetic)) {
            SensorManager.getOrientation(this.rotation, this.orientation);
            // Azimuth comes in radians within -pi..pi, so this is -180..180. For example, facing
            // east gives 90, and setRotation(-90) turns the arrow 90 degrees counter-clockwise so
            // that it points north.
            float azimuthDegrees = (float) Math.toDegrees(this.orientation[0]);
            this.arrowView.setRotation(-azimuthDegrees);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
