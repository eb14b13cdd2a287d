package com.obdetia.xgps190.gpsmanager;

import com.obdetia.xgps190.common.CommonValue;
import com.obdetia.xgps190.data.SatellitesInfo;
import com.obdetia.xgps190.utils.DLog;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one parser of the receiver's stream. The pages and the service read the decoded values
 * here, and the requests build their commands with the native builders and write them to the
 * connected receiver.
 */
public class XGPSParser extends ADSBParser {
	private static final int COMMAND_BUFFER_SIZE = 64;

	private static XGPSParser mInstance = null;

	public static synchronized XGPSParser getInstance() {
		if (mInstance == null) {
			mInstance = new XGPSParser();
		}
		return mInstance;
	}

	private XGPSParser() {
	}

	public String getFirmwareVersion() {
		return mFirmwareVersion;
	}

	public int getDeltaX() {
		return mDeltaX;
	}

	public int getDeltaY() {
		return mDeltaY;
	}

	public int getCalResultFlags() {
		return calResultFlags;
	}

	public void setCalResultFlags(int flags) {
		calResultFlags = flags;
	}

	public float getCalFieldStrength() {
		return calFieldStrength;
	}

	public String getTime() {
		return time;
	}

	public int getLatitudeDegree() {
		return latDeg;
	}

	public int getLongitudeDegree() {
		return lonDeg;
	}

	public float getLatitudeMins() {
		return latMins;
	}

	public float getLongitudeMins() {
		return lonMins;
	}

	public String getLatitudeDirection() {
		return latDirString;
	}

	public String getLongitudeDirection() {
		return lonDirString;
	}

	public String getLatitudeString() {
		return latString;
	}

	public String getLongitudeString() {
		return longString;
	}

	public String getAltitude() {
		return altString;
	}

	public String getHeading() {
		return headingString;
	}

	public String getSpeed() {
		return speedString;
	}

	public int getFixType() {
		return fixType;
	}

	public float getHdop() {
		return hdopfloat;
	}

	public float getPdop() {
		return pdopfloat;
	}

	public float getVdop() {
		return vdopfloat;
	}

	public int getSatellitesNum() {
		return numOfSatInUse;
	}

	public boolean getIsCharging() {
		return isCharging;
	}

	public int getChargingCurrent() {
		return mChargingCurrent;
	}

	public float getBatteryVoltage() {
		return batteryVoltage;
	}

	public ConcurrentHashMap<Integer, SatellitesInfo> getDictOfSatInfo() {
		return dictOfSatInfo;
	}

	public ArrayList<String> getSatsUsedInPosCalc() {
		return satsUsedInPosCalc;
	}

	public Boolean[] getAdsbFlag() {
		return AdsbFlag;
	}

	/**
	 * Average SNR of the satellites in view that are heard (SNR above 0); 0 when none.
	 */
	public int avgUsableSatSNR() {
		int sum = 0;
		int count = 0;
		for (SatellitesInfo info : dictOfSatInfo.values()) {
			if (info.SNR > 0) {
				sum += info.SNR;
				count++;
			}
		}
		return count == 0 ? 0 : sum / count;
	}

	/**
	 * The XGPS170 and XGPS190 models receive ADS-B; the others are GPS only.
	 */
	public boolean IsAdsbMode() {
		String model = CommonValue.getInstance().getModelName();
		return model != null && (model.startsWith(CommonValue.MODEL_XGPS170) || model.startsWith(CommonValue.MODEL_XGPS190));
	}

	public void requestFirmwareVersion() {
		byte[] buffer = new byte[COMMAND_BUFFER_SIZE];
		sendToDevice(buffer, GetFirmwareCommand(buffer));
	}

	public void requestColdStart() {
		byte[] buffer = new byte[COMMAND_BUFFER_SIZE];
		sendToDevice(buffer, SetColdStartCommand(buffer));
	}

	/**
	 * @param led LED brightness level
	 * @param activity ADS-B activity LED brightness level
	 */
	public void requestLEDBright(int led, int activity) {
		byte[] buffer = new byte[COMMAND_BUFFER_SIZE];
		sendToDevice(buffer, SetLedCommand(buffer, new byte[] { (byte) led, (byte) activity }));
	}

	/**
	 * @param command calibration step: 1 start, 4, 5 and 6 the turns, 8 save and stop
	 */
	public void requestCalibrationCommand(int command) {
		byte[] buffer = new byte[COMMAND_BUFFER_SIZE];
		sendToDevice(buffer, SetCalibrationCommand(buffer, command));
	}

	private void sendToDevice(byte[] buffer, int length) {
		BluetoothGpsManager manager = CommonValue.getInstance().gpsManager;
		if (manager == null || length <= 0) {
			DLog.w("no receiver to send the command to");
			return;
		}
		manager.write(buffer, length);
	}
}
