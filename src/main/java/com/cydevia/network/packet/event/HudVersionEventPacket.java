/*
 * Carries the HUD's version string under category 0, id 1, as a single writeUTF field that
 * parsePayload reads back with readUTF.
 */
package com.cydevia.network.packet.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The HUD's version as "product&amp;system&amp;ble".
 * <br><br>
 * <h2>Packet Structure</h2>
 * <table border="1">
 * <tr><th>Type</th><th>Field</th></tr>
 * <tr><td>String</td><td>hudVersion</td></tr>
 * </table>
 */
public class HudVersionEventPacket extends EventPacket {
	private String hudVersion = "";

	public HudVersionEventPacket() {
		super((byte) 0, (byte) 1);
	}

	public String getHudVersion() {
		return hudVersion;
	}

	public void setHudVersion(String hudVersion) {
		this.hudVersion = hudVersion;
	}

	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
		// A null version is sent as an empty string. writeUTF puts a two-byte length first, so the
		// encoded string has to fit in 65535 bytes or writeUTF throws.
		out.writeUTF(hudVersion == null ? "" : hudVersion);
	}

	@Override
	public boolean parsePayload(DataInputStream in) {
		if (in != null) {
			try {
				hudVersion = in.readUTF();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	@Override public String toString() {
		return getClass().getSimpleName() + "[hudVersion : " + hudVersion + "]";
	}
}
