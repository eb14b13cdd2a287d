/*
 * Builds the no-payload frame AA 00 02 02 05 07, whose checksum is 0x02 XOR 0x05; parsePayload
 * accepts any stream.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Turns the HUD's Bluetooth off. No payload.
 */
public class BluetoothDisableCommandPacket extends CommandPacket {
	public BluetoothDisableCommandPacket() {
		super((byte) 2, (byte) 5);
	}

	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
	}

	@Override
	public boolean parsePayload(DataInputStream in) {
		return true;
	}
}
