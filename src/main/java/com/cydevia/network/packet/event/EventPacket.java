package com.cydevia.network.packet.event;

import com.cydevia.network.packet.HudPacket;

/**
 * A packet the HUD sends to the phone.
 */
public abstract class EventPacket extends HudPacket {
	protected EventPacket(byte category, byte id) {
		super(category, id);
	}
}
