/*
 * Carries a pairing request as one boolean byte followed by a length-prefixed modified UTF-8
 * address. appendPayload and parsePayload use the same field order, so the two must change
 * together.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Asks the HUD to pair with a found Bluetooth audio device.
 * <br><br>
 * <h2>Packet Structure</h2>
 * <table border="1">
 * <tr><th>Type</th><th>Field</th></tr>
 * <tr><td>boolean</td><td>keyCertification</td></tr>
 * <tr><td>String</td><td>address</td></tr>
 * </table>
 */
public class BluetoothPairingCommandPacket extends CommandPacket {
	private boolean keyCertification;
	/**
	 * Starts empty, so an unset address serializes as a zero-length string. With "" the payload is
	 * 3 bytes: the boolean and a two-byte length of 0.
	 */
	private String address = "";

	public BluetoothPairingCommandPacket() {
		super((byte) 2, (byte) 1);
	}

	public boolean isKeyCertification() {
		return keyCertification;
	}

	public void setKeyCertification(boolean keyCertification) {
		this.keyCertification = keyCertification;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
		out.writeBoolean(keyCertification);
		// A null address goes out as "", so it parses back as "" rather than null.
		out.writeUTF(address == null ? "" : address);
	}

	@Override
	public boolean parsePayload(DataInputStream in) {
		if (in != null) {
			try {
				keyCertification = in.readBoolean();
				address = in.readUTF();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	@Override public String toString() {
		return getClass().getSimpleName() + "[keyCertification : " + keyCertification + ", address : " + address + "]";
	}
}
