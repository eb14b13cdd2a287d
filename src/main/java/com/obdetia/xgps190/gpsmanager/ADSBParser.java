/*
 * Sends received bytes to the native parser and handles the decoded results it reports through the
 * overridden callbacks. Each callback unpacks its int, float or String array, stores the values in
 * parent-class fields or in the shared CommonValue singleton, and then tells mXgpsListener, if one
 * is set. Satellite and position reports depend on each other: NDK_Update_Position replaces
 * satsUsedInPosCalc, and the next NDK_GPGSV uses that list to mark which satellites are in use.
 * Traffic reports are decoded from packed byte values, using bit masks and sign extension.
 */
package com.obdetia.xgps190.gpsmanager;

import com.obdetia.xgps190.common.CommonValue;
import com.obdetia.xgps190.data.AhrsInfo;
import com.obdetia.xgps190.data.SatellitesInfo;
import com.obdetia.xgps190.data.ShortTrafficInfo;
import com.obdetia.xgps190.utils.DLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ADSBParser extends AdsbParserJava {
	@Override
	public void handleInputStream(byte[] buffer, int size) {
		// Forwards the buffer and the count of valid bytes to the native SendData; no parsing
		// happens in Java here.
		SendData(buffer, size);
	}

	@Override
	public void receiveAck(boolean ack) {
		DLog.v("receiveAck " + ack);

		if (mXgpsListener != null) 
			mXgpsListener.getAck(ack);
	}

	@Override
	public void receiveFirmwareVersion(int[] version) {
		// Builds "major.minor.patch" from the first three entries, so {1,2,3} gives "1.2.3". The
		// string is also stored in CommonValue so other code can read it.
		mFirmwareVersion = String.format("%d.%d.%d", version[0], version[1],
                version[2]);

		CommonValue.getInstance().firmwareString = String.format("%d.%d.%d",
				version[0], version[1], version[2]);

		if (mXgpsListener != null) 
			mXgpsListener.updateFirmwareInfo();
	}
	
	@Override
	public void receiveAHRSStatus(float[] ahrsStatusData) {
		AhrsInfo ahrsInfo = new AhrsInfo();
		// The array order is heading, pitch, g-load, roll, yaw, skid. A new AhrsInfo is made on
		// each call, so objects already given to the listener are not changed.
		ahrsInfo.heading = (ahrsStatusData[0]);
		ahrsInfo.pitch = (ahrsStatusData[1]);
		ahrsInfo.gLoad = (ahrsStatusData[2]);
	    ahrsInfo.roll = (ahrsStatusData[3]);
	    ahrsInfo.yaw = (ahrsStatusData[4]);
	    ahrsInfo.skid =	(ahrsStatusData[5]);
	    
	    DLog.v("getAHRSStatus - Pitch : " + ahrsInfo.pitch);
	    
		if (mXgpsListener != null) 
			mXgpsListener.updateAhrsInfo(ahrsInfo);
	}

	@Override
	public void receiveCalibrationData(int[] data) {
		mDeltaX = data[0];
		mDeltaY = data[1];

		if (mXgpsListener != null) 
			mXgpsListener.updateCalibrationInfo();
	}

	@Override
	public void receiveCalibrationInfo(float[] data) {
		// The flags arrive as a float and are cut to an int so they can be logged in hex. Unlike
		// receiveCalibrationData, this method does not notify the listener.
		calResultFlags = (int) data[0];
		calFieldStrength = data[1];
		
		DLog.e("receiveCalibrationInfo : " + String.format("%x, strength: %f", calResultFlags, calFieldStrength));
	}

	@Override
	public void receiveLedBright(int[] data) {
		CommonValue.getInstance().led_bright = data[0];
		CommonValue.getInstance().led_activity = data[1];

		if (mXgpsListener != null)
			mXgpsListener.updateLEDBrightnessInfo();
	}

	@Override
	public void NDK_GPGSV(int[] arrFromJNI){
		DLog.v("NDK_GPGSV");

		// Satellite lists are processed only while Current_Page is 2. On other pages the method
		// returns early without notifying the listener, so the map keeps its last contents.
		if (CommonValue.getInstance().Current_Page != 2) {
			android.util.Log.d("NDK_GPGSV", "PASSING DATA");
			return;
		}

		dictOfSatInfo.clear();
		dictOfSatInfoKeyNDK = 0;
		// Layout: [0] is the count, then from index 2 there are four entries per satellite: ID,
		// elevation, azimuth and SNR. The second satellite (i=1) uses indices 6 to 9. Index 1 is
		// checked only for its sign.
		TotalSatCount = arrFromJNI[0];

		android.util.Log.d("SAT COUNT", String.format("total sat count = %d",
				arrFromJNI[0]));

		Integer SatID = 0;
		Integer elevation = 0;
		Integer azimuth = 0;
		Integer SNR = 0;

		try {
			// A negative value at index 1 leaves the map empty, while TotalSatCount still holds
			// index 0.
			if (arrFromJNI[1] < 0) {
				dictOfSatInfo.clear();
				dictOfSatInfoKeyNDK = 0;
			} else {
				for (int i = 0; i < TotalSatCount; i++) {
					SatID = arrFromJNI[2 + (i * 4)];
					elevation = arrFromJNI[2 + (i * 4) + 1];
					azimuth = arrFromJNI[2 + (i * 4) + 2];
					SNR = arrFromJNI[2 + (i * 4) + 3];

					boolean inUse = false;

					// Linear search of the used-ID strings from the last position report, each
					// parsed and compared with this satellite's ID.
					for (int j = 0; j < satsUsedInPosCalc.size(); j++) {
						int n = Integer.parseInt(satsUsedInPosCalc.get(j));

						if (n == SatID) {
							inUse = true;
							break;
						}
					}

					SatellitesInfo satInfo = new SatellitesInfo(elevation,
							azimuth, SNR, inUse);

					// Entries are keyed by ID, so a repeated ID replaces the earlier entry.
					dictOfSatInfo.put(SatID, satInfo);
				}
			}
		} catch (Exception e) {
			// If the array is shorter than the count implies, the satellites already added stay in
			// the map, and the listener is still notified below.
			android.util.Log.d("NDK_PARSING", "GPGSV INPUT ERROR");
		}

		if (mXgpsListener != null) 
			mXgpsListener.updateSatellitesInfo();
	}
	
	@Override
	public void NDK_Update_Position(int[] data) {
		DLog.v("NDK_Update_Position");

		// Layout: 0 to 2 are PDOP, VDOP and HDOP in hundredths (150 gives 1.5), 3 is the fix type,
		// 4 is the number of satellites in use, and 5 to 16 hold twelve used-satellite IDs.
		fixType = data[3];

		pdopfloat = data[0] / 100.0f;
		vdopfloat = data[1] / 100.0f;
		hdopfloat = data[2] / 100.0f;

		numOfSatInUse = data[4];
		
		ArrayList<String> list = new ArrayList<String>();
		String usedIds = new String();
		int usedCount = 0;
		// Only positive IDs are kept, both in the list and in a comma string. The slots 5, 0, 12
		// give ["5","12"] and "5,12,", which is trimmed to "5,12" below.
		for (int i = 5; i < (5 + 12); i++) {
			String num = String.format("%d", data[i]);
			if (data[i] > 0) {
				list.add(usedCount, num);
				usedIds = String.format("%s%d,", usedIds, data[i]);
				usedCount++;
			}
		}
		UsedSatData = usedIds;
		if(UsedSatData=="" || UsedSatData==null || UsedSatData.equals("")){
		}else{
			// drop the trailing comma
			UsedSatData= UsedSatData.substring(0, UsedSatData.length()-1);
		}
		// NDK_GPGSV reads this list on the next satellite message.
		satsUsedInPosCalc =  list;

		if (mXgpsListener != null)
			mXgpsListener.updateConfidenceInfo();
	}

	@Override
	public void NDK_Update_Information(String time,
			String longitude, String longitudeDir, String latitude,
			String latitudeDir, String heading, String speed,
			String altitude, String date) {
		DLog.v("NDK_Update_Information");

		try {
			this.time = time;

			// Latitude is parsed as decimal degrees: the whole part goes to latDeg and the
			// fraction times 60 to minutes, so "37.5" gives 37 and 30.0. A string of length 1 or
			// less keeps the previous degrees.
			this.latString = latitude;
			if (latString.length() > 1) {
				latDeg = (int) Float.parseFloat(latString);
				latMins = (Float.parseFloat(latString) - latDeg) * 60;
			}

			// an empty direction (no fix) keeps the previous one with the kept degrees
			if (latitudeDir.length() > 0) this.latDirString = latitudeDir;

			this.longString = longitude;

			if (longString.length() > 1) {
				lonDeg = (int) Float.parseFloat(longString);
				lonMins = (Float.parseFloat(longString) - lonDeg) * 60;
			}

			if (longitudeDir.length() > 0) this.lonDirString = longitudeDir;

			this.speedString = speed;

			// A heading that is not a number throws here; the outer catch then skips the altitude
			// update, but the listener is still notified.
			this.headingString = String.format("%.2f",
					Float.parseFloat(heading));

			double altitudeInFeet = 0.0;
			// Altitude must be an integer number of feet. "12.5" fails to parse and gives 0. 1000
			// ft becomes "304.80060".
			try {
				altitudeInFeet = Integer.parseInt(altitude);
			} catch (NumberFormatException e) {
			}

			// feet to meters
			altString = String.format("%.5f", altitudeInFeet * 0.3048005998134613);
		} catch (Exception e) {
		}

		if (mXgpsListener != null) 
			mXgpsListener.updateLocationInfo();
	}

	/**
	 * Converts hhmmss.sss to milliseconds and drops the fraction. "123045.500" gives 45045 s,
	 * which is 45045000 ms. If a digit group fails to parse, that group and the ones after it stay
	 * 0.
	 */
	private long parseTime(String time) {
		// UTC time hhmmss.sss
		String[] timeSep = time.split("\\.");

		int seconds = 0;
		int minutes = 0;
		int hours = 0;

		try {
			hours = Integer.parseInt(timeSep[0].substring(0, 2)) * 3600;
			minutes = Integer.parseInt(timeSep[0].substring(2, 4)) * 60;
			seconds = Integer.parseInt(timeSep[0].substring(4));
		} catch (NumberFormatException e) {

		}

		return ((long) (hours + minutes + seconds)) * 1000L;
	}

	/**
	 * Adds degrees and minutes/60, then negates for S or W, so 37, 30.0, "S" gives -37.5.
	 */
	private double getPosition(int deg, float min, String dir) {
		double position = deg + min / 60f;
		int posScalar;
		posScalar = (dir.equals("S") || dir.equals("W")) ? -1 : 1;

		return position * posScalar;
	}

	@Override
	public void NDK_PWR(int[] data) {
		// Only the value 1 means charging. data[1] is in hundredths of a volt, so 415 gives 4.15
		// V.
		if (data[0] == 1) // charging
			isCharging = true;
		else
			// discharging
			isCharging = false;

		batteryVoltage = data[1] / 100.0f;

		if (mXgpsListener != null) 
			mXgpsListener.updateGPSVoltage();
	}

	@Override
	public void NDK_ChargingFlag(int[] data) {
		mChargingCurrent = data[0];
	}

	@Override
	public void NDK_SatInfoStatus(int data) {
		// The int argument is ignored; every call makes the main activity send its set-sat-info
		// request.
		CommonValue.getInstance().mainActivity.SendSetSatInfo();
	}

	@Override
	public void NDK_Traffic_Status(int[] trafficData) {
		ShortTrafficInfo trafficInfo = new ShortTrafficInfo();
		
		// The high nibble of byte 0 is the status and the low nibble is the address type. Bytes 1
		// to 3 form a big-endian 24-bit ICAO address, assuming each entry is 0 to 255.
		trafficInfo.status = (trafficData[0] & 0xF0) >> 4;
		trafficInfo.addressType = (trafficData[0] & 0x0F);
		trafficInfo.icaoAddress = ((trafficData[1] << 16) | (trafficData[2] << 8) | trafficData[3]);
		trafficInfo.latitude = calculateDegrees(trafficData[4], trafficData[5], trafficData[6]) ;
		trafficInfo.longitude = calculateDegrees(trafficData[7], trafficData[8], trafficData[9]) ;
		// Twelve bits from byte 10 and the high nibble of byte 11, in 25 ft steps with a -1000
		// offset. A raw value of 160 gives 3000 ft, and 0 gives -1000.
		trafficInfo.altitude = (((trafficData[10] << 4) | ((trafficData[11] & 0xF0) >> 4)) * 25) - 1000;
		trafficInfo.miscIndicators = (trafficData[11] & 0x0F);
		trafficInfo.nic = ((trafficData[12] & 0xF0) >> 4);
		trafficInfo.nacP = (trafficData[12] & 0x0F);
		trafficInfo.horizVelocity = ((trafficData[13] << 4) |((trafficData[14] & 0xF0) >> 4));
		// Twelve signed bits in units of 64 fpm: shifting left then right by 20 sign-extends, so raw
		// 0xFF6 gives -640 fpm.
		trafficInfo.vertVelocity = (((((trafficData[14] & 0x0F) << 8) | trafficData[15]) << 20 >> 20) * 64);
		// One byte spread over a full circle: 64 gives 90.0 degrees.
		trafficInfo.trackHeading = (360.0f * (trafficData[16]) / 256.0f);
		trafficInfo.emitterCategory = (trafficData[17]);
		// calsign 8byte
		byte callsignByte[] = new byte[8];
		// The callsign comes from bytes 18 to 25, and any padding stays in the string. Byte 26
		// must also be present.
		for (int i = 0; i < 8; i++) {
			callsignByte[i] = (byte) trafficData[18 + i];
		}

		try {
			trafficInfo.callsign = new String(callsignByte,"ASCII");
		} catch (UnsupportedEncodingException e) {
			trafficInfo.callsign = new String("");
		}
		trafficInfo.emergencyPriorityCode = ((trafficData[26] & 0xF0) >> 4);

        DLog.v("NDK_Traffic_Status : " + trafficInfo.callsign + ", " + trafficInfo.icaoAddress);
		
        shortTrafficInfo = trafficInfo;
        
		if (mXgpsListener != null) 
			mXgpsListener.updateTrafficInfo(trafficInfo);
	}

	/**
	 * Treats the three bytes as a 24-bit two's-complement value where 2^23 equals 180 degrees.
	 * 0x400000 gives 90.0, and 0xC00000 gives -90.0.
	 */
	private float calculateDegrees(int high, int mid, int low) {
		int raw;
		float degF;

		raw = (high << 8) | mid;
		raw = (raw << 8) | low;

		// sign-extend the 24-bit value
		if ((raw & 0x800000) != 0) {
			// Setting the top eight bits makes the int negative with the same 24-bit value.
			degF = (float) (raw | 0xFF000000);
		} else {
			degF = (float) (raw & 0x7FFFFF);
		}

		degF = degF * 180.0f / 8388608.0f;

		return degF;
	}

	@Override
	public void NDK_ADSB_Status(boolean[] data) {
		try {
			// Copies the first twelve flags. A shorter array stops at the exception with the
			// earlier flags already copied, and the listener is still told true.
			for (int i = 0 ; i < 12; i++){				
				if (data[i] == true) {
					AdsbFlag[i] = true;
				} else {
					AdsbFlag[i] = false;
				}
			}
		} catch (Exception e) { android.util.Log.d("ADSBJAVA", "ADSB(JAVA AREA flag) Receive error"); }

		if (mXgpsListener != null) 
			mXgpsListener.updateADSBStatus(true);
	}
}
