package com.cydevia.network.packet;

import com.cydevia.network.packet.command.BluetoothDisableCommandPacket;
import com.cydevia.network.packet.command.BluetoothEnableCommandPacket;
import com.cydevia.network.packet.command.BluetoothPairingCommandPacket;
import com.cydevia.network.packet.command.BluetoothScanCommandPacket;
import com.cydevia.network.packet.command.BluetoothUnPairingCommandPacket;
import com.cydevia.network.packet.command.CustomCommandPacket;
import com.cydevia.network.packet.command.CydeviaModeCommandPacket;
import com.cydevia.network.packet.command.DisplayBrightnessCommandPacket;
import com.cydevia.network.packet.command.DisplayTimeCommandPacket;
import com.cydevia.network.packet.command.FullScreenCommandPacket;
import com.cydevia.network.packet.command.HudDisconnectCommandPacket;
import com.cydevia.network.packet.command.HudHotspotBasebandCommandPacket;
import com.cydevia.network.packet.command.KeepAliveCommandPacket;
import com.cydevia.network.packet.command.KeyStoneCommandPacket;
import com.cydevia.network.packet.command.SoftwareUpdateCancelCommandPacket;
import com.cydevia.network.packet.command.SoftwareUpdateCommandPacket;
import com.cydevia.network.packet.command.SystemTimeCommandPacket;
import com.cydevia.network.packet.command.UartConnectionCheckCommandPacket;
import com.cydevia.network.packet.command.WifiSTAModeCommandPacket;
import com.cydevia.network.packet.event.BluetoothConnectionEventPacket;
import com.cydevia.network.packet.event.BluetoothDeviceFoundEventPacket;
import com.cydevia.network.packet.event.BluetoothDeviceListEventPacket;
import com.cydevia.network.packet.event.BluetoothPairingEventPacket;
import com.cydevia.network.packet.event.BluetoothStatusEventPacket;
import com.cydevia.network.packet.event.CustomEventPacket;
import com.cydevia.network.packet.event.HudVersionEventPacket;
import com.cydevia.network.packet.event.SoftwareUpdateEventPacket;
import com.cydevia.network.packet.event.UartConnectionEventPacket;
import com.cydevia.network.packet.event.WifiSTAStatusEventPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;

/**
 * Base of every packet between the phone and the HUD.
 * <br><br>
 * <h2>Frame</h2>
 * <table border="1">
 * <tr><th>Bytes</th><th>Field</th></tr>
 * <tr><td>1</td><td>{@link #FRAME_START} (0xAA)</td></tr>
 * <tr><td>2</td><td>length of category + id + payload, big endian</td></tr>
 * <tr><td>1</td><td>category ({@link #category})</td></tr>
 * <tr><td>1</td><td>id ({@link #id})</td></tr>
 * <tr><td>n</td><td>payload written by {@link #appendPayload(DataOutputStream)}</td></tr>
 * <tr><td>1</td><td>checksum: XOR of category, id and payload bytes</td></tr>
 * </table>
 * Commands go from the phone to the HUD, events from the HUD to the phone; each direction has its
 * own (category, id) registry, so a command and an event may share a pair, as the custom packets
 * (80, 0) do.
 * <br><br>
 * <h2>(category, id)</h2>
 * <table border="1">
 * <tr><th>category</th><th>commands</th><th>events</th></tr>
 * <tr><td>0 link</td><td>0 UartConnectionCheck, 1 KeepAlive, 2 HudDisconnect, 3 SystemTime</td>
 * <td>0 UartConnection, 1 HudVersion</td></tr>
 * <tr><td>1 notification</td><td>0..14 notification category</td><td>-</td></tr>
 * <tr><td>2 bluetooth</td><td>0 BluetoothScan, 1 BluetoothPairing, 3 BluetoothUnPairing,
 * 5 BluetoothDisable, 6 BluetoothEnable</td><td>0 BluetoothStatus, 1 BluetoothPairing,
 * 2 BluetoothConnection, 3 BluetoothDeviceFound, 4 BluetoothDeviceList</td></tr>
 * <tr><td>3 display</td><td>0 DisplayTime, 1 FullScreen, 2 DisplayBrightness, 3 KeyStone</td><td>-</td></tr>
 * <tr><td>4 wifi</td><td>0 HudHotspotBaseband, 1 WifiSTAMode</td><td>1 WifiSTAStatus</td></tr>
 * <tr><td>5 software update</td><td>0 SoftwareUpdate, 1 SoftwareUpdateCancel</td><td>0 SoftwareUpdate</td></tr>
 * <tr><td>7 mode</td><td>0 CydeviaMode</td><td>-</td></tr>
 * <tr><td>80 custom</td><td>0 CustomCommand</td><td>0 CustomEvent</td></tr>
 * </table>
 */
public abstract class HudPacket {
	public static final byte FRAME_START = (byte) 0xAA;
	/**
	 * Start byte, two length bytes and the checksum around category, id and payload.
	 */
	public static final int FRAME_OVERHEAD = 4;

	private static final HashMap<Integer, Class<? extends HudPacket>> sCommandRegistry = new HashMap<Integer, Class<? extends HudPacket>>();
	private static final HashMap<Integer, Class<? extends HudPacket>> sEventRegistry = new HashMap<Integer, Class<? extends HudPacket>>();

