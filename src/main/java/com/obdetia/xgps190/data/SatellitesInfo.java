package com.obdetia.xgps190.data;

/**
 * Satellite information
 */
public class SatellitesInfo {
	
	public int elevation;	// Elevation	num.
	public int azimuth;		// Azimuth	 num.
	public int SNR;		// C/N0 num.
	
	public boolean inUse;	// Satellite is in use
	
	/**
	 * inUse is true when the satellite ID is in the latest position-fix list.
	 */
	public SatellitesInfo(int elevation, int azimuth, int snr, boolean inUse) {
		this.elevation = elevation;
		this.azimuth = azimuth;
		SNR = snr;
		this.inUse = inUse;
	}
}
