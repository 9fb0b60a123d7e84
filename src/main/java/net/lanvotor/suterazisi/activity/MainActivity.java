/*
 * Runs a spirit-level screen that also shows a compass arrow and an optional torch button.
 * onCreate finds the three level views, creates the compass, sets up the ad library and, if the
 * device reports a camera flash, opens the camera and wires the torch button. onResume and onPause
 * start and stop the compass and the orientation provider, and the provider's readings reach every
 * level view through onOrientationChanged. Torch state lives in isFlashOn plus the camera and its
 * parameters, and button and arrow images are chosen by the device language. A static field
 * exposes the newest instance.
 */
package net.lanvotor.suterazisi.activity;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.Locale;

import net.lanvotor.adserverlibrary.AdServerLibrary;
import net.lanvotor.adserverlibrary.activity.BaseActivity;
import net.lanvotor.suterazisi.R;
import net.lanvotor.suterazisi.compass.Compass;
import net.lanvotor.suterazisi.orientation.Orientation;
import net.lanvotor.suterazisi.orientation.OrientationListener;
import net.lanvotor.suterazisi.orientation.OrientationProvider;
import net.lanvotor.suterazisi.view.LevelLandingView;
import net.lanvotor.suterazisi.view.LevelRightLeftView;
import net.lanvotor.suterazisi.view.LevelTopBottomView;

public class MainActivity extends BaseActivity implements OrientationListener {


    /**
     * Set in onCreate, so getContext returns null until an instance has been created, then the
     * most recently created one until it is destroyed.
     */
    private static MainActivity CONTEXT;
    /**
     * sensor provider
     */
    private OrientationProvider provider;

    /**
     * Each of these three views receives every orientation update forwarded in
     * onOrientationChanged.
     */
    private LevelTopBottomView viewPortrait;
    private LevelRightLeftView viewLandscape;
    private LevelLandingView viewLanding;

    /**
     * Reflects the torch mode last set by turnOnFlash or turnOffFlash; the click handler and
     * toggleButtonImage branch on it.
     */
    private boolean isFlashOn;
    private boolean hasFlash;

    private ImageView imgFlash;

    /**
     * Stays null when getCamera could not open the camera, in which case both flash methods return
     * without doing anything.
     */
    Camera.Parameters params;
    
    private Camera camera;

    private Compass compass;

    /**
     * Language name of the default locale as shown in that locale, for example "English" for an
     * English default; it selects the English or non-English drawables.
     */
    private String deviceLanguage;

