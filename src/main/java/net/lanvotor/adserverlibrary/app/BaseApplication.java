package net.lanvotor.adserverlibrary.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import net.lanvotor.adserverlibrary.activity.BaseActionBarActivity;
import net.lanvotor.adserverlibrary.activity.BaseActivity;
import net.lanvotor.adserverlibrary.activity.BaseExpandableListActivity;
import net.lanvotor.adserverlibrary.activity.BaseFragmentActivity;
import net.lanvotor.adserverlibrary.activity.BaseListActivity;
import net.lanvotor.adserverlibrary.activity.BaseNativeActivity;
import net.lanvotor.adserverlibrary.activity.BasePreferenceActivity;
import net.lanvotor.adserverlibrary.activity.BaseUnityPlayerActivity;
import net.lanvotor.adserverlibrary.model.AdServerModel;

/**
 * Application class used to provide activity lifecycle callbacks method to
 * notify every subscribed listeners.
 */
public class BaseApplication extends Application {
	public interface ApplicationLifecycleCallbacks {
		public void onApplicationPause();

		public void onApplicationResume();
	}

	/**
	 * Created lazily on the first add. Until then the pause and resume hooks notify no one and
	 * leave mInBackground unchanged.
	 */
	private ArrayList<ApplicationLifecycleCallbacks> mListeners;
	private boolean mInBackground = false;
	private ComponentName component;
	private boolean mBaseActivityOpened = false;
	private boolean isFullScreenRunning;

	public void setmInBackground(boolean mInBackground) {
		this.mInBackground = mInBackground;
	}

	private Tracker mTracker = null;

