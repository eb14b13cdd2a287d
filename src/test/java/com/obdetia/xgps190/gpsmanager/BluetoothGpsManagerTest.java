/*
 * Tests BluetoothGpsManager on Robolectric's Bluetooth shadows: a bonded XGPS190 device, a socket
 * whose input the test feeds and whose output it reads, and the XGPSParserTest.Recorder listener,
 * whose latches mark connect, location and disconnect. The first test enables a manager directly,
 * feeds an NMEA sentence, checks the parsed position, checks the bytes two commands write, then
 * disables the manager. The second starts BluetoothGpsProviderService and lets a message create
 * the manager stored in CommonValue. It then checks that destroying the service disables the
 * manager, clears it and leaves no later reconnect. tearDown disables any manager and clears
 * CommonValue's reference, so tests do not share a link.
 */
package com.obdetia.xgps190.gpsmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.obdetia.xgps190.common.CommonValue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothGpsManagerTest {
	private static final String ADDRESS = "00:1C:88:30:12:45";
	private BluetoothGpsManager mManager;

	@After
	public void tearDown() {
		if (mManager != null) {
			mManager.disable();
		}
		CommonValue.getInstance().gpsManager = null;
	}

	@Test
	public void readLoopFeedsTheParserAndCommandsGoOutOnTheSocket() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("XGPS190-12345");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		// The test reads this socket's feeder and sink below, so it must be the socket the manager
		// connects over.
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

		XGPSParserTest.Recorder listener = new XGPSParserTest.Recorder();
		mManager = new BluetoothGpsManager(Robolectric.buildService(BluetoothGpsProviderService.class).get(),
				ADDRESS, 2, listener);
		CommonValue.getInstance().gpsManager = mManager;
		assertTrue(mManager.enable());
		// Allows up to 5 s for the connect callback.
		assertTrue(listener.connectedLatch.await(5, TimeUnit.SECONDS));
		assertTrue(mManager.connected);
		assertEquals(device, mManager.getCurrentDevice());

		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		// 5130.0000,N is 51 degrees 30 minutes, and 00007.5000,W is 0 degrees 7.5 minutes; the two
		// assertions below read these back.
		feeder.write(XGPSParserTest.nmea("GPRMC,080000.00,A,5130.0000,N,00007.5000,W,005.0,180.0,010125,,")
				.getBytes(StandardCharsets.US_ASCII));
		feeder.flush();
		assertTrue(listener.locationLatch.await(5, TimeUnit.SECONDS));
		assertEquals(51, XGPSParser.getInstance().getLatitudeDegree());
		assertEquals(7.5f, XGPSParser.getInstance().getLongitudeMins(), 0.001f);

		// the parser's request (native framing) and the manager's own command (Java framing)
		XGPSParser.getInstance().requestFirmwareVersion();
		mManager.sendCommandToDevice(0x0A, null, 0);
		// Two 5-byte frames, one per command, in the order they were sent.
		byte[] written = new byte[10];
		new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(written);
		byte[] expected = new byte[10];
		System.arraycopy(XGPSParserTest.frame(0x01), 0, expected, 0, 5);
		System.arraycopy(XGPSParserTest.frame(0x0A), 0, expected, 5, 5);
		// Both framings must produce exactly the bytes of XGPSParserTest.frame.
		assertArrayEquals(expected, written);

		mManager.disable();
		// disable fires the disconnect callback within 5 s and leaves the manager neither running
		// nor enabled.
		assertTrue(listener.disconnectedLatch.await(5, TimeUnit.SECONDS));
		assertTrue(!mManager.isRunning() && !mManager.isEnabled());
	}

	@Test
	public void stoppingTheServiceEndsItsLinkForGood() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// a new process: no manager left from an earlier service
		BluetoothGpsProviderService.gpsManager = null;
		ServiceController<BluetoothGpsProviderService> service =
				Robolectric.buildService(BluetoothGpsProviderService.class).create();
		// The address travels as the message's obj, and onBind(null) yields the messenger without
		// an intent.
		new Messenger(service.get().onBind(null)).send(
				Message.obtain(null, BluetoothGpsProviderService.MSG_SEND_TO_XGPS_DEVICE, ADDRESS));
		// Runs the service's handler so the manager is created and enabled.
		shadowOf(Looper.getMainLooper()).idle();
		mManager = CommonValue.getInstance().gpsManager;
		assertTrue(mManager.isEnabled());

		// Destroying the service must disable the manager and clear CommonValue's reference.
		service.destroy();
		assertFalse(mManager.isEnabled());
		assertNull(CommonValue.getInstance().gpsManager);
		// nothing left for the reconnect a second after the link ends
		Thread.sleep(500);
		// 500 ms of real time lets other threads run, then 2 s of looper time passes the
		// one-second reconnect delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(mManager.isEnabled());
	}
}
