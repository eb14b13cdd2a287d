package com.cydevia.network.packet.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Notify bluetooth enabled status and paired device list as event.
 * <br><br>
 * <h2>Packet Structure</h2>
 * <table border="1">
 * <tr><th>Type</th><th>Field</th><th>Field Type</th></tr>
 * <tr><td>boolean</td><td>isBluetoothEnabled</td><td>isBluetoothEnabled</td></tr>
 * <tr><td>int</td><td>size of {@link #deviceList}</td><td>{@code int}</td></tr>
 * <tr><td>Nested Class</td><td>Item of {@link #deviceList}</td><td>{@link BluetoothSoundDevice}</td></tr>
 * <tr><td colspan="2">...</td><td>...</td></tr>
 * </table>
 * 
 * @see BluetoothSoundDevice
 */
public class BluetoothDeviceListEventPacket extends EventPacket {
	private boolean isBluetoothEnabled = false;
	/**
	 * Can become null through setDeviceList. add and addFirst recreate it when needed.
	 */
	private List<BluetoothSoundDevice> deviceList = new ArrayList<BluetoothSoundDevice>();
	
	/**
	 * Construct bluetooth device list event packet with the bluetooth event category and
	 * the bluetooth device list event id.
	 */
	public BluetoothDeviceListEventPacket() {
		super((byte) 2, (byte) 4);
	}

	/**
	 * Get bluetooth enabled status.
	 * 
	 * @return {@code boolean} bluetooth is enabled
	 */
	public final boolean isBluetoothEnabled() {
		return isBluetoothEnabled;
	}

	/**
	 * Set bluetooth enabled status.
	 * 
	 * @param isBluetoothEnabled {@code boolean} bluetooth is enabled
	 */
	public final void setBluetoothEnabled(boolean isBluetoothEnabled) {
		this.isBluetoothEnabled = isBluetoothEnabled;
	}

	/**
	 * Get list of paired bluetooth sound device
	 * 
	 * @return {@link List}&lt;{@link BluetoothSoundDevice}&gt; of bluetooth sound device
	 * 
	 * @see BluetoothSoundDevice
	 */
	public final List<BluetoothSoundDevice> getDeviceList() {
		return deviceList;
	}

	/**
	 * Set list of paired bluetooth sound device
	 * 
	 * @param deviceList {@link List}&lt;{@link BluetoothSoundDevice}&gt; of bluetooth sound device.
	 * 
	 * @see BluetoothSoundDevice
	 */
	public final void setDeviceList(List<BluetoothSoundDevice> deviceList) {
		// The list is kept by reference, so parsePayload later clears and refills the caller's
		// list.
		this.deviceList = deviceList;
	}

	/**
	 * Add paired bluetooth sound device at tail of list.
	 * 
	 * @param bluetoothSoundDevice paired bluetooth sound device
	 */
	public final void add(BluetoothSoundDevice bluetoothSoundDevice) {
		if (deviceList == null) {
			deviceList = new ArrayList<BluetoothSoundDevice>();
		}
		deviceList.add(bluetoothSoundDevice);
	}

	/**
	 * Add paired bluetooth sound device at head of list.
	 * 
	 * @param bluetoothSoundDevice paired bluetooth sound device
	 */
	public final void addFirst(BluetoothSoundDevice bluetoothSoundDevice) {
		if (deviceList == null) {
			deviceList = new ArrayList<BluetoothSoundDevice>();
			deviceList.add(bluetoothSoundDevice);
		} else {
			// Inserting at index 0 shifts every existing element.
			deviceList.add(0, bluetoothSoundDevice);
		}
	}
	
	/**
	 * Remove paired bluetooth sound device from list.
	 * 
	 * @param bluetoothSoundDevice paired bluetooth sound device
	 */
	public final void remove(BluetoothSoundDevice bluetoothSoundDevice) {
		if (deviceList != null) {
			// BluetoothSoundDevice does not override equals, so only the same instance is removed.
			deviceList.remove(bluetoothSoundDevice);
		}
	}

	/* (non-Javadoc)
	 * @see com.cydevia.network.packet.HudPacket#appendPayload(java.io.DataOutputStream)
	 */
	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
		// Layout is the enabled flag (1 byte), the device count (4 bytes), then each device. Null
		// and empty lists both write count 0, so both read back as an empty list.
		out.writeBoolean(isBluetoothEnabled);

		if (deviceList != null && !deviceList.isEmpty()) {
			out.writeInt(deviceList.size());
			for (BluetoothSoundDevice bluetoothSoundDevice : deviceList) {
				bluetoothSoundDevice.serialize(out);
			}
		} else {
			out.writeInt(0);
		}
	}

	/* (non-Javadoc)
	 * @see com.cydevia.network.packet.HudPacket#parsePayload(java.io.DataInputStream)
	 */
	@Override
	public boolean parsePayload(DataInputStream in) {
		if (in != null) {
			// The list is emptied before reading, so a parse replaces the contents rather than
			// appending.
			if (deviceList == null) {
				deviceList = new ArrayList<BluetoothSoundDevice>();
			} else {
				deviceList.clear();
			}

			try {
				isBluetoothEnabled = in.readBoolean();
				
				// A negative count skips the loop and yields an empty list.
				int deviceListSize = in.readInt();
				for (int i = 0; i < deviceListSize; i++) {
					BluetoothSoundDevice bluetoothSoundDevice = new BluetoothSoundDevice();
					bluetoothSoundDevice.deserialize(in);
					deviceList.add(bluetoothSoundDevice);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// On failure the list is left empty, but isBluetoothEnabled may already hold the
				// newly read value.
				deviceList.clear();
				return false;
			}
		}

		return true;
	}

	@Override public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName());
		builder.append("[");
		
		builder.append("isBluetoothEnabled : ");
		builder.append(isBluetoothEnabled);
		builder.append(", soundDevice[");
		
		// Only device names are listed, each followed by ", ".
		if(deviceList != null) {
			for(BluetoothSoundDevice device : deviceList) {
				builder.append(device.name);
				builder.append(", ");
			}
		}
		builder.append("] ]");
		
		return builder.toString();
	}
}
