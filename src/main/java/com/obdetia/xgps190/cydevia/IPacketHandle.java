package com.obdetia.xgps190.cydevia;

import android.content.Context;

import com.cydevia.network.packet.HudPacket;

/**
 * Handles one kind of packet received from the HUD.
 */
public interface IPacketHandle<T extends HudPacket> {
	void onPacketReceived(T packet, Context context);
}
