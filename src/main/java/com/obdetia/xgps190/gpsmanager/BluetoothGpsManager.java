/*
 * enable starts one "XGPS link" thread that runs runLink. That thread connects, sends each chunk
 * it reads into the shared XGPSParser singleton, and reports connecting, connected and errors to
 * the listener. disable clears mEnabled and closes the socket, which ends a blocking connect or
 * read in that thread. write, and the command helpers built on it, share the socket's output
 * stream under this object's lock, so they fail with false unless a link is up.
 */
package com.obdetia.xgps190.gpsmanager;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.obdetia.xgps190.listener.XGPSListener;
import com.obdetia.xgps190.utils.DLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The link to the receiver: a classic Bluetooth RFCOMM (SPP) socket to the bonded device. A
 * thread connects, retrying up to the given count, and feeds what it reads to XGPSParser, which
 * reports each update to the listener. Commands are written to the same socket.
 */
public class BluetoothGpsManager {
	/**
	 * The service record UUID used to find the receiver's serial-port channel.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * The pause, in milliseconds, between one failed connect attempt and the next.
	 */
	private static final int RETRY_DELAY_MS = 1000;
	/**
	 * Room given to the parser's command builders, each of which returns how many bytes it filled.
	 */
	private static final int COMMAND_BUFFER_SIZE = 64;

	private final Service mCallingService;
	private final String mGpsDeviceAddress;
	private final int mMaxConnectionRetries;
	private final XGPSListener mXgpsListener;

	private BluetoothDevice mGpsDevice = null;
	private BluetoothSocket mGpsSocket = null;
	private OutputStream mOutputStream = null;
	private Thread mConnectionThread = null;
	/**
	 * Volatile because the link thread reads these flags while other threads set them.
	 */
	private volatile boolean mEnabled = false;
	private volatile boolean mRunning = false;

	public volatile boolean connected = false;

