/*
 * Fragment base that accepts only a BaseFragmentActivity host and keeps it while attached. Before
 * any activity start, it passes the intent to BaseApplication.checkIfBaseActivity so the
 * application's opened flag describes the target.
 */
package net.lanvotor.adserverlibrary.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import net.lanvotor.adserverlibrary.activity.BaseFragmentActivity;
import net.lanvotor.adserverlibrary.app.BaseApplication;

public class BaseFragment extends Fragment {

	private BaseFragmentActivity mActivity;

	public BaseFragmentActivity getBaseActivity() {
		return mActivity;
	}

	@Override
	public void onAttach(Activity activity) {
		// Checked before super.onAttach, so a wrong host never gets attached.
		if (!(activity instanceof BaseFragmentActivity)) {
			throw new IllegalStateException(this.getClass().getSimpleName()
					+ " must be attached to a BaseFragmentActivity.");
		}

		mActivity = (BaseFragmentActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		// After detach, getBaseActivity returns null, and the start methods below would
		// dereference null.
		mActivity = null;
		super.onDetach();
	}
	
	/**
	 * The check runs before super.startActivity so the flag is set before the launch begins.
	 */
	@Override
    public void startActivity(Intent intent) {
		((BaseApplication) mActivity.getApplication()).checkIfBaseActivity(intent, mActivity);
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		((BaseApplication) mActivity.getApplication()).checkIfBaseActivity(intent, mActivity);
		super.startActivityForResult(intent, requestCode);
	}

}
