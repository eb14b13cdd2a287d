package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Tells the HUD that the phone is about to disconnect. No payload.
 */
public class HudDisconnectCommandPacket extends CommandPacket {
	public HudDisconnectCommandPacket() {
		super((byte) 0, (byte) 2);
	}

	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
	}

	@Override
	public boolean parsePayload(DataInputStream in) {
		return true;
	}
}
