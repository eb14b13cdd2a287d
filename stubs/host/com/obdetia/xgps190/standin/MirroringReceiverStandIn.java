// Stand-in for a cast receiver of com.cydevia.cast.MirroringService: a loopback TCP server that
// takes the phone's H.264 stream (the packet format at the top of CydeviaCast.c), answers each
// heartbeat with a heartbeat, and records the H.264 NAL unit types it receives.
package com.obdetia.xgps190.standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class MirroringReceiverStandIn {
	public static final int TYPE_VIDEO = 0;
	public static final int TYPE_CODEC_CONFIG = 1;
	public static final int TYPE_HEARTBEAT = 2;
	private static final int HEADER_SIZE = 128;

	private final ServerSocket mServer;
	private final Thread mThread;
	private volatile Socket mPhone;
	private volatile boolean mAnswering = true;
	private volatile int mHeartbeats;
	private final List<Integer> mNalTypes = new ArrayList<>();
	private final List<Integer> mPacketTypes = new ArrayList<>();

	public MirroringReceiverStandIn() throws IOException {
		mServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					serve();
				} catch (IOException e) {
					// the phone or the test closed the link
				}
			}
		}, "mirroring receiver");
		mThread.setDaemon(true);
		mThread.start();
	}

	public String getHost() {
		return mServer.getInetAddress().getHostAddress();
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	private void serve() throws IOException {
		Socket phone = mServer.accept();
		mPhone = phone;
		DataInputStream in = new DataInputStream(phone.getInputStream());
		OutputStream out = phone.getOutputStream();
		byte[] header = new byte[HEADER_SIZE];
		while (true) {
			in.readFully(header);
			if (header[0] != 'C' || header[1] != 'Y' || header[2] != 'D' || header[3] != 'C') {
				throw new IOException("not a cast packet");
			}
			int type = header[4];
			int length = ((header[8] & 0xff) << 24) | ((header[9] & 0xff) << 16) | ((header[10] & 0xff) << 8) | (header[11] & 0xff);
			byte[] payload = new byte[length];
			in.readFully(payload);
			synchronized (this) {
				mPacketTypes.add(type);
				if (type != TYPE_HEARTBEAT) {
					// Annex B: each NAL unit follows a 00 00 01 start code.
					for (int i = 0; i + 3 < length; i++) {
						if (payload[i] == 0 && payload[i + 1] == 0 && payload[i + 2] == 1) {
							mNalTypes.add(payload[i + 3] & 0x1f);
						}
					}
				}
			}
			if (type == TYPE_HEARTBEAT) {
				mHeartbeats++;
				if (mAnswering) {
					byte[] answer = new byte[HEADER_SIZE];
					System.arraycopy(header, 0, answer, 0, 8);
					out.write(answer);
					out.flush();
				}
			}
		}
	}

	/** Packet types received, in order. */
	public synchronized List<Integer> getPacketTypes() {
		return new ArrayList<>(mPacketTypes);
	}

	/** H.264 NAL unit types received in video and codec-config packets, in order. */
	public synchronized List<Integer> getNalTypes() {
		return new ArrayList<>(mNalTypes);
	}

	public int getHeartbeats() {
		return mHeartbeats;
	}

	/** Whether heartbeats are answered (a receiver that hangs stops answering). */
	public void setAnswering(boolean answering) {
		mAnswering = answering;
	}

	public void close() throws IOException {
		mServer.close();
		Socket phone = mPhone;
		if (phone != null) {
			phone.close();
		}
	}
}
