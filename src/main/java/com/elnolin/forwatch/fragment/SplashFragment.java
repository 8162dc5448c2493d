/*
 * Draws one page of the splash sequence as a full image; only the page flagged as last shows a
 * start button. Pressing it stores "splash" as false plus the app's version name and code in
 * shared preferences, then calls the StartupListener. newInstance sets the image id and last-page
 * flag, onSaveInstanceState saves both, and onCreate restores them. The listener is the hosting
 * activity when it implements the interface, unless one was set before onCreate.
 */
package com.elnolin.forwatch.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.elnolin.forwatch.R;
import com.elnolin.forwatch.utils.SharedPreferencesUtils;
import com.elnolin.forwatch.utils.EvleTixUtil;

public final class SplashFragment extends BaseFragment implements
		View.OnClickListener {
	private static final String KEY_CONTENT = "SplashFragment:Content";
	private static final String KEY_LAST_SPLASH = "SplashFragment:LastSplash";

	private int mImgaeId;
	private View mView;
	private boolean mLastSplashFragment;
	private Context mContext;
	private StartupListener mStartupListener;

	/**
	 * Values are set on fields, not arguments. onSaveInstanceState keeps the image id and the
	 * last-page flag, so both are restored after recreation.
	 */
	public static SplashFragment newInstance(int imgaeId,
			boolean lastSplashFragment) {
		SplashFragment fragment = new SplashFragment();
		fragment.mImgaeId = imgaeId;
		fragment.mLastSplashFragment = lastSplashFragment;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores only when the saved bundle holds the image id; the last-page flag is saved
		// alongside it.
		if (null != savedInstanceState
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			mImgaeId = savedInstanceState.getInt(KEY_CONTENT);
			mLastSplashFragment = savedInstanceState.getBoolean(KEY_LAST_SPLASH);
		}
		mContext = getActivity();
		// A listener set through setStartupListener before onCreate is kept; otherwise the
		// activity is used if it implements StartupListener.
		if (mStartupListener == null && getActivity() instanceof StartupListener) {
			mStartupListener = (StartupListener) getActivity();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (null == mView) {
			mView = inflater.inflate(R.layout.fragment_splash, null);
			mView.findViewById(R.id.splash_image).setBackgroundResource(
					mImgaeId);
			ImageButton startup = (ImageButton) mView.findViewById(R.id.startup);
			if (mLastSplashFragment) {
				startup.setVisibility(View.VISIBLE);
				startup.setOnClickListener(this);
			} else {
				startup.setVisibility(View.GONE);
			}
		}

		// The cached view may still be attached to a previous parent, and a view can have only one
		// parent, so it is detached before being returned.
		ViewGroup parent = (ViewGroup) mView.getParent();
		if (parent != null) {
			parent.removeView(mView);
		}
		return mView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_CONTENT, mImgaeId);
		outState.putBoolean(KEY_LAST_SPLASH, mLastSplashFragment);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.startup:
			startup();
			break;

		default:
			break;
		}
	}

	private void startup() {
		SharedPreferencesUtils.getInstance(getActivity()).putBoolean("splash",
				false);
		String versionName = EvleTixUtil.getVersionName(mContext);
		SharedPreferencesUtils.getInstance(getActivity()).putString(
				"version_name", versionName);
		// The version code is stored as text because it is written with putString.
		String versionCode = String
				.valueOf(EvleTixUtil.getVersionCode(mContext));
		SharedPreferencesUtils.getInstance(getActivity()).putString(
				"version_code", versionCode);
		// With no listener the preferences are still written, but nothing else happens.
		if (null != getStartupListener()) {
			getStartupListener().startup();
		}
	}

	public StartupListener getStartupListener() {
		return mStartupListener;
	}

	public void setStartupListener(StartupListener startupListener) {
		this.mStartupListener = startupListener;
	}

	public interface StartupListener {

		public void startup();
	}
}
