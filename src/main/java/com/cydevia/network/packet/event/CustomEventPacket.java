package com.cydevia.network.packet.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Custom event.
 * <br><br>
 * <h2>Packet Structure</h2>
 * <table border="1">
 * <tr><th>Type</th><th>Field</th><th>Field Type</th></tr>
 * <tr><td>String</td><td>{@link #event}</td><td>{@link String}</td></tr>
 * </table>
 */
public class CustomEventPacket extends EventPacket {
	private String event;

	/**
	 * Construct custom event packet with the custom event category.
	 */
	public CustomEventPacket() {
		// Same category and id pair (80, 0) as CustomCommandPacket.
		super((byte) 80, (byte) 0);
	}

	/* (non-Javadoc)
	 * @see com.cydevia.network.packet.HudPacket#appendPayload(java.io.DataOutputStream)
	 */
	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
		// event must be non-null. writeUTF adds a two-byte length and throws
		// UTFDataFormatException if the encoded string exceeds 65535 bytes.
		out.writeUTF(event);
	}

	/* (non-Javadoc)
	 * @see com.cydevia.network.packet.HudPacket#parsePayload(java.io.DataInputStream)
	 */
	@Override
	public boolean parsePayload(DataInputStream in) {
		// A null stream returns true and keeps the current event.
		if(in != null) {
			try {
				event = in.readUTF();
			} catch(Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	@Override public String toString() {
		return getClass().getSimpleName() + "[event : " + event + "]";
	}

	/**
	 * Get custom event string.
	 * 
	 * @return {@link String} custom event string
	 */
	public String getCustomEvent() {
		return event;
	}

	/**
	 * Set custom event string.
	 * 
	 * @param event {@link String} custom event string
	 */
	public void setCustomEvent(String event) {
		this.event = event;
	}
}
