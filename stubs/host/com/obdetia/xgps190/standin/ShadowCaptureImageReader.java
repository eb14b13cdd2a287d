// Stand-in for the ImageReader a screen capture renders into (Robolectric's native one hands out
// empty images and never runs out of them): what is drawn into its surface becomes an RGBA image
// that the reader's listener is told about, at most maxImages held open at a time.
package com.obdetia.xgps190.standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.camera2.MultiResolutionImageReader;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

@Implements(ImageReader.class)
public class ShadowCaptureImageReader {
	@RealObject
	private ImageReader mReader;
	private int mWidth;
	private int mHeight;
	private int mFormat;
	private int mMaxImages;
	private int mOpenImages;
	private boolean mClosed;
	private final ArrayDeque<ByteBuffer> mQueued = new ArrayDeque<>();
	private ImageReader.OnImageAvailableListener mListener;
	private Handler mHandler;
	private Surface mSurface;

	@Implementation
	protected void __constructor__(int width, int height, int format, int maxImages, long usage,
			MultiResolutionImageReader parent) {
		mWidth = width;
		mHeight = height;
		mFormat = format;
		mMaxImages = maxImages;
	}

	@Implementation
	protected int getWidth() {
		return mWidth;
	}

	@Implementation
	protected int getHeight() {
		return mHeight;
	}

	@Implementation
	protected int getImageFormat() {
		return mFormat;
	}

	@Implementation
	protected int getMaxImages() {
		return mMaxImages;
	}

	@Implementation
	protected synchronized Surface getSurface() {
		if (mSurface == null) {
			mSurface = new CaptureSurface();
		}
		return mSurface;
	}

	@Implementation
	protected synchronized void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
		mListener = listener;
		// On a thread with no looper and no handler given, this fails inside Handler rather than
		// with the IllegalArgumentException a real ImageReader throws.
		mHandler = listener == null ? null : handler != null ? handler : new Handler(Looper.myLooper());
	}

	@Implementation
	protected synchronized Image acquireLatestImage() {
		while (mQueued.size() > 1) {
			mQueued.removeFirst();
		}
		return acquireNextImage();
	}

	@Implementation
	protected synchronized Image acquireNextImage() {
		if (mClosed) {
			throw new IllegalStateException("ImageReader is closed");
		}
		if (mQueued.isEmpty()) {
			return null;
		}
		if (mOpenImages >= mMaxImages) {
			throw new IllegalStateException("maxImages (" + mMaxImages + ") has already been acquired");
		}
		mOpenImages++;
		return new CaptureImage(mQueued.removeFirst());
	}

	/**
	 * Images already acquired keep their pixels and close normally after this, whereas a closed
	 * real ImageReader makes them throw IllegalStateException.
	 */
	@Implementation
	protected synchronized void close() {
		mClosed = true;
		mListener = null;
		mQueued.clear();
	}

	private synchronized void imageClosed() {
		mOpenImages--;
	}

	private void queue(ByteBuffer pixels) {
		final ImageReader.OnImageAvailableListener listener;
		Handler handler;
		synchronized (this) {
			if (mClosed) {
				return;
			}
			mQueued.addLast(pixels);
			while (mQueued.size() > mMaxImages) {
				mQueued.removeFirst();
			}
			listener = mListener;
			handler = mHandler;
		}
		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onImageAvailable(mReader);
				}
			});
		}
	}

	/** The reader's producer side: each posted canvas becomes one queued image. */
	private class CaptureSurface extends Surface {
		private Bitmap mBitmap;

		@Override
		public Canvas lockCanvas(Rect inOutDirty) {
			if (mBitmap == null) {
				mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			}
			return new Canvas(mBitmap);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			ByteBuffer pixels = ByteBuffer.allocateDirect(mBitmap.getByteCount());
			mBitmap.copyPixelsToBuffer(pixels);
			pixels.rewind();
			queue(pixels);
		}
	}

	private class CaptureImage extends Image {
		private final long mTimestamp = SystemClock.elapsedRealtimeNanos();
		private final ByteBuffer mPixels;
		private boolean mImageClosed;

		CaptureImage(ByteBuffer pixels) {
			mPixels = pixels;
		}

		@Override
		public int getFormat() {
			return mFormat;
		}

		@Override
		public int getWidth() {
			return mWidth;
		}

		@Override
		public int getHeight() {
			return mHeight;
		}

		@Override
		public long getTimestamp() {
			return mTimestamp;
		}

		@Override
		public int getTransform() {
			return 0;
		}

		@Override
		public int getScalingMode() {
			return 0;
		}

		@Override
		public Plane[] getPlanes() {
			// There is a single plane of ARGB_8888 bitmap bytes whatever format the reader was
			// built with, and its rows are exactly width * 4 long; a real reader gives the planes
			// of its format, and RGBA rows there may be padded.
			return new Plane[] {new Plane() {
				@Override
				public int getRowStride() {
					return mWidth * 4;
				}

				@Override
				public int getPixelStride() {
					return 4;
				}

				@Override
				public ByteBuffer getBuffer() {
					return mPixels;
				}
			}};
		}

		@Override
		public void close() {
			if (!mImageClosed) {
				mImageClosed = true;
				imageClosed();
			}
		}
	}
}
