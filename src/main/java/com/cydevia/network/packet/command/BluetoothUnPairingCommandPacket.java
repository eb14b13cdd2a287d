/*
 * Sends only the address, as a two-byte length followed by modified UTF-8 bytes, so an empty
 * address makes a two-byte payload.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Asks the HUD to unpair a Bluetooth audio device.
 * <br><br>
 * <h2>Packet Structure</h2>
 * <table border="1">
 * <tr><th>Type</th><th>Field</th></tr>
 * <tr><td>String</td><td>address</td></tr>
 * </table>
 */
public class BluetoothUnPairingCommandPacket extends CommandPacket {
	private String address = "";

	public BluetoothUnPairingCommandPacket() {
		super((byte) 2, (byte) 3);
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
		// Null becomes "". An address whose encoding exceeds 65535 bytes makes writeUTF throw, and
		// toBytes then returns null.
		out.writeUTF(address == null ? "" : address);
	}

	@Override
	public boolean parsePayload(DataInputStream in) {
		if (in != null) {
			try {
				// A truncated string throws EOFException, which becomes false here and a null
				// packet in the parser.
				address = in.readUTF();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	@Override public String toString() {
		return getClass().getSimpleName() + "[address : " + address + "]";
	}
}