	/**
	 * The tracker is created once and reused. Each try builds a tracker from one activity family's
	 * library and any failure is swallowed, so the last call that succeeds wins; if every call
	 * throws, mTracker stays null and the lines after the block throw NullPointerException.
	 */
	public synchronized void sendScreenView(final String screen) {
		GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
		if (mTracker == null) {
			try {
				mTracker = ga.newTracker(BaseFragmentActivity
						.getAdServerLibrary().getTrackerId());
			} catch (Exception e) {

			}
			try {
				mTracker = ga.newTracker(BaseActivity.getAdServerLibrary()
						.getTrackerId());
			} catch (Exception e) {

			}
			try {
				mTracker = ga.newTracker(BaseExpandableListActivity
						.getAdServerLibrary().getTrackerId());
			} catch (Exception e) {

			}
			try {
				mTracker = ga.newTracker(BaseActionBarActivity
						.getAdServerLibrary().getTrackerId());
			} catch (Exception e) {

			}
			try {
				mTracker = ga.newTracker(BaseListActivity.getAdServerLibrary()
						.getTrackerId());
			} catch (Exception e) {

			}
			try {
				mTracker = ga.newTracker(BaseNativeActivity
						.getAdServerLibrary().getTrackerId());
			} catch (Exception e) {

			}
			try {
				mTracker = ga.newTracker(BasePreferenceActivity
						.getAdServerLibrary().getTrackerId());
			} catch (Exception e) {

			}
			try {
				mTracker = ga.newTracker(BaseUnityPlayerActivity
						.getAdServerLibrary().getTrackerId());
			} catch (Exception e) {

			}
		}
		// Runs on every call, so each screen view sends one hit carrying the screen name given
		// here.
		mTracker.setScreenName(screen);
		mTracker.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * Add given listener as subscriber for notification.
	 * 
	 * @param callback
	 *            listener to receive notification
	 */
	public void addApplicationLifecycleCallbacks(
			ApplicationLifecycleCallbacks callback) {
		// Duplicates are not filtered, so adding the same listener twice makes it receive each
		// event twice.
		if (mListeners == null) {
			mListeners = new ArrayList<ApplicationLifecycleCallbacks>();
		}
		mListeners.add(callback);
	}

	/**
	 * Remove given listener from list of subscriber
	 * 
	 * @param callback
	 *            listener to be removed
	 * @return <code>true</code> if the listener was subscribed
	 */
	public boolean removeApplicationLifecycleCallbacks(
			ApplicationLifecycleCallbacks callback) {
		if (mListeners != null) {
			// Removes one occurrence; removing a listener that was never added does nothing.
			return mListeners.remove(callback);
		}
		return false;
	}

	/**
	 * Notify every subscribed listeners that the host activity has been paused.
	 */
	public void onBaseActivityPause(BaseActivity activity) {
		// The listener loop runs only when this activity did not record another base activity
		// being opened, so moving between the app's own screens does not count as leaving the app.
		if (!activity.isBaseActivityOpened()) {
			if (mListeners != null) {
				// Set before the listeners run, so a listener that calls isApplicationInBackground
				// already sees true. With no listeners registered the flag is not changed at all.
				mInBackground = true;
				// Listeners must not add or remove callbacks while being notified, or the
				// ArrayList iterator throws ConcurrentModificationException.
				for (ApplicationLifecycleCallbacks callbacks : mListeners) {
					callbacks.onApplicationPause();
				}
			}
		}
	}

	/**
	 * Notify every subscribed listeners that the host activity has been paused.
	 */
	public void onBaseExpandableListActivityPause(
			BaseExpandableListActivity activity) {
		if (!activity.isBaseExpandableListActivityOpened()) {
			if (mListeners != null) {
				mInBackground = true;
				for (ApplicationLifecycleCallbacks callbacks : mListeners) {
					callbacks.onApplicationPause();
				}
			}
		}
	}

	/**
	 * Notify every subscribed listeners that the host activity has been paused.
	 */
	public void onBaseListActivityPause(BaseListActivity activity) {
		if (!activity.isBaseListActivityOpened()) {
			if (mListeners != null) {
				mInBackground = true;
				for (ApplicationLifecycleCallbacks callbacks : mListeners) {
					callbacks.onApplicationPause();
				}
			}
		}
	}

	/**
	 * Notify every subscribed listeners that the host activity has been paused.
	 */
	public void onBasePreferenceActivityPause(BasePreferenceActivity activity) {
		if (!activity.isBasePreferenceActivityOpened()) {
			if (mListeners != null) {
				mInBackground = true;
				for (ApplicationLifecycleCallbacks callbacks : mListeners) {
					callbacks.onApplicationPause();
				}
			}
		}
	}

	/**
	 * Notify every subscribed listeners that the host activity has been paused.
	 */
	public void onBaseFragmentActivityPause(BaseFragmentActivity activity) {
		if (!activity.isBaseFragmentActivityOpened()) {
			if (mListeners != null) {
				mInBackground = true;
				for (ApplicationLifecycleCallbacks callbacks : mListeners) {
					callbacks.onApplicationPause();
				}
			}
		}
	}

	/**
	 * Notify every subscribed listeners that the host activity has been paused.
	 */
	public void onBaseActionBarActivityPause(
			BaseActionBarActivity baseActionBarActivity) {
		if (!baseActionBarActivity.isBaseActionBarActivityOpened()) {
			if (mListeners != null) {
				mInBackground = true;
				for (ApplicationLifecycleCallbacks callbacks : mListeners) {
					callbacks.onApplicationPause();
				}
			}
		}
	}

	/**
	 * Notify every subscribed listeners that the host activity has been paused.
	 */
	public void onBaseUnityPlayerActivityPause(
			BaseUnityPlayerActivity activity) {
		if (!activity.isBaseUnityPlayerActivityOpened()) {
			if (mListeners != null) {
				mInBackground = true;
				for (ApplicationLifecycleCallbacks callbacks : mListeners) {
					callbacks.onApplicationPause();
				}
			}
		}
	}

	/**
	 * Notify every subscribed listeners that the host activity has been paused.
	 */
	public void onBaseNativeActivityPause(BaseNativeActivity activity) {
		if (!activity.isBaseNativeActivityOpened()) {
			if (mListeners != null) {
				mInBackground = true;
				for (ApplicationLifecycleCallbacks callbacks : mListeners) {
					callbacks.onApplicationPause();
				}
			}
		}
	}

	/**
	 * Notify every subscribed listeners that the host activity has been resumed.
	 */
	public void onBaseActivityResume(BaseActivity activity) {
		if (!activity.isBaseActivityOpened()) {
			if (mListeners != null) {
				for (ApplicationLifecycleCallbacks callbacks : mListeners) {
					callbacks.onApplicationResume();
				}
				// Cleared only after every listener has been told, the reverse of the pause order,
				// so listeners still see true while handling the resume.
				mInBackground = false;
			}
		}
	}

	/**
	 * Notify every subscribed listeners that the host activity has been resumed.
	 */
	public void onBaseExpandableListActivityResume(
			BaseExpandableListActivity activity) {
		if (!activity.isBaseExpandableListActivityOpened()) {
			if (mListeners != null) {
				for (ApplicationLifecycleCallbacks callbacks : mListeners) {
					callbacks.onApplicationResume();
				}
				mInBackground = false;
			}
		}
	}

	/**
	 * Notify every subscribed listeners that the host activity has been resumed.
	 */
	public void onBasePreferenceActivityResume(BasePreferenceActivity activity) {
		if (!activity.isBasePreferenceActivityOpened()) {
			if (mListeners != null) {
				for (ApplicationLifecycleCallbacks callbacks : mListeners) {
					callbacks.onApplicationResume();
				}
				mInBackground = false;
			}
		}
	}

	/**
	 * Notify every subscribed listeners that the host activity has been resumed.
	 */
	public void onBaseListActivityResume(BaseListActivity activity) {
		if (!activity.isBaseListActivityOpened()) {
			if (mListeners != null) {
				for (ApplicationLifecycleCallbacks callbacks : mListeners) {
					callbacks.onApplicationResume();
				}
				mInBackground = false;
			}
		}
	}

	/**
	 * Notify every subscribed listeners that the host activity has been resumed.
	 */
	public void onBaseFragmentActivityResume(BaseFragmentActivity activity) {
		if (!activity.isBaseFragmentActivityOpened()) {
			if (mListeners != null) {
				for (ApplicationLifecycleCallbacks callbacks : mListeners) {
					callbacks.onApplicationResume();
				}
				mInBackground = false;
			}
		}
	}

	/**
	 * Notify every subscribed listeners that the host activity has been resumed.
	 */
	public void onBaseActionBarActivityResume(
			BaseActionBarActivity baseActionBarActivity) {
		if (!baseActionBarActivity.isBaseActionBarActivityOpened()) {
			if (mListeners != null) {
				for (ApplicationLifecycleCallbacks callbacks : mListeners) {
					callbacks.onApplicationResume();
				}
				mInBackground = false;
			}
		}
	}

	/**
	 * Notify every subscribed listeners that the host activity has been resumed.
	 */
	public void onBaseUnityPlayerActivityResume(
			BaseUnityPlayerActivity activity) {
		if (!activity.isBaseUnityPlayerActivityOpened()) {
			if (mListeners != null) {
				for (ApplicationLifecycleCallbacks callbacks : mListeners) {
					callbacks.onApplicationResume();
				}
				mInBackground = false;
			}
		}
	}

	/**
	 * Notify every subscribed listeners that the host activity has been resumed.
	 */
	public void onBaseNativeActivityResume(BaseNativeActivity activity) {
		if (!activity.isBaseNativeActivityOpened()) {
			if (mListeners != null) {
				for (ApplicationLifecycleCallbacks callbacks : mListeners) {
					callbacks.onApplicationResume();
				}
				mInBackground = false;
			}
		}
	}

	/**
	 * @return <code>true</code> if the app is running in background
	 */
	public boolean isApplicationInBackground() {
		return mInBackground;
	}

	/**
	 * Resets the opened flag before every start. A target with a component in this app's package
	 * counts as a base activity, the full-screen ad included.
	 */
	public void checkIfBaseActivity(Intent intent, Activity activity) {
		component = intent.getComponent();
		setIsBaseActivityOpened(false);
		// An implicit intent has a null component, so the flag stays false. getClassName is not
		// null-checked here.
		if (component != null && component.getPackageName() != null
				&& component.getPackageName().equals(activity.getPackageName())
				&& !component.getClassName().contains("FullScreenActivity")) {
			setIsBaseActivityOpened(true);
		} else if (component != null && component.getPackageName() != null
				&& component.getPackageName().equals(
						AdServerModel.getAppPackageName(activity))) {
			setIsBaseActivityOpened(true);
		}
	}

	public boolean getIsBaseActivityOpened() {
		return mBaseActivityOpened;
	}

	public void setIsBaseActivityOpened(boolean mBaseActivityOpened) {
		this.mBaseActivityOpened = mBaseActivityOpened;
	}

	public boolean isFullScreenRunning() {
		return isFullScreenRunning;
	}

	public void setFullScreenRunning(boolean isFullScreenRunning) {
		this.isFullScreenRunning = isFullScreenRunning;
	}

}
