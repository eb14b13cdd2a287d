package com.cydevia.network.packet.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Sent by the HUD on a connection check and then periodically while the link is up. No payload.
 */
public class UartConnectionEventPacket extends EventPacket {
	public UartConnectionEventPacket() {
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
