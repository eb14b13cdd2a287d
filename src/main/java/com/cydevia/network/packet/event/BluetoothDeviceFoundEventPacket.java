package com.cydevia.network.packet.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A Bluetooth audio device the HUD knows: found by its scan, or paired (reported at scan start).
 * <br><br>
 * <h2>Packet Structure</h2>
 * <table border="1">
 * <tr><th>Type</th><th>Field</th><th>Field Type</th></tr>
 * <tr><td>Nested Class</td><td>{@link #soundDevice}</td><td>{@link BluetoothSoundDevice}</td></tr>
 * </table>
 */
public class BluetoothDeviceFoundEventPacket extends EventPacket {
	private BluetoothSoundDevice soundDevice = new BluetoothSoundDevice();

	public BluetoothDeviceFoundEventPacket() {
		super((byte) 2, (byte) 3);
	}

	public final BluetoothSoundDevice getSoundDevice() {
		return soundDevice;
	}

	public final void setSoundDevice(BluetoothSoundDevice soundDevice) {
		this.soundDevice = soundDevice;
	}

	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
		soundDevice.serialize(out);
	}

	@Override
	public boolean parsePayload(DataInputStream in) {
		if (in != null) {
			try {
				soundDevice = new BluetoothSoundDevice();
				soundDevice.deserialize(in);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	@Override public String toString() {
		return getClass().getSimpleName() + "[soundDevice : " + soundDevice + "]";
	}
}
