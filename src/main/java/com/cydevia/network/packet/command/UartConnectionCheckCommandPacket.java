package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Asks the HUD whether the UART link is up; the HUD answers with UartConnectionEventPacket. No payload.
 */
public class UartConnectionCheckCommandPacket extends CommandPacket {
	public UartConnectionCheckCommandPacket() {
		super((byte) 0, (byte) 0);
	}

	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
	}

	@Override
	public boolean parsePayload(DataInputStream in) {
		return true;
	}
}
