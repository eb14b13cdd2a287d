package com.obdetia.xgps190.common;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

import com.obdetia.xgps190.gpsmanager.BluetoothGpsManager;
import com.obdetia.xgps190.ui.activity.MainActivity;

import java.util.Locale;

/**
 * State shared by the pages, the service and the parser, and the Setup choices that format
 * positions, speeds and altitudes. The choices are kept in the app's preferences.
 */
public class CommonValue {
	public static final String MODEL_XGPS190 = "XGPS190";
	public static final String MODEL_XGPS170 = "XGPS170";
	public static final String MODEL_XGPS170D = "XGPS170D";

	public static final String PREF_KEY_KEYSTON_VALUE = "key_keystone_value";
	public static final String PREF_KEY_MIRRORING_GUIDE_SHOW = "key_mirroring_guide_show";
	public static final String PREF_KEY_PRIMARY_INSTRUMENT = "key_primary_instrument";

	private static final String PREF_NAME = "xgps_setting";
	private static final String PREF_SPEED = "select_speed";
	private static final String PREF_ALTITUDE = "select_altitude";
	private static final String PREF_POSITION = "select_position";
	private static final String PREF_TRAFFIC_UP = "traffic_display_up";

	private static final double KNOTS_TO_MPH = 1.150779;
	private static final double KNOTS_TO_KPH = 1.852;
	private static final double METERS_TO_FEET = 1 / 0.3048005998134613;

	private static CommonValue mInstance;

	public boolean BT_CONNECTED = false;
	public int Current_Page = 1;
	public BluetoothGpsManager gpsManager;
	public MainActivity mainActivity;
	public String firmwareString;
	public int led_bright;
	public int led_activity;

	// 0 knots, 1 mph, 2 kph
	public int Select_Speed = 0;
	// 0 feet, 1 meters
	public int Select_Altitude = 0;
	// 0 decimal degrees, 1 degrees and decimal minutes, 2 degrees minutes seconds
	public int Select_Position = 0;
	// 0 north up, 1 heading up
	public int mTrafficDisplayUp = 0;

	public float offSetPitch;
	public float offsetRoll;
	public int AHRS_Status_Check_Value;

	public static synchronized CommonValue getInstance() {
		if (mInstance == null) {
			mInstance = new CommonValue();
		}
		return mInstance;
	}

	/**
	 * The connected receiver's name, e.g. "XGPS190-28E4A1"; null when none is connected.
	 */
	public String getDeviceName() {
		if (gpsManager == null) {
			return null;
		}
		BluetoothDevice device = gpsManager.getCurrentDevice();
		return device == null ? null : device.getName();
	}

	/**
	 * The model part of the receiver's name: XGPS190, XGPS170, XGPS170D...; null when unknown.
	 */
	public String getModelName() {
		String name = getDeviceName();
		if (name == null) {
			return null;
		}
		int start = name.indexOf("XGPS");
		if (start < 0) {
			return null;
		}
		int end = start + 4;
		while (end < name.length() && Character.isLetterOrDigit(name.charAt(end))) {
			end++;
		}
		return name.substring(start, end);
	}

	public String getPositionString(int degree, float mins, String direction) {
		String dir = direction == null ? "" : direction;
		switch (Select_Position) {
			case 1:
				return String.format(Locale.US, "%d\u00b0 %06.3f' %s", degree, mins, dir);
			case 2: {
				int minutes = (int) mins;
				float seconds = (mins - minutes) * 60;
				return String.format(Locale.US, "%d\u00b0 %02d' %04.1f\" %s", degree, minutes, seconds, dir);
			}
			default:
				return String.format(Locale.US, "%.5f\u00b0 %s", degree + mins / 60.0, dir);
		}
	}

	/**
	 * speed is in knots, as the receiver reports it.
	 */
	public String getSpeedString(String speed) {
		double knots = parse(speed);
		switch (Select_Speed) {
			case 1:
				return String.format(Locale.US, "%.1f mph", knots * KNOTS_TO_MPH);
			case 2:
				return String.format(Locale.US, "%.1f kph", knots * KNOTS_TO_KPH);
			default:
				return String.format(Locale.US, "%.1f knots", knots);
		}
	}

	/**
	 * altitude is in metres; without a 3D fix there is no altitude to show.
	 */
	public String getAltitudeString(String altitude, int fixType) {
		if (fixType < 3) {
			return "--";
		}
		double meters = parse(altitude);
		if (Select_Altitude == 1) {
			return String.format(Locale.US, "%.0f m", meters);
		}
		return String.format(Locale.US, "%.0f ft", meters * METERS_TO_FEET);
	}

	public void loadPreference(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		Select_Speed = pref.getInt(PREF_SPEED, 0);
		Select_Altitude = pref.getInt(PREF_ALTITUDE, 0);
		Select_Position = pref.getInt(PREF_POSITION, 0);
		mTrafficDisplayUp = pref.getInt(PREF_TRAFFIC_UP, 0);
	}

	public void savePreference(Context context) {
		context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
				.putInt(PREF_SPEED, Select_Speed)
				.putInt(PREF_ALTITUDE, Select_Altitude)
				.putInt(PREF_POSITION, Select_Position)
				.putInt(PREF_TRAFFIC_UP, mTrafficDisplayUp)
				.commit();
	}

	private static double parse(String value) {
		try {
			return Double.parseDouble(value.trim().replace(',', '.'));
		} catch (Exception e) {
			return 0;
		}
	}
}
