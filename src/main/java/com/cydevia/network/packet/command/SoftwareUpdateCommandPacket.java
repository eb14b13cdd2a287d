/*
 * Sends the image size as an eight-byte big-endian long and then the type as a four-byte int, so
 * every frame carries a 12-byte payload and is 18 bytes long.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Announces an update image of the given size; the HUD answers with SoftwareUpdateEventPacket.
 * <br><br>
 * <h2>Packet Structure</h2>
 * <table border="1">
 * <tr><th>Type</th><th>Field</th></tr>
 * <tr><td>long</td><td>size</td></tr>
 * <tr><td>int</td><td>type</td></tr>
 * </table>
 */
public class SoftwareUpdateCommandPacket extends CommandPacket {
	private long size;
	private int type;

	public SoftwareUpdateCommandPacket() {
		super((byte) 5, (byte) 0);
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
		out.writeLong(size);
		out.writeInt(type);
	}

	@Override
	public boolean parsePayload(DataInputStream in) {
		// A null stream keeps size and type at 0.
		if (in != null) {
			try {
				size = in.readLong();
				// A payload shorter than 12 bytes makes one of these reads throw EOFException, so
				// parsePayload returns false.
				type = in.readInt();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	@Override public String toString() {
		return getClass().getSimpleName() + "[size : " + size + ", type : " + type + "]";
	}
}
