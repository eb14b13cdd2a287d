// Stand-in for Android's screen capture (MediaProjection has no Robolectric shadow): its virtual
// display shows the app's own windows, drawn into the display's surface ten times a second and
// scaled to fit with transparent bars, as a mirrored display letterboxes the screen.
package com.obdetia.xgps190.standin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {
	static final long FRAME_INTERVAL = 100;

	@RealObject
	private MediaProjection mProjection;
	private final List<MediaProjection.Callback> mCallbacks = new ArrayList<>();
	private final List<Handler> mCallbackHandlers = new ArrayList<>();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mStopped;

	@Implementation
	protected void __constructor__(Context context, IMediaProjection impl) {
	}

	@Implementation
	protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
	}

	/**
	 * A null callback is stored as is, where the real method throws IllegalArgumentException.
	 */
	@Implementation
	protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
		mCallbacks.add(callback);
		mCallbackHandlers.add(handler != null ? handler : mMainHandler);
	}

	@Implementation
	protected void unregisterCallback(MediaProjection.Callback callback) {
		int index = mCallbacks.indexOf(callback);
		if (index >= 0) {
			mCallbacks.remove(index);
			mCallbackHandlers.remove(index);
		}
	}

	/**
	 * The flags, callback and handler are ignored: the display gets flag 0 and its
	 * VirtualDisplay.Callback is never called. No check is made that a MediaProjection.Callback
	 * was registered first, which recent Android releases require, throwing IllegalStateException
	 * otherwise.
	 */
	@Implementation
	protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
			Surface surface, VirtualDisplay.Callback callback, Handler handler) {
		if (mStopped) {
			throw new IllegalStateException("The projection was stopped");
		}
		DisplayManager displayManager = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
		final VirtualDisplay display = displayManager.createVirtualDisplay(name, width, height, dpi, surface, 0);
		mMainHandler.postDelayed(new FramePump(display, width, height), FRAME_INTERVAL);
		return display;
	}

	@Implementation
	protected void stop() {
		if (mStopped) {
			return;
		}
		mStopped = true;
		for (int i = 0; i < mCallbacks.size(); i++) {
			final MediaProjection.Callback callback = mCallbacks.get(i);
			mCallbackHandlers.get(i).post(new Runnable() {
				@Override
				public void run() {
					callback.onStop();
				}
			});
		}
	}

	/** Draws the shown windows into the display's surface until the display or projection ends. */
	private class FramePump implements Runnable {
		private final VirtualDisplay mDisplay;
		private final int mWidth;
		private final int mHeight;

		FramePump(VirtualDisplay display, int width, int height) {
			mDisplay = display;
			mWidth = width;
			mHeight = height;
		}

		@Override
		public void run() {
			if (mStopped || mDisplay.getToken() == null) {
				return;
			}
			Surface surface = mDisplay.getSurface();
			if (surface != null) {
				try {
					Canvas canvas = surface.lockCanvas(null);
					try {
						drawScreen(canvas, mWidth, mHeight);
					} finally {
						surface.unlockCanvasAndPost(canvas);
					}
				} catch (RuntimeException e) {
					// A released surface takes no more frames.
				}
			}
			mMainHandler.postDelayed(this, FRAME_INTERVAL);
		}
	}

	/** The screen (the shown windows, smaller ones centred) scaled to fit width x height. */
	static void drawScreen(Canvas canvas, int width, int height) {
		DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		float scale = Math.min((float) width / metrics.widthPixels, (float) height / metrics.heightPixels);
		canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.SRC);
		canvas.save();
		canvas.translate((width - metrics.widthPixels * scale) / 2, (height - metrics.heightPixels * scale) / 2);
		canvas.scale(scale, scale);
		canvas.clipRect(0, 0, metrics.widthPixels, metrics.heightPixels);
		for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (window.getVisibility() != View.VISIBLE || window.getWidth() == 0 || !window.isAttachedToWindow()) {
				continue;
			}
			canvas.save();
			canvas.translate((metrics.widthPixels - window.getWidth()) / 2f, (metrics.heightPixels - window.getHeight()) / 2f);
			window.draw(canvas);
			canvas.restore();
		}
		canvas.restore();
	}
}
