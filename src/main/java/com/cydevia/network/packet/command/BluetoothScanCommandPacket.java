/*
 * Serializes the scan switch as one byte, 1 for true and 0 for false. With enable true the data is
 * 02 00 01, so the checksum is 0x03.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Starts or stops the HUD's scan for Bluetooth audio devices.
 * <br><br>
 * <h2>Packet Structure</h2>
 * <table border="1">
 * <tr><th>Type</th><th>Field</th></tr>
 * <tr><td>boolean</td><td>enable</td></tr>
 * </table>
 */
public class BluetoothScanCommandPacket extends CommandPacket {
	private boolean enable;

	public BluetoothScanCommandPacket() {
		super((byte) 2, (byte) 0);
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
		out.writeBoolean(enable);
	}

	@Override
	public boolean parsePayload(DataInputStream in) {
		// A null stream means a frame with no payload; enable then keeps its default false, and
		// parsing still succeeds.
		if (in != null) {
			try {
				enable = in.readBoolean();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	@Override public String toString() {
		return getClass().getSimpleName() + "[enable : " + enable + "]";
	}
}
