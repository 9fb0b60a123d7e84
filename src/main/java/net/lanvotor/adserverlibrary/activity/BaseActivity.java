package net.lanvotor.adserverlibrary.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import net.lanvotor.adserverlibrary.AdServerLibrary;
import net.lanvotor.adserverlibrary.app.BaseApplication;

/**
 * Activity base that keeps an AdServerLibrary instance and reports its pause and resume to
 * BaseApplication; the casts assume the application subclasses BaseApplication.
 */
public class BaseActivity extends Activity {

	/**
	 * Static, so one instance is shared by every BaseActivity and replaced by each qualifying
	 * onCreate or app resume.
	 */
	private static AdServerLibrary adServerLibrary;

	public static AdServerLibrary getAdServerLibrary() {
		return adServerLibrary;
	}

	public static void setAdServerLibrary(AdServerLibrary adServerLibrary) {
		BaseActivity.adServerLibrary = adServerLibrary;
	}

	/**
	 * Static, so it is true from the first onResume of any BaseActivity in the process until the one
	 * that registered the callbacks is destroyed.
	 */
	private static boolean hasStarted = false;

	private BaseApplication.ApplicationLifecycleCallbacks applicationLifecycleCallbacks = new BaseApplication.ApplicationLifecycleCallbacks() {

		@Override
		public void onApplicationResume() {
			// Runs only while the application reports itself in background; a fresh library is
			// built, initialised with true, and its refresh timer started.
			if (isApplicationInBackground()) {
				setAdServerLibrary(new AdServerLibrary());
				getAdServerLibrary().init(BaseActivity.this, true);
				getAdServerLibrary().startRefreshTimer();
			}
		}

		@Override
		public void onApplicationPause() {
			if (isApplicationInBackground()) {
				try {
					// Stops the banner refresh task and clears its queued posts; any exception,
					// for example a null library, is swallowed.
					getAdServerLibrary().refreshBannerTask.killRunnable();
					getAdServerLibrary().refreshBannerHandler.removeCallbacks(getAdServerLibrary().refreshBannerTask);
				} catch (Exception e) {
				}
			}
		}

	};

	@Override
	protected void onPause() {
		super.onPause();

		// A finishing activity is not reported as paused to the application.
		if (!isFinishing())
			if (getApplication() instanceof BaseApplication)
				((BaseApplication) getApplication()).onBaseActivityPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The first resume registers the lifecycle callbacks; a ClassCastException is thrown there
		// if the application is not a BaseApplication.
		if (hasStarted && getApplication() instanceof BaseApplication) {
			((BaseApplication) getApplication()).onBaseActivityResume(this);
			((BaseApplication) getApplication()).setIsBaseActivityOpened(false);
		} else {
			hasStarted = true;
			((BaseApplication) getApplication()).addApplicationLifecycleCallbacks(applicationLifecycleCallbacks);
			// The screen that registered before may have been destroyed while the app was in
			// background, so this resume is reported too.
			((BaseApplication) getApplication()).onBaseActivityResume(this);
		}
	}

	@Override
	public void startActivity(Intent intent) {
		((BaseApplication) getApplication()).checkIfBaseActivity(intent, this);
		// BaseApplication inspects the intent before the platform starts the activity.
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		((BaseApplication) getApplication()).checkIfBaseActivity(intent, this);
		super.startActivityForResult(intent, requestCode);
	}

	private ComponentName component;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			component = getIntent().getComponent();

			// Non-short-circuit &, so all operands are evaluated; with a null app id equals
			// throws, and the catch skips library creation.
			if (getAdServerLibrary().getAppId() != null
					& !getAdServerLibrary().getAppId().equals("")
					& component != null) {

				// Activities whose class name contains "FullScreenActivity" keep the existing
				// library.
				if (component.getPackageName() != null && !component.getClassName().contains("FullScreenActivity")) {
					setAdServerLibrary(new AdServerLibrary());
					getAdServerLibrary().init(this, false);
				}
			}
		} catch (Exception e) {
		}
	}

	public boolean isBaseActivityOpened() {
		return ((BaseApplication) getApplication()).getIsBaseActivityOpened();
	}

	public boolean isApplicationInBackground() {
		return ((BaseApplication) getApplication()).isApplicationInBackground();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The application lets go of this activity; the next screen to resume registers again.
		if (getApplication() instanceof BaseApplication
				&& ((BaseApplication) getApplication()).removeApplicationLifecycleCallbacks(applicationLifecycleCallbacks))
			hasStarted = false;
	}

}
