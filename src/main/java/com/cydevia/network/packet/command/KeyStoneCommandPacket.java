package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Sets the HUD keystone correction, -0.1 to 0.1 (negative when the screen is reversed).
 * <br><br>
 * <h2>Packet Structure</h2>
 * <table border="1">
 * <tr><th>Type</th><th>Field</th></tr>
 * <tr><td>float</td><td>keyStone</td></tr>
 * </table>
 */
public class KeyStoneCommandPacket extends CommandPacket {
	private float keyStone;

	public KeyStoneCommandPacket() {
		super((byte) 3, (byte) 3);
	}

	public float getKeyStone() {
		return keyStone;
	}

	public void setKeyStone(float keyStone) {
		this.keyStone = keyStone;
	}

	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
		out.writeFloat(keyStone);
	}

	@Override
	public boolean parsePayload(DataInputStream in) {
		if (in != null) {
			try {
				keyStone = in.readFloat();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	@Override public String toString() {
		return getClass().getSimpleName() + "[keyStone : " + keyStone + "]";
	}
}
