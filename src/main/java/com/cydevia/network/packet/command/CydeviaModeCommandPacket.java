package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class CydeviaModeCommandPacket extends CommandPacket {
	/**
	 * These numbers go on the wire as a raw four-byte int, so changing a constant changes what is
	 * sent for that mode.
	 */
	public static final int ANDROID_MIRACAST_MODE = 0;
	public static final int IOS_MODE = 1;
	public static final int ANDROID_KIVICCAST_MODE = 2;
	public static final int IOS_STA_MODE = 3;
	public static final int ANDROID_KIVICCAST_STA_MODE = 4;
	public static final int IOS_TBT_STA_MODE = 5;
	public static final int ANDROID_TBT_STA_MODE = 6;
	public static final int ANDROID_HUD_MODE = 7;
	public static final int IOS_HUD_MODE = 8;
	public static final int ANDROID_TBT_MODE = 9;
	public static final int IOS_TBT_MODE = 10;
	public static final int IOS_KIVICCAST_MODE = 11;
	public static final int IOS_KIVICCAST_STA_MODE = 12;

	/**
	 * Mode 0 is sent if setMode is never called.
	 */
	private int mode = ANDROID_MIRACAST_MODE;

	/**
	 * Construct CydeviaModeCommandPacket with the Cydevia mode command category.
	 */
	public CydeviaModeCommandPacket() {
		super((byte) 7, (byte) 0);
	}

	/**
	 * Get mode, such as {@link #ANDROID_MIRACAST_MODE}, {@link #IOS_MODE}
	 * or {@link #ANDROID_KIVICCAST_MODE}.
	 * 
	 * @return {@code int} mode
	 */
	public final int getMode() {
		return mode;
	}

	/**
	 * Set mode, such as {@link #ANDROID_MIRACAST_MODE}, {@link #IOS_MODE}
	 * or {@link #ANDROID_KIVICCAST_MODE}.
	 * 
	 * @param mode {@code int} mode
	 */
	public final void setMode(int mode) {
		// There is no range check. Any int is sent as given, and parsing also accepts values
		// outside 0 to 12.
		this.mode = mode;
	}

	/* (non-Javadoc)
	 * @see com.cydevia.network.packet.HudPacket#appendPayload(java.io.DataOutputStream)
	 */
	@Override
	protected void appendPayload(DataOutputStream out) throws Exception {
		out.writeInt(mode);
	}

	/* (non-Javadoc)
	 * @see com.cydevia.network.packet.HudPacket#parsePayload(java.io.DataInputStream)
	 */
	@Override
	public boolean parsePayload(DataInputStream in) {
		// A null stream returns true and keeps the current mode.
		if(in != null) {
			try {
				mode = in.readInt();
			} catch(Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	@Override public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName());
		builder.append("[");
		builder.append("mode : ");	
		// Only modes 0, 1 and 2 get a label. Any other value prints as "mode : ]".
		if (mode == ANDROID_MIRACAST_MODE) {
			builder.append("android(miracast)");
		} else if(mode == IOS_MODE) {
			builder.append("ios");
		} else if(mode == ANDROID_KIVICCAST_MODE) {
			builder.append("android(kiviccast)");
		}
		builder.append("]");
		
		return builder.toString();
	}
}
