/*
 * Loads the adsb-parser-jni native library when the class is first initialised and declares native
 * methods. SendData takes received bytes with a length, and the others take caller-supplied byte
 * buffers and return an int.
 */
package com.obdetia.xgps190.gpsmanager;

public class AdsbParserJava extends BaseParser {
	static {
		System.loadLibrary("adsb-parser-jni");
	}

	public native int SendData(byte[] buffer, int size);

	public native int GetFirmwareCommand(byte[] buffer);

	public native int SetSatInfomation(byte[] buffer);

	public native int SetColdStartCommand(byte[] buffer);

	public native int ChargingInfo(byte[] buffer);

	public native int SetLedCommand(byte[] buffer, byte[] buffer1);

	public native int SetCalibrationCommand(byte[] buffer, int length);

	public native int SetHUDMessageFilter(byte[] buffer);
}
