/*
 * Builds the no-payload frame AA 00 02 05 01 04 for category 5, id 1, with XOR checksum 0x04.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Cancels a software update in progress. No payload.
 */
public class SoftwareUpdateCancelCommandPacket extends CommandPacket {
	public SoftwareUpdateCancelCommandPacket() {
		super((byte) 5, (byte) 1);
	}

	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
	}

	@Override
	public boolean parsePayload(DataInputStream in) {
		return true;
	}
}
