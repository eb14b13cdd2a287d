// Stand-in for the HUD's cast receiver (EFB and local-network modes): joins the phone's cast server
// (CydeviaCastNative, TCP 7981, the format at the top of CydeviaCastNative.c) at the address the
// setting cast.phone.host names (this machine by default) and decodes the JPEG frames it serves.
package com.obdetia.xgps190.standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class CastReceiverStandIn {
	public static final int PORT = 7981;

	private final Thread mThread;
	private volatile boolean mRunning = true;
	private volatile Socket mSocket;
	private volatile Bitmap mLastFrame;
	private volatile int mFrames;
	private volatile int mFps;
	private volatile String mPhoneAddress;
	private volatile boolean mEnded;

	private CastReceiverStandIn(final String host) {
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The phone's server may not be up yet: the HUD keeps trying, as it does after
				// switching to a cast mode.
				while (mRunning) {
					try {
						receive(host);
					} catch (IOException e) {
						// not up yet, or gone: try again
					}
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "cast receiver");
		mThread.setDaemon(true);
		mThread.start();
	}

	/** Starts joining the phone's cast; cast.phone.host points at the phone (default: this machine). */
	public static CastReceiverStandIn join() {
		String host = System.getProperty("cast.phone.host");
		return new CastReceiverStandIn(host != null && host.length() > 0 ? host
				: InetAddress.getLoopbackAddress().getHostAddress());
	}

	private void receive(String host) throws IOException {
		Socket socket = new Socket();
		mSocket = socket;
		try {
			socket.connect(new InetSocketAddress(host, PORT), 1000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] header = new byte[12];
			in.readFully(header);
			if (header[0] != 'C' || header[1] != 'A' || header[2] != 'S' || header[3] != 'T') {
				throw new IOException("not a cast stream");
			}
			mFps = header[5] & 0xff;
			mPhoneAddress = (header[8] & 0xff) + "." + (header[9] & 0xff) + "." + (header[10] & 0xff) + "." + (header[11] & 0xff);
			mEnded = false;
			while (mRunning) {
				int length = in.readInt();
				in.readInt(); // frame number
				byte[] jpeg = new byte[length];
				in.readFully(jpeg);
				Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, length);
				if (frame != null) {
					mLastFrame = frame;
					mFrames++;
				}
			}
		} finally {
			mEnded = true;
			socket.close();
		}
	}

	/** Frames decoded so far. */
	public int getFrameCount() {
		return mFrames;
	}

	public Bitmap getLastFrame() {
		return mLastFrame;
	}

	/** The frame rate the phone announced. */
	public int getFps() {
		return mFps;
	}

	/** The phone address the stream header carries (0.0.0.0 until the phone knows its own). */
	public String getPhoneAddress() {
		return mPhoneAddress;
	}

	/** Whether the last stream joined has ended (the phone stopped the cast). */
	public boolean isEnded() {
		return mEnded;
	}

	public void leave() {
		mRunning = false;
		try {
			Socket socket = mSocket;
			if (socket != null) {
				socket.close();
			}
			mThread.join(2000);
		} catch (IOException | InterruptedException e) {
			// leaving anyway
		}
	}
}
