/*
 * Carries the layout switch as one byte. With fullScreen true the data is 03 01 01, the checksum
 * 0x03 and the frame seven bytes.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Switches the HUD between full screen and the normal layout.
 * <br><br>
 * <h2>Packet Structure</h2>
 * <table border="1">
 * <tr><th>Type</th><th>Field</th></tr>
 * <tr><td>boolean</td><td>fullScreen</td></tr>
 * </table>
 */
public class FullScreenCommandPacket extends CommandPacket {
	private boolean fullScreen;

	public FullScreenCommandPacket() {
		super((byte) 3, (byte) 1);
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
		out.writeBoolean(fullScreen);
	}

	@Override
	public boolean parsePayload(DataInputStream in) {
		// Null means no payload, so fullScreen stays false.
		if (in != null) {
			try {
				// Any nonzero byte reads as true. A missing byte throws EOFException, caught
				// below, so the packet is dropped rather than built.
				fullScreen = in.readBoolean();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	@Override public String toString() {
		return getClass().getSimpleName() + "[fullScreen : " + fullScreen + "]";
	}
}
