/*
 * Sends ssid, password and security in that fixed order: each string as a two-byte length plus
 * modified UTF-8 bytes, and security as a four-byte int. parsePayload must read them in the same
 * order.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Asks the HUD to join an access point as a station; security 2 with a password, 0 without.
 * <br><br>
 * <h2>Packet Structure</h2>
 * <table border="1">
 * <tr><th>Type</th><th>Field</th></tr>
 * <tr><td>String</td><td>ssid</td></tr>
 * <tr><td>String</td><td>password</td></tr>
 * <tr><td>int</td><td>security</td></tr>
 * </table>
 */
public class WifiSTAModeCommandPacket extends CommandPacket {
	/**
	 * With both strings empty the payload is 2 + 2 + 4 = 8 bytes, giving a 14-byte frame.
	 */
	private String ssid = "";
	private String password = "";
	private int security;

	public WifiSTAModeCommandPacket() {
		super((byte) 4, (byte) 1);
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getSecurity() {
		return security;
	}

	public void setSecurity(int security) {
		this.security = security;
	}

	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
		out.writeUTF(ssid == null ? "" : ssid);
		// Null strings go out as "". A string whose encoding exceeds 65535 bytes makes writeUTF
		// throw, and toBytes returns null.
		out.writeUTF(password == null ? "" : password);
		out.writeInt(security);
	}

	@Override
	public boolean parsePayload(DataInputStream in) {
		if (in != null) {
			try {
				ssid = in.readUTF();
				password = in.readUTF();
				security = in.readInt();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	@Override public String toString() {
		return getClass().getSimpleName() + "[ssid : " + ssid + ", password : " + password + ", security : " + security + "]";
	}
}
