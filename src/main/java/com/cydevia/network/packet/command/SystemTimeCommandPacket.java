/*
 * Sends the clock as an eight-byte big-endian long, then the zone id as a two-byte length and
 * modified UTF-8 bytes. With zone id "UTC" the payload is 13 bytes and the frame 19.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Sets the HUD clock and time zone.
 * <br><br>
 * <h2>Packet Structure</h2>
 * <table border="1">
 * <tr><th>Type</th><th>Field</th></tr>
 * <tr><td>long</td><td>timeInMillis</td></tr>
 * <tr><td>String</td><td>timeZoneId</td></tr>
 * </table>
 */
public class SystemTimeCommandPacket extends CommandPacket {
	private long timeInMillis;
	private String timeZoneId = "";

	public SystemTimeCommandPacket() {
		super((byte) 0, (byte) 3);
	}

	public long getTimeInMillis() {
		return timeInMillis;
	}

	public void setTimeInMillis(long timeInMillis) {
		this.timeInMillis = timeInMillis;
	}

	public String getTimeZoneId() {
		return timeZoneId;
	}

	public void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}

	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
		out.writeLong(timeInMillis);
		// Null is written as "", which the other side reads back as an empty id, not null.
		out.writeUTF(timeZoneId == null ? "" : timeZoneId);
	}

	@Override
	public boolean parsePayload(DataInputStream in) {
		if (in != null) {
			try {
				timeInMillis = in.readLong();
				// The long must be read first; any other order would mix the time's bytes into the
				// string length.
				timeZoneId = in.readUTF();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	@Override public String toString() {
		return getClass().getSimpleName() + "[timeInMillis : " + timeInMillis + ", timeZoneId : " + timeZoneId + "]";
	}
}
