// Stand-in for Android's media projection service (no Robolectric shadow exists): the user's
// consent to screen capture is given at once, and a granted result yields a ShadowMediaProjection.
package com.obdetia.xgps190.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {
	/** Action of the consent request the app starts for a result. */
	public static final String ACTION_CONSENT = "com.obdetia.xgps190.standin.SCREEN_CAPTURE_CONSENT";

	@Implementation
	protected Intent createScreenCaptureIntent() {
		// The consent screen answers once the app has started it for a result.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				answerConsentRequests();
			}
		});
		return new Intent(ACTION_CONSENT);
	}

	@Implementation
	protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
		if (resultCode != Activity.RESULT_OK || resultData == null
				|| resultData.getExtras() == null
				|| resultData.getExtras().getBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION) == null) {
			return null;
		}
		return new MediaProjection(RuntimeEnvironment.getApplication(), null);
	}

	/** The result data of a granted consent, as the system's consent screen returns it. */
	public static Intent grant() {
		Intent grant = new Intent();
		Bundle extras = new Bundle();
		extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
		return grant.putExtras(extras);
	}

	/** Grants every pending consent request of the shown activities. */
	static void answerConsentRequests() {
		for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
			View content = window.findViewById(android.R.id.content);
			Activity activity = content == null ? null : activityOf(content.getContext());
			if (activity == null) {
				continue;
			}
			ShadowActivity shadow = shadowOf(activity);
			ShadowActivity.IntentForResult request = shadow.peekNextStartedActivityForResult();
			if (request != null && ACTION_CONSENT.equals(request.intent.getAction())) {
				shadow.getNextStartedActivityForResult();
				shadow.receiveResult(request.intent, Activity.RESULT_OK, grant());
			}
		}
	}

	private static Activity activityOf(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}
}
