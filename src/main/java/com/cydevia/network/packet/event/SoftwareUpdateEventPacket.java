package com.cydevia.network.packet.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The HUD is ready to receive the update image. No payload.
 */
public class SoftwareUpdateEventPacket extends EventPacket {
	public SoftwareUpdateEventPacket() {
		super((byte) 5, (byte) 0);
	}

	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
	}

	@Override
	public boolean parsePayload(DataInputStream in) {
		return true;
	}
}
