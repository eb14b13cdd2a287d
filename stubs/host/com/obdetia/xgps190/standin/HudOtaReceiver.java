// Stand-in for the HUD's OTA receiver (tests and launcher only): takes the update image on TCP 7980 and checks that
// it got as many bytes as the SoftwareUpdateCommandPacket announced.
package com.obdetia.xgps190.standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Each connection is one transfer: it ends at end of stream, and its {@link Result} (bytes
 * received against the size the HUD stand-in was announced) is kept for {@link #awaitResult(long)}.
 */
public final class HudOtaReceiver {
	public static final int PORT = 7980;

	public static final class Result {
		public final long expected;
		public final long received;

		Result(long expected, long received) {
			this.expected = expected;
			this.received = received;
		}

		public boolean isComplete() {
			return expected > 0 && received == expected;
		}

		@Override
		public String toString() {
			return "received " + received + " of " + expected + " bytes";
		}
	}

	private static final Object sLock = new Object();
	private static ServerSocket sServer;
	private static Socket sClient;
	private static Result sResult;

	private HudOtaReceiver() {
	}

	public static void start() throws IOException {
		synchronized (sLock) {
			if (sServer != null) {
				return;
			}
			ServerSocket server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
			sServer = server;
			sResult = null;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		}, "HudOtaReceiver");
		thread.setDaemon(true);
		thread.start();
	}

	public static void stop() {
		synchronized (sLock) {
			closeQuietly(sServer);
			sServer = null;
			closeQuietly(sClient);
		}
	}

	/** Waits for the end of the next transfer; null if none ended in time. */
	public static Result awaitResult(long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (sLock) {
			while (sResult == null && System.currentTimeMillis() < end) {
				sLock.wait(Math.max(1, end - System.currentTimeMillis()));
			}
			return sResult;
		}
	}

	private static void acceptLoop() {
		while (true) {
			ServerSocket server;
			synchronized (sLock) {
				server = sServer;
			}
			if (server == null) {
				return;
			}
			try {
				Socket client = server.accept();
				synchronized (sLock) {
					sClient = client;
				}
				receive(client);
			} catch (IOException e) {
				// closed by stop(), or the transfer broke off
			}
		}
	}

	private static void receive(Socket client) {
		// what SoftwareUpdateCommandPacket announced to the HUD
		long expected = HudStandIn.get() != null ? HudStandIn.get().announcedUpdateSize : -1;
		long received = 0;
		byte[] buffer = new byte[16 * 1024];
		try (InputStream in = client.getInputStream()) {
			int count;
			while ((count = in.read(buffer)) != -1) {
				received += count;
			}
		} catch (IOException e) {
			// a cancelled or broken transfer still reports what arrived
		} finally {
			closeQuietly(client);
			synchronized (sLock) {
				sClient = null;
				sResult = new Result(expected, received);
				sLock.notifyAll();
			}
		}
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
