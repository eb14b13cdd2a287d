/*
 * Builds the no-payload frame AA 00 02 02 06 04, with checksum 0x02 XOR 0x06; parsePayload ignores
 * any payload bytes it is given.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Turns the HUD's Bluetooth on. No payload.
 */
public class BluetoothEnableCommandPacket extends CommandPacket {
	public BluetoothEnableCommandPacket() {
		super((byte) 2, (byte) 6);
	}

	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
	}

	@Override
	public boolean parsePayload(DataInputStream in) {
		return true;
	}
}
