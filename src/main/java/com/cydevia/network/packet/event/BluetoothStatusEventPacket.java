/*
 * Reports the HUD's Bluetooth adapter and discovery state as a single byte under category 2, id 0.
 * appendPayload writes the Status value, and parsePayload maps the byte back through
 * Status.convertFrom.
 */
package com.cydevia.network.packet.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Bluetooth adapter and discovery status of the HUD.
 * <br><br>
 * <h2>Packet Structure</h2>
 * <table border="1">
 * <tr><th>Type</th><th>Field</th><th>Field Type</th></tr>
 * <tr><td>byte</td><td>{@link #status}</td><td>{@link Status}</td></tr>
 * </table>
 */
public class BluetoothStatusEventPacket extends EventPacket {
	public static enum Status {
		UNKNOWN(0x00),
		DISCOVERY_STARTED(0x01),
		DISCOVERY_FINISHED(0x02),
		DISCOVERY_ERROR(0x03),
		ENABLED(0x04),
		DISABLED(0x05);

		public final byte value;
		private Status(int value) {
			this.value = (byte) value;
		}

		/**
		 * Declaration position equals value, as in BluetoothConnectionEventPacket.Event.
		 */
		public static Status convertFrom(byte data) {
			// The values run 0 to 5 in declaration order, so the byte can index values() directly.
			// For example, 4 gives ENABLED, while 6 or any negative byte falls back to UNKNOWN.
			if (data < 0 || data >= values().length) {
				return UNKNOWN;
			}
			return values()[data];
		}
	}

	private Status status = Status.UNKNOWN;

	public BluetoothStatusEventPacket() {
		super((byte) 2, (byte) 0);
	}

	public final Status getStatus() {
		return status;
	}

	public final void setStatus(Status status) {
		this.status = status;
	}

	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
		out.writeByte(status.value);
	}

	@Override
	public boolean parsePayload(DataInputStream in) {
		// With a null stream nothing is read, status keeps its previous value and true is still
		// returned.
		if (in != null) {
			try {
				status = Status.convertFrom(in.readByte());
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	@Override public String toString() {
		return getClass().getSimpleName() + "[status : " + status + "]";
	}
}
