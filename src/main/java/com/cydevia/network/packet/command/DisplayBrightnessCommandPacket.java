/*
 * Carries the backlight switch as a single byte. True gives data 03 02 01, whose XOR checksum is
 * 0x00, so a zero last byte is still a valid frame.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Turns the HUD backlight on or off.
 * <br><br>
 * <h2>Packet Structure</h2>
 * <table border="1">
 * <tr><th>Type</th><th>Field</th></tr>
 * <tr><td>boolean</td><td>backlightEnabled</td></tr>
 * </table>
 */
public class DisplayBrightnessCommandPacket extends CommandPacket {
	private boolean backlightEnabled;

	public DisplayBrightnessCommandPacket() {
		super((byte) 3, (byte) 2);
	}

	public boolean isBacklightEnabled() {
		return backlightEnabled;
	}

	public void setBacklightEnabled(boolean backlightEnabled) {
		this.backlightEnabled = backlightEnabled;
	}

	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
		out.writeBoolean(backlightEnabled);
	}

	@Override
	public boolean parsePayload(DataInputStream in) {
		// A null stream leaves backlightEnabled false.
		if (in != null) {
			try {
				// readBoolean reads any nonzero byte as true. An empty stream throws EOFException
				// here, and parsePayload reports false.
				backlightEnabled = in.readBoolean();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	@Override public String toString() {
		return getClass().getSimpleName() + "[backlightEnabled : " + backlightEnabled + "]";
	}
}
