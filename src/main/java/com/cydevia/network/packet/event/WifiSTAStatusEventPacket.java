package com.cydevia.network.packet.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Station-mode Wi-Fi status of the HUD.
 * <br><br>
 * <h2>Packet Structure</h2>
 * <table border="1">
 * <tr><th>Type</th><th>Field</th></tr>
 * <tr><td>int</td><td>status: {@link #STATUS_DISCONNECTED} or {@link #STATUS_CONNECTED}</td></tr>
 * <tr><td>String</td><td>address: the HUD's IP address on the access point, empty when none</td></tr>
 * </table>
 */
public class WifiSTAStatusEventPacket extends EventPacket {
	public static final int STATUS_DISCONNECTED = 0;
	public static final int STATUS_CONNECTED = 1;

	private int status = STATUS_DISCONNECTED;
	private String address = null;

	public WifiSTAStatusEventPacket() {
		super((byte) 4, (byte) 1);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @return the HUD's address, null when it has none
	 */
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
		out.writeInt(status);
		out.writeUTF(address == null ? "" : address);
	}

	@Override
	public boolean parsePayload(DataInputStream in) {
		if (in != null) {
			try {
				status = in.readInt();
				address = in.readUTF();
				if (address.length() == 0) {
					address = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	@Override public String toString() {
		return getClass().getSimpleName() + "[status : " + status + ", address : " + address + "]";
	}
}
