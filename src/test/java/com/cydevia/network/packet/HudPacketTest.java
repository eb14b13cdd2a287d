/*
 * Checks HudPacket's wire format. Each frame is 0xAA, a two-byte payload length, the payload and a
 * one-byte XOR of the payload; the payload starts with a two-byte id pair. assertRoundTrip
 * serialises a packet, parses it back with parseEvent or parseCommand according to direction, and
 * requires the same class, the same toString and identical bytes again. The other tests pin down
 * the exact bytes of one command and show that the same id pair maps to a different class in each
 * direction. They also show that unknown ids, a bad checksum or a short payload give null.
 */
package com.cydevia.network.packet;

import com.cydevia.network.packet.command.BluetoothPairingCommandPacket;
import com.cydevia.network.packet.command.CustomCommandPacket;
import com.cydevia.network.packet.command.CydeviaModeCommandPacket;
import com.cydevia.network.packet.command.HudHotspotBasebandCommandPacket;
import com.cydevia.network.packet.command.KeepAliveCommandPacket;
import com.cydevia.network.packet.command.KeyStoneCommandPacket;
import com.cydevia.network.packet.command.SoftwareUpdateCommandPacket;
import com.cydevia.network.packet.command.SystemTimeCommandPacket;
import com.cydevia.network.packet.command.UartConnectionCheckCommandPacket;
import com.cydevia.network.packet.command.WifiSTAModeCommandPacket;
import com.cydevia.network.packet.event.BluetoothConnectionEventPacket;
import com.cydevia.network.packet.event.BluetoothDeviceFoundEventPacket;
import com.cydevia.network.packet.event.BluetoothDeviceListEventPacket;
import com.cydevia.network.packet.event.BluetoothSoundDevice;
import com.cydevia.network.packet.event.BluetoothStatusEventPacket;
import com.cydevia.network.packet.event.CustomEventPacket;
import com.cydevia.network.packet.event.HudVersionEventPacket;
import com.cydevia.network.packet.event.UartConnectionEventPacket;
import com.cydevia.network.packet.event.WifiSTAStatusEventPacket;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class HudPacketTest {
	/**
	 * Comparing toString covers the field values, and comparing the re-serialised bytes shows that
	 * parsing loses nothing toBytes writes.
	 */
	private static void assertRoundTrip(HudPacket packet, boolean event) {
		byte[] frame = packet.toBytes();
		// When event is true the event registry is used, otherwise the command registry.
		HudPacket parsed = event ? HudPacket.parseEvent(frame) : HudPacket.parseCommand(frame);
		assertSame(packet.getClass(), parsed.getClass());
		assertEquals(packet.toString(), parsed.toString());
		assertArrayEquals(frame, parsed.toBytes());
	}

	@Test
	public void commandsAndEventsSurviveTheWire() {
		SystemTimeCommandPacket time = new SystemTimeCommandPacket();
		time.setTimeInMillis(1765962000123L);
		time.setTimeZoneId("Asia/Seoul");
		assertRoundTrip(time, false);
		KeyStoneCommandPacket keyStone = new KeyStoneCommandPacket();
		// A negative fraction, so the float must keep both its sign and its fractional part.
		keyStone.setKeyStone(-0.03f);
		assertRoundTrip(keyStone, false);
		WifiSTAModeCommandPacket station = new WifiSTAModeCommandPacket();
		station.setSsid("Hangar");
		station.setPassword("pw12345678");
		station.setSecurity(2);
		assertRoundTrip(station, false);
		HudHotspotBasebandCommandPacket hotspot = new HudHotspotBasebandCommandPacket();
		hotspot.set5G(true);
		assertRoundTrip(hotspot, false);
		BluetoothPairingCommandPacket pairing = new BluetoothPairingCommandPacket();
		pairing.setAddress("5C:F3:70:11:22:33");
		assertRoundTrip(pairing, false);
		SoftwareUpdateCommandPacket update = new SoftwareUpdateCommandPacket();
		// 5L << 32 is 21,474,836,480, beyond the 32-bit range, so a size cut to 32 bits would not
		// survive the round trip.
		update.setSize(5L << 32);
		assertRoundTrip(update, false);
		CydeviaModeCommandPacket mode = new CydeviaModeCommandPacket();
		mode.setMode(7);
		assertRoundTrip(mode, false);
		assertRoundTrip(new KeepAliveCommandPacket(), false);

		HudVersionEventPacket version = new HudVersionEventPacket();
		version.setHudVersion("XHUD&1.2.0&1.0.3");
		assertRoundTrip(version, true);
		WifiSTAStatusEventPacket status = new WifiSTAStatusEventPacket();
		status.setStatus(1);
		status.setAddress("10.0.0.7");
		assertRoundTrip(status, true);
		BluetoothDeviceFoundEventPacket found = new BluetoothDeviceFoundEventPacket();
		// Uses the four-argument constructor; the Bluetooth packets below use the name-and-address
		// form.
		found.setSoundDevice(new BluetoothSoundDevice("Headset", "5C:F3:70:11:22:33", true, true));
		assertRoundTrip(found, true);
		BluetoothStatusEventPacket discovery = new BluetoothStatusEventPacket();
		discovery.setStatus(BluetoothStatusEventPacket.Status.DISCOVERY_ERROR);
		assertRoundTrip(discovery, true);
		BluetoothConnectionEventPacket connection = new BluetoothConnectionEventPacket();
		connection.setSoundDevice(new BluetoothSoundDevice("Speaker", "5C:F3:70:44:55:66"));
		connection.setEvent(BluetoothConnectionEventPacket.Event.UNPAIRED);
		assertRoundTrip(connection, true);
		BluetoothDeviceListEventPacket list = new BluetoothDeviceListEventPacket();
		// Two entries, so both the count and the order of the list are checked.
		list.add(new BluetoothSoundDevice("A", "00:00:00:00:00:01"));
		list.add(new BluetoothSoundDevice("B", "00:00:00:00:00:02"));
		assertRoundTrip(list, true);
		assertRoundTrip(new UartConnectionEventPacket(), true);
	}

	@Test
	public void frameCarriesLengthHeaderAndChecksum() {
		CustomCommandPacket command = new CustomCommandPacket();
		command.setCustomCommand("AHRS");
		// AA, length 8 (80, 0, 00 04 'A' 'H' 'R' 'S'), XOR checksum
		byte[] expected = {(byte) 0xAA, 0, 8, 80, 0, 0, 4, 'A', 'H', 'R', 'S', (byte) (80 ^ 4 ^ 'A' ^ 'H' ^ 'R' ^ 'S')};
		assertArrayEquals(expected, command.toBytes());
	}

	@Test
	public void registryPicksTheClassByDirection() {
		CustomEventPacket event = new CustomEventPacket();
		event.setCustomEvent("CONNECTED_DEVICE:XGPS190");
		byte[] frame = event.toBytes();
		// (80, 0) is a command one way and an event the other
		assertSame(CustomEventPacket.class, HudPacket.parseEvent(frame).getClass());
		assertSame(CustomCommandPacket.class, HudPacket.parseCommand(frame).getClass());
		// (0, 0) is the UART check going out and the UART event coming back
		assertSame(UartConnectionEventPacket.class, HudPacket.parseEvent(new UartConnectionCheckCommandPacket().toBytes()).getClass());

		// Length 2, payload 9, 9 and checksum 9 ^ 9 = 0: a well-formed frame whose id pair neither
		// registry knows.
		byte[] unknown = {(byte) 0xAA, 0, 2, 9, 9, 0};
		assertNull(HudPacket.parseEvent(unknown));
		byte[] corrupt = Arrays.copyOf(frame, frame.length);
		// Flips one bit inside the payload, so the XOR of the payload no longer equals the last
		// byte.
		corrupt[6] ^= 0x20;
		assertNull(HudPacket.parseEvent(corrupt));
		// a payload cut short is a parse error, not a packet
		byte[] shortPayload = {(byte) 0xAA, 0, 4, 80, 0, 0, 9, (byte) (80 ^ 9)};
		assertNull(HudPacket.parseEvent(shortPayload));
	}
}
