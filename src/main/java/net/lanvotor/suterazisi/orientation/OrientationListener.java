package net.lanvotor.suterazisi.orientation;

/**
 * A listener interface for accessing Orientation data
 */
public interface OrientationListener {
	

	
	 /**
     * values from sensors
     */
    void onOrientationChanged(Orientation orientation, float pitch, float roll, float balance);
    
    /**
     * Calibration outcomes; MainActivity implements both as no-ops.
     */
    void onCalibrationSaved(boolean result);
    
    void onCalibrationReset(boolean result);

    
}
