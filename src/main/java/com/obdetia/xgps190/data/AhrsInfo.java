/*
 * Six float attitude values: heading, pitch, g-load, roll, yaw and skid.
 */
package com.obdetia.xgps190.data;

public class AhrsInfo {

	public float heading;
	public float pitch;
	public float gLoad;
	public float roll;
	public float yaw;
	public float skid;
}
