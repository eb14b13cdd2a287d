/*
 * Writes is5G and then forceEnable, one byte each, and parsePayload reads them back in the same
 * order; swapping either side swaps their meanings.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Asks the HUD to open its own access point, on 5 GHz or 2.4 GHz.
 * <br><br>
 * <h2>Packet Structure</h2>
 * <table border="1">
 * <tr><th>Type</th><th>Field</th></tr>
 * <tr><td>boolean</td><td>is5G</td></tr>
 * <tr><td>boolean</td><td>forceEnable</td></tr>
 * </table>
 */
public class HudHotspotBasebandCommandPacket extends CommandPacket {
	private boolean is5G;
	private boolean forceEnable;

	public HudHotspotBasebandCommandPacket() {
		super((byte) 4, (byte) 0);
	}

	public boolean is5G() {
		return is5G;
	}

	public void set5G(boolean is5G) {
		this.is5G = is5G;
	}

	public boolean isForceEnable() {
		return forceEnable;
	}

	public void setForceEnable(boolean forceEnable) {
		this.forceEnable = forceEnable;
	}

	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
		// With is5G true and forceEnable false the data is 04 00 01 00, giving checksum 0x05 and
		// an eight-byte frame.
		out.writeBoolean(is5G);
		out.writeBoolean(forceEnable);
	}

	@Override
	public boolean parsePayload(DataInputStream in) {
		if (in != null) {
			try {
				is5G = in.readBoolean();
				// A one-byte payload sets is5G and then throws EOFException here, so the whole
				// frame is rejected.
				forceEnable = in.readBoolean();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	@Override public String toString() {
		return getClass().getSimpleName() + "[is5G : " + is5G + ", forceEnable : " + forceEnable + "]";
	}
}
