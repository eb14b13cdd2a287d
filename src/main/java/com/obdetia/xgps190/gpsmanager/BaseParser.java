package com.obdetia.xgps190.gpsmanager;

import com.obdetia.xgps190.data.SatellitesInfo;
import com.obdetia.xgps190.data.ShortTrafficInfo;
import com.obdetia.xgps190.listener.XGPSListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The decoded receiver state and the callbacks that the native parser (adsb-parser-jni) calls on
 * the object that fed it. Each callback does nothing here; ADSBParser fills the state and tells
 * the listener.
 */
public class BaseParser {
	protected XGPSListener mXgpsListener = null;

	// null while the receiver has not reported its version
	protected String mFirmwareVersion = null;

	// compass calibration
	protected int mDeltaX = 0;
	protected int mDeltaY = 0;
	protected int calResultFlags = 0;
	protected float calFieldStrength = 0;

	// satellites in view, by satellite ID
	protected ConcurrentHashMap<Integer, SatellitesInfo> dictOfSatInfo = new ConcurrentHashMap<Integer, SatellitesInfo>();
	protected int dictOfSatInfoKeyNDK = 0;
	protected int TotalSatCount = 0;
	protected ArrayList<String> satsUsedInPosCalc = new ArrayList<String>();

	// fix quality: fixType 1 none, 2 = 2D, 3 = 3D
	protected int fixType = 1;
	protected float pdopfloat = 0;
	protected float vdopfloat = 0;
	protected float hdopfloat = 0;
	protected int numOfSatInUse = 0;
	protected String UsedSatData = "";

	// position: decimal degrees, altitude in metres, speed in knots
	protected String time = "";
	protected String latString = "";
	protected String longString = "";
	protected int latDeg = 0;
	protected int lonDeg = 0;
	protected float latMins = 0;
	protected float lonMins = 0;
	protected String latDirString = "";
	protected String lonDirString = "";
	protected String speedString = "";
	protected String headingString = "";
	protected String altString = "";

	// power
	protected boolean isCharging = false;
	protected float batteryVoltage = 0;
	protected int mChargingCurrent = 0;

	protected ShortTrafficInfo shortTrafficInfo = null;

	// FIS-B services: NEXRAD, SIGMETs, NOTAMs, SUA, AIRMETs, Traffic, WINDs, TAFs, CONUS, PIREPs,
	// METARs, D-ATIS
	protected Boolean[] AdsbFlag = new Boolean[12];

	public BaseParser() {
		Arrays.fill(AdsbFlag, Boolean.FALSE);
	}

	/**
	 * Every update of the decoded state is reported to this listener.
	 */
	public void setXGPSListener(XGPSListener listener) {
		mXgpsListener = listener;
	}

	public void handleInputStream(byte[] buffer, int size) {
	}

	public void receiveAck(boolean ack) {
	}

	public void receiveFirmwareVersion(int[] version) {
	}

	public void receiveAHRSStatus(float[] ahrsStatusData) {
	}

	public void receiveCalibrationData(int[] data) {
	}

	public void receiveCalibrationInfo(float[] data) {
	}

	public void receiveLedBright(int[] data) {
	}

	public void NDK_GPGSV(int[] arrFromJNI) {
	}

	public void NDK_Update_Position(int[] data) {
	}

	public void NDK_Update_Information(String time, String longitude, String longitudeDir,
			String latitude, String latitudeDir, String heading, String speed, String altitude,
			String date) {
	}

	public void NDK_PWR(int[] data) {
	}

	public void NDK_ChargingFlag(int[] data) {
	}

	public void NDK_SatInfoStatus(int data) {
	}

	public void NDK_Traffic_Status(int[] trafficData) {
	}

	public void NDK_ADSB_Status(boolean[] data) {
	}
}
