package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class CustomCommandPacket extends CommandPacket {
	private String command;

	/**
	 * Construct CustomCommandPacket with the custom command category.
	 */
	public CustomCommandPacket() {
		// Category 80 with id 0; CustomEventPacket uses the same pair.
		super((byte) 80, (byte) 0);
	}

	/* (non-Javadoc)
	 * @see com.cydevia.network.packet.HudPacket#appendPayload(java.io.DataOutputStream)
	 */
	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
		// writeUTF throws if command is still null, so set it before serializing. The string is
		// sent with a two-byte length prefix.
		out.writeUTF(command);
	}

	/* (non-Javadoc)
	 * @see com.cydevia.network.packet.HudPacket#parsePayload(java.io.DataInputStream)
	 */
	@Override
	public boolean parsePayload(DataInputStream in) {
		// A null stream counts as success and leaves command unchanged.
		if(in != null) {
			try {
				command = in.readUTF();
			} catch(Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	@Override public String toString() {
		return getClass().getSimpleName() + "[command : " + command + "]";
	}

	/**
	 * Get custom command string.
	 * 
	 * @return {@link String} custom command string
	 */
	public String getCustomCommand() {
		return command;
	}

	/**
	 * Set custom command string.
	 * 
	 * @param command {@link String} custom command string
	 */
	public void setCustomCommand(String command) {
		this.command = command;
	}
}
