package com.obdetia.xgps190.data;

/**
 * Traffic information
 */
@SuppressWarnings("ALL")
public class ShortTrafficInfo {

	public int status; // message statuses
	public int addressType; // address types
	public int icaoAddress; // ICAO address
	public float latitude; // degrees
	public float longitude; // degrees
	/**
	 * 25-foot steps offset by -1000, so a raw 0 gives -1000 ft.
	 */
	public int altitude; // MSL feet
	public int miscIndicators; // 4 flag bits
	public int nic;
	public int nacP;
	public int horizVelocity; // knot
	public int vertVelocity; // 64fpm per LSB
	/**
	 * Degrees: raw byte times 360/256, e.g. 64 gives 90.0.
	 */
	public float trackHeading;
	public int emitterCategory;
	public String callsign; // callsign or squawk
	public int emergencyPriorityCode;
}
