package com.cydevia.network.packet.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Notify bluetooth pairing status as event.
 * <br><br>
 * <h2>Packet Structure</h2>
 * <table border="1">
 * <tr><th>Type</th><th>Field</th><th>Field Type</th></tr>
 * <tr><td>Nested Class</td><td>{@link #soundDevice}</td><td>{@link BluetoothSoundDevice}</td></tr>
 * <tr><td>byte</td><td>{@link #event}</td><td>{@link Event}</td></tr>
 * </table>
 * 
 * @see BluetoothSoundDevice
 * @see Event
 */
public class BluetoothConnectionEventPacket extends EventPacket {
	/**
	 * Must be set before appendPayload, which serializes it without a null check.
	 */
	private BluetoothSoundDevice soundDevice = null;
	
	/**
	 * Bluetooth status or error.
	 */
	public static enum Event {
		UNKNOWN(0x00),

		PAIRING_STARTED(0x01),
		PAIRING_ERROR(0x02),
		PAIRING_FINISHED(0x03),

		CONNECTING(0x04),
		CONNECTING_ERROR(0x05),
		CONNECTED(0x06),

		DISCONNECTING(0x07),
		DISCONNECTING_ERROR(0x08),
		DISCONNECTED(0x09),

		UNPAIRED(0x0A),
		UNPAIRED_ERROR(0x0B);
		
		public final byte value;
		private Event(int value) {
			this.value = (byte) value;
		}
		
		/**
		 * values() is indexed by the byte, so each constant's declaration position must equal its
		 * value. Inserting or reordering constants changes decoding. Negative or too-large bytes
		 * map to UNKNOWN.
		 */
		public static Event convertFrom(byte data) {
			if(data < 0 || data >= values().length) {
				return UNKNOWN;
			}
			
			return values()[data];
		}
	};
	
	private Event event = Event.UNKNOWN;
	
	/**
	 * Construct bluetooth pairing status event packet with the bluetooth event category and
	 * the bluetooth connection event id.
	 */
	public BluetoothConnectionEventPacket() {
		super((byte) 2, (byte) 2);
	}

	public final BluetoothSoundDevice getSoundDevice() {
		return soundDevice;
	}

	public final void setSoundDevice(BluetoothSoundDevice soundDevice) {
		this.soundDevice = soundDevice;
	}

	public final Event getEvent() {
		return event;
	}

	public final void setEvent(Event event) {
		this.event = event;
	}

	/* (non-Javadoc)
	 * @see com.cydevia.network.packet.HudPacket#appendPayload(java.io.DataOutputStream)
	 */
	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
		// The device is written first, then the one-byte event. parsePayload reads them in the
		// same order.
		soundDevice.serialize(out);
		out.writeByte(event.value);
	}

	/* (non-Javadoc)
	 * @see com.cydevia.network.packet.HudPacket#parsePayload(java.io.DataInputStream)
	 */
	@Override
	public boolean parsePayload(DataInputStream in) {
		if(in != null) {
			try {
				// An existing device object is reused and overwritten in place, so a reference
				// taken from getSoundDevice sees the parsed values.
				if(soundDevice == null) {
					soundDevice = new BluetoothSoundDevice();
				}
				
				soundDevice.deserialize(in);
				event = Event.convertFrom(in.readByte());
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		return true;
	}
	
	@Override public String toString() {
		return getClass().getSimpleName()
				+ "[soundDevice : " + soundDevice
				+ ", event : " + event + "]";
	}
}
