package com.cydevia.network.packet.event;

import android.bluetooth.BluetoothDevice;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Bluetooth sound device information.
 * <br><br>
 * <h2>Packet Structure</h2>
 * <table border="1">
 * <tr><th>Type</th><th>Field</th><th>Field Type</th></tr>
 * <tr><td>String</td><td>{@link #name}</td><td>{@link BluetoothDevice#getName()}</td></tr>
 * <tr><td>String</td><td>{@link #address}</td><td>{@link BluetoothDevice#getAddress()}</td></tr>
 * <tr><td>boolean</td><td>{@link #isConnected}</td><td>Connection status</td></tr>
 * <tr><td>boolean</td><td>{@link #isPaired}</td><td>Paired status</td></tr>
 * </table>
 */
public class BluetoothSoundDevice {
	/**
	 * Package-private so packets in this package can read the fields directly, as
	 * BluetoothDeviceListEventPacket does with name.
	 */
	String name;
	String address;
	boolean isConnected;
	boolean isPaired;
	
	/**
	 * Construct bluetooth sound device with empty information.
	 */
	public BluetoothSoundDevice() {
		// Empty strings rather than null let a fresh instance serialize, since writeUTF rejects
		// null.
		this("", "", false, false);
	}
	
	/**
	 * Construct bluetooth sound device with given {@link BluetoothDevice}.<br><br>
	 * {@link #isConnected} is set {@code false} by default, so this has to be set manually if required.<br>
	 * {@link #isPaired} is set {@code false} by default, so this has to be set manually if required.
	 * 
	 * @param device {@link BluetoothDevice} to set sound device information
	 */
	public BluetoothSoundDevice(BluetoothDevice device) {
		// The device must be non-null. Its name and address are read once here and not refreshed
		// later. A name not yet available (null) becomes "", since serialize needs a string.
		this(device.getName() != null ? device.getName() : "", device.getAddress(), false, false);
	}
	
	/**
	 * Construct bluetooth sound device with device name and address.<br><br>
	 * {@link #isConnected} is set {@code false} by default, so this has to be set manually if required.<br>
	 * {@link #isPaired} is set {@code false} by default, so this has to be set manually if required.
	 * 
	 * @param name {@link BluetoothDevice#getName()} bluetooth device name
	 * @param address {@link BluetoothDevice#getAddress()} bluetooth device address
	 */
	public BluetoothSoundDevice(String name, String address) {
		this(name, address, false, false);
	}
	
	/**
	 * Construct bluetooth sound device with device name, address and connection status.<br><br>
	 * {@link #isPaired} is set {@code false} by default, so this has to be set manually if required.
	 * 
	 * @param name {@link BluetoothDevice#getName()} bluetooth device name
	 * @param address {@link BluetoothDevice#getAddress()} bluetooth device address
	 * @param isConnected Current bluetooth connection status
	 */
	public BluetoothSoundDevice(String name, String address, boolean isConnected) {
		this(name, address, isConnected, false);
	}

	/**
	 * Construct bluetooth sound device with device name, address, connection status and paired status.
	 * 
	 * @param name {@link BluetoothDevice#getName()} bluetooth device name
	 * @param address {@link BluetoothDevice#getAddress()} bluetooth device address
	 * @param isConnected Current bluetooth connection status
	 * @param isPaired Current bluetooth paired status
	 */
	public BluetoothSoundDevice(String name, String address, boolean isConnected, boolean isPaired) {
		this.name = name;
		this.address = address;
		this.isConnected = isConnected;
		this.isPaired = isPaired;
	}

	/**
	 * Get bluetooth device name.
	 * 
	 * @return {@link String} bluetooth device name
	 * 
	 * @see BluetoothDevice#getName()
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Set bluetooth device name.
	 * 
	 * @param name {@link String} bluetooth device name to set
	 * 
	 * @see BluetoothDevice#getName()
	 */
	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * Get bluetooth device address.
	 * 
	 * @return {@link String} bluetooth device address
	 * 
	 * @see BluetoothDevice#getAddress()
	 */
	public final String getAddress() {
		return address;
	}

	/**
	 * Set bluetooth device address.
	 * 
	 * @param address {@link String} bluetooth device address
	 * 
	 * @see BluetoothDevice#getAddress()
	 */
	public final void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Get bluetooth device connection status.
	 * 
	 * @return {@code boolean} bluetooth device connection status
	 */
	public final boolean isConnected() {
		return isConnected;
	}

	/**
	 * Set bluetooth device connection status.
	 * 
	 * @param isConnected {@code boolean} bluetooth device connection status
	 */
	public final void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	/**
	 * Get bluetooth device paired status.
	 * 
	 * @return {@code boolean} bluetooth device paired status
	 */
	public final boolean isPaired() {
		return isPaired;
	}

	/**
	 * Set bluetooth device paired status.
	 * 
	 * @param isPaired {@code boolean} bluetooth device paired status
	 */
	public final void setPaired(boolean isPaired) {
		this.isPaired = isPaired;
	}

	@Override public String toString() {
		return getClass().getSimpleName()
				+ "[name : " + name
				+ ", address : " + address
				+ ", isConnected : " + isConnected
				+ ", isPaired : " + isPaired + "]";
	}
	
	/**
	 * Field order must match deserialize: name, address, isConnected, isPaired. Name and address
	 * must be non-null. Size is 2 + name bytes + 2 + address bytes + 2. For example, name "Car"
	 * with a 17-character ASCII address takes 2+3+2+17+1+1 = 26 bytes.
	 */
	void serialize(DataOutputStream out) throws Exception {
		out.writeUTF(name);
		out.writeUTF(address);
		out.writeBoolean(isConnected);
		out.writeBoolean(isPaired);
	}
	
	/**
	 * Reads in serialize order. If the stream ends early this throws, and fields already read keep
	 * their new values.
	 */
	void deserialize(DataInputStream in) throws Exception {
		name = in.readUTF();
		address = in.readUTF();
		isConnected= in.readBoolean();
		isPaired = in.readBoolean();
	}
}
