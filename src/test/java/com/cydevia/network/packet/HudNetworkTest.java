/*
 * Checks HudNetwork's byte-stream reassembly and its per-listener packet filtering under
 * Robolectric. Bytes go in through onDataReceived in arbitrary chunks. Whole frames become
 * HudPacket objects, which are posted to the main looper and handed only to listeners whose
 * HudPacketFilter lists the packet's class. Recorder collects the packets and asserts that each
 * one arrives on the main looper, so every test idles the looper before counting. A last test
 * round-trips a found sound device built from a BluetoothDevice that has no name.
 */
package com.cydevia.network.packet;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.cydevia.network.packet.event.BluetoothDeviceFoundEventPacket;
import com.cydevia.network.packet.event.BluetoothSoundDevice;
import com.cydevia.network.packet.event.CustomEventPacket;
import com.cydevia.network.packet.event.HudVersionEventPacket;
import com.cydevia.network.packet.event.UartConnectionEventPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HudNetworkTest {
	/**
	 * Keeps packets in arrival order; a delivery on any thread other than the main one fails the
	 * test inside the callback.
	 */
	private static class Recorder implements HudNetwork.OnPacketReceiveListener {
		final List<HudPacket> packets = new ArrayList<HudPacket>();

		@Override
		public void onPacketReceived(HudPacket packet) {
			assertSame(Looper.getMainLooper(), Looper.myLooper());
			packets.add(packet);
		}
	}

	/**
	 * Builds a filter that admits just the given packet classes.
	 */
	private static HudPacketFilter filter(Class<? extends HudPacket>... classes) {
		HudPacketFilter filter = new HudPacketFilter();
		for (Class<? extends HudPacket> packetClass : classes) {
			filter.addFilter(packetClass);
		}
		return filter;
	}

	@Test
	public void framesSplitOverNotificationsAreReassembled() {
		HudNetwork network = new HudNetwork();
		Recorder recorder = new Recorder();
		network.registerOnPacketReceiveListener(recorder, filter(CustomEventPacket.class, UartConnectionEventPacket.class));

		CustomEventPacket list = new CustomEventPacket();
		list.setCustomEvent("SSID:Hangar-WiFi(78,WPA2,Con)|FBO Guest(55)|Tower-Ops(31,WPA2)|L");
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// A lone byte ahead of the first frame, which the parser must skip.
		stream.write(0x13);	// line noise before the first frame
		byte[] first = list.toBytes();
		stream.write(first, 0, first.length);
		byte[] second = new UartConnectionEventPacket().toBytes();
		stream.write(second, 0, second.length);
		// 20-byte chunks cut both frames at arbitrary points, including across the boundary
		// between them.
		for (byte[] chunk : HudNetwork.split(stream.toByteArray(), 20)) {
			network.onDataReceived(chunk);
		}
		assertTrue(recorder.packets.isEmpty());	// delivered on the main looper, not inline

		shadowOf(Looper.getMainLooper()).idle();
		// Both frames come out in stream order, and the stray byte yields no packet.
		assertEquals(2, recorder.packets.size());
		assertEquals(list.getCustomEvent(), ((CustomEventPacket) recorder.packets.get(0)).getCustomEvent());
		assertSame(UartConnectionEventPacket.class, recorder.packets.get(1).getClass());

		// a partial frame is dropped by resetPacket, the next frame still arrives
		network.onDataReceived(java.util.Arrays.copyOf(first, 10));
		network.resetPacket();
		network.onDataReceived(second);
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one more packet arrives: the dropped partial frame yields nothing, and the
		// following UART frame is whole.
		assertEquals(3, recorder.packets.size());
		assertSame(UartConnectionEventPacket.class, recorder.packets.get(2).getClass());
	}

	@Test
	public void eachListenerGetsOnlyTheClassesItAskedFor() {
		HudNetwork network = new HudNetwork();
		Recorder fragment = new Recorder();
		Recorder settings = new Recorder();
		Recorder closed = new Recorder();
		// fragment takes UART and custom events, while settings and closed take only custom
		// events; none of them asks for the version event.
		network.registerOnPacketReceiveListener(fragment, filter(UartConnectionEventPacket.class, CustomEventPacket.class));
		network.registerOnPacketReceiveListener(settings, filter(CustomEventPacket.class));
		network.registerOnPacketReceiveListener(closed, filter(CustomEventPacket.class));
		// registering again keeps one entry
		network.registerOnPacketReceiveListener(settings, filter(CustomEventPacket.class));

		CustomEventPacket custom = new CustomEventPacket();
		custom.setCustomEvent("AHRS");
		HudVersionEventPacket version = new HudVersionEventPacket();
		version.setHudVersion("XHUD&1.2.0&1.0.3");
		network.onDataReceived(new UartConnectionEventPacket().toBytes());
		network.onDataReceived(custom.toBytes());
		// No filter admits the version event, so it reaches no listener.
		network.onDataReceived(version.toBytes());
		network.unregisterOnPacketReceiveListener(closed);	// before the posted deliveries run
		shadowOf(Looper.getMainLooper()).idle();

		// fragment gets the UART and custom events, and settings gets the custom event once
		// despite registering twice.
		assertEquals(2, fragment.packets.size());
		assertEquals(1, settings.packets.size());
		assertSame(CustomEventPacket.class, settings.packets.get(0).getClass());
		// closed gets nothing because it was removed after its packets were received but before
		// they were delivered.
		assertTrue(closed.packets.isEmpty());
	}

	@Test
	public void soundDeviceWhoseNameIsNotKnownYetGoesOnTheWire() {
		String address = "5C:F3:70:11:22:33";
		BluetoothDeviceFoundEventPacket found = new BluetoothDeviceFoundEventPacket();
		// A remote device created from an address alone has no name set, which is the case under
		// test.
		found.setSoundDevice(new BluetoothSoundDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)));
		HudPacket parsed = HudPacket.parseEvent(found.toBytes());
		// The address survives the trip through toBytes and parseEvent.
		assertEquals(address, ((BluetoothDeviceFoundEventPacket) parsed).getSoundDevice().getAddress());
	}
}