	public BluetoothGpsManager(Service callingService, String deviceAddress, int maxRetries, XGPSListener listener) {
		mCallingService = callingService;
		mGpsDeviceAddress = deviceAddress;
		mMaxConnectionRetries = maxRetries;
		mXgpsListener = listener;
		// The parser is a singleton, so building another manager moves its reports to that
		// manager's listener.
		XGPSParser.getInstance().setXGPSListener(listener);
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public boolean isRunning() {
		return mRunning;
	}

	public BluetoothDevice getCurrentDevice() {
		return mGpsDevice;
	}

	public synchronized boolean enable() {
		if (mEnabled) {
			return true;
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			DLog.e("Bluetooth is off, the receiver link stays disabled");
			return false;
		}
		// Chosen once per enable; later attempts reuse the same device.
		mGpsDevice = findDevice(adapter);
		mEnabled = true;
		mConnectionThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runLink();
			}
		}, "XGPS link");
		mConnectionThread.start();
		return true;
	}

	public synchronized void disable() {
		mEnabled = false;
		// Closing the socket makes a blocked connect or read throw. runLink then sees mEnabled
		// false and does not report that exception.
		closeSocket();
		if (mConnectionThread != null) {
			mConnectionThread.interrupt();
			mConnectionThread = null;
		}
	}

	private BluetoothDevice findDevice(BluetoothAdapter adapter) {
		try {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				if (device.getAddress().equals(mGpsDeviceAddress)) {
					return device;
				}
			}
		} catch (SecurityException e) {
			mXgpsListener.throwException(e);
		}
		// Used when the address is not bonded, or when listing bonded devices is refused.
		return adapter.getRemoteDevice(mGpsDeviceAddress);
	}

	/**
	 * Connects, reads until the link ends, and tells the listener. When the link was up, or when
	 * every retry failed, the manager ends disabled and reports connected(false).
	 */
	private void runLink() {
		int retries = 0;
		while (mEnabled) {
			mXgpsListener.connecting(mGpsDevice);
			try {
				BluetoothSocket socket = mGpsDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				// Stored before connect, so disable can close the socket while the connect is
				// still blocking.
				mGpsSocket = socket;
				socket.connect();
				InputStream in = socket.getInputStream();
				mOutputStream = socket.getOutputStream();
				// Covers a disable that happened while connect was blocking.
				if (!mEnabled) {
					break;
				}
				mRunning = true;
				connected = true;
				mXgpsListener.connected(true, 0);

				byte[] buffer = new byte[1024];
				int read;
				// A read of -1 (end of stream) ends the link. A read of 0 bytes is skipped rather
				// than passed to the parser.
				while (mEnabled && (read = in.read(buffer)) >= 0) {
					if (read > 0) {
						XGPSParser.getInstance().handleInputStream(buffer, read);
					}
				}
			} catch (IOException e) {
				if (mEnabled) {
					mXgpsListener.throwException(e);
				}
			} catch (SecurityException e) {
				mXgpsListener.throwException(e);
			} finally {
				closeSocket();
			}

			// A link that was up and then dropped is not retried; it ends the thread.
			if (connected) {
				break;
			}
			// With mMaxConnectionRetries 2, failures push retries to 1, then 2, then 3, and only 3
			// > 2 stops the loop. That makes three attempts in all, with a one-second pause
			// between them.
			if (++retries > mMaxConnectionRetries) {
				break;
			}
			try {
				Thread.sleep(RETRY_DELAY_MS);
			} catch (InterruptedException e) {
				break;
			}
		}

		boolean wasConnected = connected;
		connected = false;
		mRunning = false;
		synchronized (this) {
			// Only the thread that is still current disables the manager, so a link thread that
			// ends late cannot switch off a newer enable.
			if (mConnectionThread == Thread.currentThread()) {
				mEnabled = false;
				mConnectionThread = null;
			}
		}
		// A disable or an interrupted pause before any link came up ends here without reporting
		// connected(false).
		if (wasConnected || retries > mMaxConnectionRetries) {
			mXgpsListener.connected(false, 0);
		}
	}

	/**
	 * Synchronized with write, so a write never uses a stream while it is being closed.
	 */
	private synchronized void closeSocket() {
		mOutputStream = null;
		if (mGpsSocket != null) {
			try {
				mGpsSocket.close();
			} catch (IOException e) {
				DLog.e("closing the receiver socket: " + e.getMessage());
			}
			mGpsSocket = null;
		}
	}

	/**
	 * Writes length bytes of buffer to the receiver; false when it is not connected.
	 */
	public synchronized boolean write(byte[] buffer, int length) {
		if (mOutputStream == null || !connected) {
			return false;
		}
		try {
			mOutputStream.write(buffer, 0, length);
			mOutputStream.flush();
			return true;
		} catch (IOException e) {
			mXgpsListener.throwException(e);
			return false;
		}
	}

	/**
	 * ledCmd: LED level, activity level, then optional blink rate and colour bytes.
	 */
	public void sendLedCommand(byte[] ledCmd) {
		byte[] buffer = new byte[COMMAND_BUFFER_SIZE];
		write(buffer, XGPSParser.getInstance().SetLedCommand(buffer, ledCmd));
	}

	public void GetCharingInfo() {
		byte[] buffer = new byte[COMMAND_BUFFER_SIZE];
		write(buffer, XGPSParser.getInstance().ChargingInfo(buffer));
	}

	public void SetSatInfo() {
		byte[] buffer = new byte[COMMAND_BUFFER_SIZE];
		write(buffer, XGPSParser.getInstance().SetSatInfomation(buffer));
	}

	/**
	 * Sends command id with length bytes of data, in the receiver's frame (see adsb-parser-jni.c).
	 */
	public boolean sendCommandToDevice(int command, byte[] data, int length) {
		// Room for the command byte, the data and two CRC bytes.
		byte[] message = new byte[length + 3];
		message[0] = (byte) command;
		if (length > 0) {
			System.arraycopy(data, 0, message, 1, length);
		}
		// GDL 90 CRC-16-CCITT: crc = table[crc >> 8] ^ (crc << 8) ^ byte, table of polynomial 0x1021
		int crc = 0;
		// The CRC covers the command byte and the data, which is length + 1 bytes.
		for (int i = 0; i <= length; i++) {
			// The table entry for the high byte is computed here by shifting it eight times,
			// instead of being looked up. For the first byte crc is 0, so the entry is 0; for
			// command 0x10 crc becomes 0x0010.
			int entry = crc & 0xFF00;
			for (int bit = 0; bit < 8; bit++) {
				entry = (entry & 0x8000) != 0 ? (entry << 1) ^ 0x1021 : entry << 1;
			}
			crc = (entry ^ (crc << 8) ^ (message[i] & 0xFF)) & 0xFFFF;
		}
		// The CRC goes into the message low byte first.
		message[length + 1] = (byte) crc;
		message[length + 2] = (byte) (crc >> 8);

		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x7E);
		for (byte b : message) {
			// Flag and escape bytes inside the frame are stuffed: 0x7E becomes 0x7D 0x5E and 0x7D
			// becomes 0x7D 0x5D. So a frame is at least length + 5 bytes long.
			if (b == 0x7E || b == 0x7D) {
				frame.write(0x7D);
				frame.write(b ^ 0x20);
			} else {
				frame.write(b);
			}
		}
		frame.write(0x7E);
		byte[] bytes = frame.toByteArray();
		return write(bytes, bytes.length);
	}
}
