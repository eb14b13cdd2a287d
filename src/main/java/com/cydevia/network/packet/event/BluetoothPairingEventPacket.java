/*
 * Carries a pairing request from the HUD under category 2, id 1. The payload is the device address
 * followed by an int type, and appendPayload and parsePayload keep that same order.
 */
package com.cydevia.network.packet.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A pairing request from a Bluetooth device on the HUD.
 * <br><br>
 * <h2>Packet Structure</h2>
 * <table border="1">
 * <tr><th>Type</th><th>Field</th></tr>
 * <tr><td>String</td><td>address</td></tr>
 * <tr><td>int</td><td>type</td></tr>
 * </table>
 */
public class BluetoothPairingEventPacket extends EventPacket {
	private String address = "";
	private int type;

	public BluetoothPairingEventPacket() {
		super((byte) 2, (byte) 1);
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
		// writeUTF puts a two-byte length before the modified UTF-8 bytes. A null address goes out
		// as an empty string, so the parsed packet holds "" rather than null.
		out.writeUTF(address == null ? "" : address);
		out.writeInt(type);
	}

	@Override
	public boolean parsePayload(DataInputStream in) {
		if (in != null) {
			try {
				address = in.readUTF();
				type = in.readInt();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	@Override public String toString() {
		return getClass().getSimpleName() + "[address : " + address + ", type : " + type + "]";
	}
}
