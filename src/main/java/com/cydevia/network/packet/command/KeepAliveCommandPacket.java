package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Answers each UartConnectionEventPacket so the HUD keeps the link. No payload.
 */
public class KeepAliveCommandPacket extends CommandPacket {
	public KeepAliveCommandPacket() {
		super((byte) 0, (byte) 1);
	}

	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
	}

	@Override
	public boolean parsePayload(DataInputStream in) {
		return true;
	}
}
