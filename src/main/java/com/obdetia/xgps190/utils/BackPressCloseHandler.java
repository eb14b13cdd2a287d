package com.obdetia.xgps190.utils;

import android.app.Activity;
import android.widget.Toast;

/**
 * Back twice within two seconds closes the activity; the first press only shows a hint.
 */
public class BackPressCloseHandler {
	private static final long INTERVAL = 2000;

	private final Activity mActivity;
	private long mBackKeyPressedTime = 0;
	private Toast mToast;

	public BackPressCloseHandler(Activity activity) {
		mActivity = activity;
	}

	public void onBackPressed() {
		long now = System.currentTimeMillis();
		if (now > mBackKeyPressedTime + INTERVAL) {
			mBackKeyPressedTime = now;
			mToast = Toast.makeText(mActivity, "Press back again to exit.", Toast.LENGTH_SHORT);
			mToast.show();
			return;
		}
		if (mToast != null) {
			mToast.cancel();
		}
		mActivity.finish();
	}
}