    @Override
    protected void onCreate(
    		final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        CONTEXT = this;
        
        this.viewPortrait = (LevelTopBottomView) findViewById(R.id.level_portrait);
        this.viewLandscape = (LevelRightLeftView) findViewById(R.id.level_landscape);
        this.viewLanding = (LevelLandingView) findViewById(R.id.level_landing);
        this.imgFlash = (ImageView) findViewById(R.id.iv_fener);
        this.hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        compass = new Compass(this);
        // Assigned before toggleCompassImage runs, because that method sets this view's image.
        this.compass.arrowView = (ImageView) findViewById(R.id.iv_pusula);

        deviceLanguage = Locale.getDefault().getDisplayLanguage();

        toggleCompassImage();

        setAdServerLibrary(new AdServerLibrary());

        getAdServerLibrary().setAppId("YOUR_APP_ID");
        getAdServerLibrary().setTrackerId("YOUR_TRACKER_ID");
        getAdServerLibrary().setSenderId("YOUR_SENDER_ID");
        getAdServerLibrary().setGcmId("YOUR_GCM_ID");

        getAdServerLibrary().setUsePopupForBanners(true);

        getAdServerLibrary().init(this, false);

        if (!this.hasFlash){
            imgFlash.setVisibility(View.INVISIBLE);
        } else {
            // Opens the camera before toggleButtonImage sets the initial, inactive button image; a
            // failed open hides the button instead.
            getCamera();
            toggleButtonImage();
            imgFlash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isFlashOn){
                        turnOffFlash();
                    } else {
                        turnOnFlash();
                    }
                }
            });
        }
    }



    /**
     * Opens the default camera only on the first call; a RuntimeException hides the torch button
     * and leaves camera and params null.
     */
    private void getCamera(){
        if (camera == null){
            try {
                camera = Camera.open();
                params = camera.getParameters();
            } catch (RuntimeException e) {
                imgFlash.setVisibility(View.INVISIBLE);
            }
        }
    }
    private void turnOffFlash(){
        if (this.isFlashOn){
            if (this.camera == null || this.params == null) return;

            // Re-reads the parameters so the change applies to the camera's current settings
            // rather than the copy cached earlier.
            this.params = this.camera.getParameters();
            this.params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            this.camera.setParameters(this.params);
            // Pairs with the startPreview in turnOnFlash, so the preview runs only while the torch
            // is on.
            this.camera.stopPreview();

            this.isFlashOn = false;
            
            toggleButtonImage();
        }
    }

    private void turnOnFlash(){
        if (!this.isFlashOn){
            if (this.camera == null || this.params == null) return;

            this.params = this.camera.getParameters();
            this.params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            this.camera.setParameters(params);
            this.camera.startPreview();

            this.isFlashOn = true;
            
            toggleButtonImage();
        }
    }
    
    
    /**
     * Chooses one of four drawables from flash state and language, e.g. flash on with a
     * non-English device gives ic_elfeneriaktif.
     */
    private void toggleButtonImage(){
        if (this.isFlashOn){
            
            if (!this.deviceLanguage.equals("English")) {
                this.imgFlash.setImageResource(R.drawable.ic_elfeneriaktif);
            } else {
                this.imgFlash.setImageResource(R.drawable.ic_en_elfeneriaktif);
            }
        } else{
            if (!this.deviceLanguage.equals("English")) {
                this.imgFlash.setImageResource(R.drawable.ic_elfeneripasif);
            } else {
                this.imgFlash.setImageResource(R.drawable.ic_en_elfeneripasif);
            }
        }
    }

    private void toggleCompassImage() {
        if (this.deviceLanguage.equals("English")) {
            this.compass.arrowView.setImageResource(R.drawable.ic_en_ok);
        } else {
            this.compass.arrowView.setImageResource(R.drawable.ic_ok);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        this.compass.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.compass.stop();
    }
    
    /**
     * Fetches the provider on every resume and listens only when the device supports it, so
     * onPause checks isListening before stopping.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.compass.start();
        provider = OrientationProvider.getInstance();
        if ( provider.isSupported() ) {
            provider.startListening(this);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        this.compass.stop();
        if ( provider.isListening() ) {
            provider.stopListening();
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the camera so it can be opened again later.
        if (this.camera != null) {
            this.camera.release();
        }
        // Clears the static reference only if it still points at this instance, so a newer
        // instance stays reachable.
        if (CONTEXT == this) {
            CONTEXT = null;
        }
    }
    
    /**
     * values from sensors
     */
    @Override
    public void onOrientationChanged(
    		final Orientation orientation,
    		final float pitch,
    		final float roll,
    		final float balance) {
        this.viewPortrait.onOrientationChanged(orientation, pitch, roll, balance);
        this.viewLandscape.onOrientationChanged(orientation, pitch, roll, balance);
        this.viewLanding.onOrientationChanged(orientation, pitch, roll, balance);
    }
    
    /**
     * Both calibration callbacks take no action here.
     */
    @Override
    public void onCalibrationSaved(
            final boolean result) {

    }

    @Override
    public void onCalibrationReset(
            final boolean result) {

    }


    public static MainActivity getContext() {
        return CONTEXT;
    }

    /**
     * Reads the provider of the current instance, which stays null until that instance has run
     * onResume.
     */
    public static OrientationProvider getProvider() {
        return getContext().provider;
    }
}
