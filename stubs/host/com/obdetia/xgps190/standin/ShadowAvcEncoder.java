// Stand-in for the device's H.264 (video/avc) surface encoder, which the host lacks: the codec's
// input surface takes the frames drawn into it, and each frame comes out as an H.264 baseline IDR
// picture (SPS and PPS first, as the codec-config buffer). The pictures are coarse: every 16x16
// macroblock is coded as Intra16x16 DC prediction plus its mean luma (grey, no chroma detail).
package com.obdetia.xgps190.standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

@Implements(MediaCodec.class)
public class ShadowAvcEncoder extends ShadowMediaCodec {
	/** The largest frame the stand-in encodes (one luma byte a pixel goes in). */
	static final int MAX_PIXELS = 1280 * 720;

	@RealObject
	private MediaCodec mCodec;
	private AvcCodec mAvc;

	@Implementation
	@Override
	protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
		if (encoder && nameIsType && MediaFormat.MIMETYPE_VIDEO_AVC.equals(name)) {
			mAvc = new AvcCodec();
			ShadowMediaCodec.addEncoder(name, new CodecConfig(MAX_PIXELS, 512 * 1024, mAvc));
		}
		super.__constructor__(name, nameIsType, encoder);
	}

	@Implementation
	protected Surface createInputSurface() {
		if (mAvc == null || mAvc.mWidth == 0) {
			throw new IllegalStateException("createInputSurface needs a configured video encoder");
		}
		return new InputSurface(mCodec, mAvc.mWidth, mAvc.mHeight);
	}

	/** The encoder's input surface: each posted canvas becomes one input frame (its luma plane). */
	static class InputSurface extends Surface {
		private final MediaCodec mTarget;
		private final Bitmap mBitmap;
		private final int[] mPixels;
		private boolean mConfigSent;

		InputSurface(MediaCodec codec, int width, int height) {
			mTarget = codec;
			mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			mPixels = new int[width * height];
		}

		@Override
		public Canvas lockCanvas(Rect inOutDirty) {
			return new Canvas(mBitmap);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			try {
				if (!mConfigSent) {
					int index = mTarget.dequeueInputBuffer(0);
					if (index < 0) {
						return;
					}
					mTarget.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
					mConfigSent = true;
				}
				int index = mTarget.dequeueInputBuffer(0);
				if (index < 0) {
					return;
				}
				ByteBuffer input = mTarget.getInputBuffer(index);
				input.clear();
				mBitmap.getPixels(mPixels, 0, mBitmap.getWidth(), 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
				for (int pixel : mPixels) {
					int r = (pixel >> 16) & 0xff, g = (pixel >> 8) & 0xff, b = pixel & 0xff;
					input.put((byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
				}
				mTarget.queueInputBuffer(index, 0, mPixels.length, SystemClock.uptimeMillis() * 1000,
						MediaCodec.BUFFER_FLAG_KEY_FRAME);
			} catch (IllegalStateException e) {
				// Not started yet, or stopped: the frame is dropped as a real encoder would.
			}
		}
	}

	/** Turns an empty input into SPS + PPS and a luma plane into one IDR picture (Annex B). */
	static class AvcCodec implements CodecConfig.Codec {
		static final int QP = 28;
		int mWidth;
		int mHeight;
		private int mIdrId;

		@Override
		public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
			mWidth = format.getInteger(MediaFormat.KEY_WIDTH);
			mHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
		}

		@Override
		public void process(ByteBuffer in, ByteBuffer out) {
			if (!in.hasRemaining()) {
				nal(out, 0x67, sps());
				nal(out, 0x68, pps());
			} else {
				nal(out, 0x65, idr(in));
			}
		}

		private byte[] sps() {
			int mbW = (mWidth + 15) / 16, mbH = (mHeight + 15) / 16;
			Bits b = new Bits();
			b.u(8, 66); // baseline
			b.u(8, 0xC0); // constraint_set0, constraint_set1
			b.u(8, 31);
			b.ue(0); // seq_parameter_set_id
			b.ue(0); // log2_max_frame_num_minus4
			b.ue(2); // pic_order_cnt_type
			b.ue(1); // max_num_ref_frames
			b.u(1, 0);
			b.ue(mbW - 1);
			b.ue(mbH - 1);
			b.u(1, 1); // frame_mbs_only_flag
			b.u(1, 1); // direct_8x8_inference_flag
			boolean crop = mbW * 16 != mWidth || mbH * 16 != mHeight;
			b.u(1, crop ? 1 : 0);
			if (crop) {
				b.ue(0);
				b.ue((mbW * 16 - mWidth) / 2);
				b.ue(0);
				b.ue((mbH * 16 - mHeight) / 2);
			}
			b.u(1, 0); // vui_parameters_present_flag
			return b.trailing();
		}

		private byte[] pps() {
			Bits b = new Bits();
			b.ue(0);
			b.ue(0);
			b.u(1, 0); // CAVLC
			b.u(1, 0);
			b.ue(0); // one slice group
			b.ue(0);
			b.ue(0);
			b.u(1, 0);
			b.u(2, 0);
			b.se(QP - 26); // pic_init_qp_minus26
			b.se(0);
			b.se(0);
			b.u(1, 1); // deblocking_filter_control_present_flag
			b.u(1, 0);
			b.u(1, 0);
			return b.trailing();
		}

		private byte[] idr(ByteBuffer luma) {
			int mbW = (mWidth + 15) / 16, mbH = (mHeight + 15) / 16;
			int base = luma.position();
			int[] recon = new int[mbW * mbH];
			Bits b = new Bits();
			b.ue(0); // first_mb_in_slice
			b.ue(7); // I slice
			b.ue(0);
			b.u(4, 0); // frame_num
			b.ue(mIdrId);
			mIdrId = (mIdrId + 1) & 0xffff;
			b.u(1, 0); // no_output_of_prior_pics_flag
			b.u(1, 0); // long_term_reference_flag
			b.se(0); // slice_qp_delta
			b.ue(1); // deblocking off
			for (int my = 0; my < mbH; my++) {
				for (int mx = 0; mx < mbW; mx++) {
					int sum = 0, count = 0;
					for (int y = my * 16; y < Math.min(my * 16 + 16, mHeight); y++) {
						for (int x = mx * 16; x < Math.min(mx * 16 + 16, mWidth); x++) {
							sum += luma.get(base + y * mWidth + x) & 0xff;
							count++;
						}
					}
					int target = (sum + count / 2) / count;
					int pred;
					if (mx > 0 && my > 0) {
						pred = (recon[my * mbW + mx - 1] + recon[(my - 1) * mbW + mx] + 1) >> 1;
					} else if (mx > 0) {
						pred = recon[my * mbW + mx - 1];
					} else if (my > 0) {
						pred = recon[(my - 1) * mbW + mx];
					} else {
						pred = 128;
					}
					// At QP 28 a lone Intra16x16 DC level L adds exactly L to every luma sample.
					int level = target - pred;
					recon[my * mbW + mx] = target;
					b.ue(3); // I_16x16, DC prediction, no coded AC or chroma
					b.ue(0); // intra_chroma_pred_mode DC
					b.se(0); // mb_qp_delta
					dcLevel(b, level);
				}
			}
			return b.trailing();
		}

		/** CAVLC of an Intra16x16DCLevel block whose only coefficient is the first (nC = 0). */
		private static void dcLevel(Bits b, int level) {
			if (level == 0) {
				b.u(1, 1); // TotalCoeff 0
				return;
			}
			if (Math.abs(level) == 1) {
				b.u(2, 1); // TotalCoeff 1, one trailing one
				b.u(1, level < 0 ? 1 : 0);
			} else {
				b.u(6, 5); // TotalCoeff 1, no trailing ones
				int code = (level > 0 ? 2 * level - 2 : -2 * level - 1) - 2;
				if (code < 14) {
					b.u(code + 1, 1);
				} else if (code < 30) {
					b.u(15, 1);
					b.u(4, code - 14);
				} else {
					b.u(16, 1);
					b.u(12, code - 30);
				}
			}
			b.u(1, 1); // total_zeros 0
		}

		private static void nal(ByteBuffer out, int header, byte[] rbsp) {
			out.put(new byte[] {0, 0, 0, 1, (byte) header});
			int zeros = 0;
			for (byte value : rbsp) {
				if (zeros >= 2 && (value & 0xff) <= 3) {
					out.put((byte) 3);
					zeros = 0;
				}
				out.put(value);
				zeros = value == 0 ? zeros + 1 : 0;
			}
		}
	}

	/** An RBSP bit writer. */
	static class Bits {
		private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
		private int mCurrent;
		private int mCount;

		void u(int bits, int value) {
			for (int i = bits - 1; i >= 0; i--) {
				mCurrent = (mCurrent << 1) | ((value >>> i) & 1);
				if (++mCount == 8) {
					mOut.write(mCurrent);
					mCurrent = 0;
					mCount = 0;
				}
			}
		}

		void ue(int value) {
			int length = 32 - Integer.numberOfLeadingZeros(value + 1);
			u(length - 1, 0);
			u(length, value + 1);
		}

		void se(int value) {
			ue(value <= 0 ? -2 * value : 2 * value - 1);
		}

		byte[] trailing() {
			u(1, 1);
			while (mCount != 0) {
				u(1, 0);
			}
			return mOut.toByteArray();
		}
	}
}
