package com.cydevia.network.packet;

import java.util.HashSet;

/**
 * The packet classes a listener asks for. A packet matches only when its own class was added
 * (no subclass matching), as listeners look their handlers up by getClass().
 */
public class HudPacketFilter {
	private final HashSet<Class<? extends HudPacket>> mClasses = new HashSet<Class<? extends HudPacket>>();

	public void addFilter(Class<? extends HudPacket> packetClass) {
		mClasses.add(packetClass);
	}

	public boolean accept(HudPacket packet) {
		return packet != null && mClasses.contains(packet.getClass());
	}

	@Override public String toString() {
		return getClass().getSimpleName() + mClasses;
	}
}