	static {
		registerCommand(UartConnectionCheckCommandPacket.class);
		registerCommand(KeepAliveCommandPacket.class);
		registerCommand(HudDisconnectCommandPacket.class);
		registerCommand(SystemTimeCommandPacket.class);
		registerCommand(BluetoothScanCommandPacket.class);
		registerCommand(BluetoothPairingCommandPacket.class);
		registerCommand(BluetoothUnPairingCommandPacket.class);
		registerCommand(BluetoothDisableCommandPacket.class);
		registerCommand(BluetoothEnableCommandPacket.class);
		registerCommand(DisplayTimeCommandPacket.class);
		registerCommand(FullScreenCommandPacket.class);
		registerCommand(DisplayBrightnessCommandPacket.class);
		registerCommand(KeyStoneCommandPacket.class);
		registerCommand(HudHotspotBasebandCommandPacket.class);
		registerCommand(WifiSTAModeCommandPacket.class);
		registerCommand(SoftwareUpdateCommandPacket.class);
		registerCommand(SoftwareUpdateCancelCommandPacket.class);
		registerCommand(CydeviaModeCommandPacket.class);
		registerCommand(CustomCommandPacket.class);

		registerEvent(UartConnectionEventPacket.class);
		registerEvent(HudVersionEventPacket.class);
		registerEvent(BluetoothStatusEventPacket.class);
		registerEvent(BluetoothPairingEventPacket.class);
		registerEvent(BluetoothConnectionEventPacket.class);
		registerEvent(BluetoothDeviceFoundEventPacket.class);
		registerEvent(BluetoothDeviceListEventPacket.class);
		registerEvent(WifiSTAStatusEventPacket.class);
		registerEvent(SoftwareUpdateEventPacket.class);
		registerEvent(CustomEventPacket.class);
	}

	/**
	 * First byte: the category.
	 */
	protected byte category;
	/**
	 * Second byte: the id within the category (the notification category for notifications).
	 */
	protected byte id;

	protected HudPacket(byte category, byte id) {
		this.category = category;
		this.id = id;
	}

	/**
	 * Write the payload after the header.
	 */
	protected abstract void appendPayload(DataOutputStream out) throws Exception;

	/**
	 * Read the payload; a null stream means no payload and succeeds, a parse error returns false.
	 */
	public abstract boolean parsePayload(DataInputStream in);

	@Override public String toString() {
		return getClass().getSimpleName() + "[" + category + ", " + id + "]";
	}

	private static int key(byte category, byte id) {
		return ((category & 0xff) << 8) | (id & 0xff);
	}

	private static void register(HashMap<Integer, Class<? extends HudPacket>> registry, Class<? extends HudPacket> packetClass) {
		try {
			HudPacket packet = packetClass.newInstance();
			registry.put(key(packet.category, packet.id), packetClass);
		} catch (Exception e) {
			throw new IllegalArgumentException(packetClass + " needs a public no-arg constructor", e);
		}
	}

	public static void registerCommand(Class<? extends HudPacket> packetClass) {
		register(sCommandRegistry, packetClass);
	}

	public static void registerEvent(Class<? extends HudPacket> packetClass) {
		register(sEventRegistry, packetClass);
	}

	/**
	 * Serialize this packet into one frame.
	 *
	 * @return frame bytes, or null when the payload cannot be written
	 */
	public byte[] toBytes() {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(body);
			out.writeByte(category);
			out.writeByte(id);
			appendPayload(out);
			out.flush();
			byte[] data = body.toByteArray();
			if (data.length > 0xffff) {
				return null;
			}

			byte[] frame = new byte[data.length + FRAME_OVERHEAD];
			frame[0] = FRAME_START;
			frame[1] = (byte) (data.length >> 8);
			frame[2] = (byte) data.length;
			System.arraycopy(data, 0, frame, 3, data.length);
			frame[frame.length - 1] = checksum(data, 0, data.length);
			return frame;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static byte checksum(byte[] data, int offset, int length) {
		byte sum = 0;
		for (int i = offset; i < offset + length; i++) {
			sum ^= data[i];
		}
		return sum;
	}

	/**
	 * Length of the complete frame at the start of data, 0 when more bytes are needed. The first
	 * byte must be {@link #FRAME_START}.
	 */
	public static int frameLength(byte[] data, int length) {
		if (length < 3) {
			return 0;
		}
		int frameLength = (((data[1] & 0xff) << 8) | (data[2] & 0xff)) + FRAME_OVERHEAD;
		return length >= frameLength ? frameLength : 0;
	}

	/**
	 * Build the event a frame from the HUD carries.
	 *
	 * @return the event, or null for a bad checksum, an unknown (category, id) or a bad payload
	 */
	public static HudPacket parseEvent(byte[] frame) {
		return parse(sEventRegistry, frame);
	}

	/**
	 * Build the command a frame from the phone carries (the HUD side of the link).
	 */
	public static HudPacket parseCommand(byte[] frame) {
		return parse(sCommandRegistry, frame);
	}

	private static HudPacket parse(HashMap<Integer, Class<? extends HudPacket>> registry, byte[] frame) {
		if (frame == null || frame.length < FRAME_OVERHEAD + 2 || frame[0] != FRAME_START
				|| frameLength(frame, frame.length) != frame.length) {
			return null;
		}
		int dataLength = frame.length - FRAME_OVERHEAD;
		if (checksum(frame, 3, dataLength) != frame[frame.length - 1]) {
			return null;
		}

		Class<? extends HudPacket> packetClass = registry.get(key(frame[3], frame[4]));
		if (packetClass == null) {
			return null;
		}
		try {
			HudPacket packet = packetClass.newInstance();
			DataInputStream in = null;
			if (dataLength > 2) {
				in = new DataInputStream(new ByteArrayInputStream(frame, 5, dataLength - 2));
			}
			return packet.parsePayload(in) ? packet : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
