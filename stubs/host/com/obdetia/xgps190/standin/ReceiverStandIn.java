// Stand-in for the XGPS190 receiver (tests and launcher only): a bonded Bluetooth device on Robolectric's shadows whose RFCOMM socket streams a simulated flight and answers the app's commands.
package com.obdetia.xgps190.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The receiver simulates its own flight (position, course, altitude, turns), a GPS constellation
 * seen from it, a few aircraft around it, its battery, AHRS, FIS-B reception and compass. Every
 * second it sends NMEA GGA, GSA, GSV (once the app has answered its sat-info request) and RMC,
 * a GDL 90 heartbeat and traffic reports, and its power and FIS-B status; AHRS five times a
 * second. It answers the commands of adsb-parser-jni.c: firmware version, sat-info, cold start
 * (ack, then the satellites are searched anew), charging current, LEDs, calibration steps (data
 * while calibrating), HUD filter, firmware-update preparation.
 *
 * Use: {@code ReceiverStandIn.install()} (or install(names...) for several or none), then
 * {@code ReceiverStandIn.start()}; {@code stop()} ends it.
 */
public class ReceiverStandIn {
	public static final String DEFAULT_NAME = "XGPS190-12345";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final int STEP_MS = 100;

	private static ReceiverStandIn sRunning;
	private static final List<BluetoothDevice> sDevices = new ArrayList<BluetoothDevice>();

	/** Bonds one receiver named {@link #DEFAULT_NAME}. */
	public static List<BluetoothDevice> install() {
		return install(DEFAULT_NAME);
	}

	/**
	 * Turns Bluetooth on and makes the given names the bonded devices (no name: none bonded).
	 */
	public static synchronized List<BluetoothDevice> install(String... names) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>();
		sDevices.clear();
		for (int i = 0; i < names.length; i++) {
			BluetoothDevice device = adapter.getRemoteDevice(String.format(Locale.US, "00:1C:88:30:12:%02X", 0x45 + i));
			shadowOf(device).setName(names[i]);
			shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
			bonded.add(device);
			sDevices.add(device);
		}
		shadowOf(adapter).setBondedDevices(bonded);
		return new ArrayList<BluetoothDevice>(sDevices);
	}

	/**
	 * Starts the receiver on the RFCOMM socket the app connects to (Robolectric gives every device
	 * the same one); null when no receiver is installed.
	 */
	public static synchronized ReceiverStandIn start() {
		if (sDevices.isEmpty()) {
			return null;
		}
		BluetoothSocket socket;
		try {
			socket = sDevices.get(0).createRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		if (sRunning != null && sRunning.mSocket != socket) {
			// left over from an earlier test, on a socket that is gone
			stop();
		}
		if (sRunning == null) {
			sRunning = new ReceiverStandIn(socket);
			sRunning.mThread.start();
		}
		return sRunning;
	}

	public static synchronized void stop() {
		if (sRunning != null) {
			sRunning.mStopped = true;
			sRunning.mThread.interrupt();
			try {
				sRunning.mThread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// a receiver switched off ends its link: the app reads the end at once, not seconds
			// later (when the next start's state is in place)
			try {
				shadowOf(sRunning.mSocket).getInputStreamFeeder().close();
			} catch (IOException e) {
				// already closed
			}
			sRunning = null;
		}
	}

	public static synchronized ReceiverStandIn get() {
		return sRunning;
	}

	// ---- state ----
	private final BluetoothSocket mSocket;
	private final Thread mThread;
	private volatile boolean mStopped;
	private final Random mRandom = new Random(190);

	private final int[] mFirmware = { 1, 4, 2 };
	private volatile int mLedLevel = 25;
	private volatile int mActivityLevel = 10;
	private volatile boolean mSatInfoOn;
	private volatile boolean mCharging;
	private volatile int mColdStarts;
	private volatile int mHudFilter = 0x03;
	private double mBattery = 82;

	// own flight, in degrees, feet, knots
	private double mLat = 37.4611;
	private double mLon = -122.1150;
	private double mAltFeet = 4500;
	private double mCourse = 40;
	private double mSpeed = 118;
	private double mTurnRate;
	private double mClimbFpm;
	private double mSimSeconds;
	private volatile double[] mMoveTo;

	// satellites: PRN, azimuth, elevation, seconds until tracked (after a cold start)
	private final int[] mPrn = { 2, 5, 7, 9, 13, 15, 18, 20, 24, 29, 30 };
	private final double[] mAzimuth = { 40, 95, 150, 200, 260, 310, 15, 120, 230, 285, 340 };
	private final double[] mElevation = { 62, 35, 18, 48, 27, 70, 8, 55, 12, 40, 3 };
	private final double[] mAcquireIn = new double[11];

	// traffic relative to own ship: north and east offsets in nm, altitude offset in feet
	private final String[] mCallsign = { "N172SP", "N38TW", "UAL1523" };
	private final int[] mIcao = { 0xA1B2C3, 0xA3D4E5, 0xABC123 };
	private final double[] mNorth = { 1.2, -2.4, 7.5 };
	private final double[] mEast = { 0.9, 1.9, -4.0 };
	private final double[] mAltOffset = { 300, -700, 2500 };
	private final double[] mTrack = { 45, 30, 200 };
	private final double[] mTrafficSpeed = { 115, 125, 250 };

	// compass calibration: magnetometer sample extremes since the calibration started
	private volatile boolean mCalibrating;
	private double mCalHeading;
	private double mMinX, mMaxX, mMinY, mMaxY;

	private final ByteArrayOutputStream mCommand = new ByteArrayOutputStream();
	private boolean mInCommand;
	private boolean mEscape;
	private OutputStream mOut;

	private ReceiverStandIn(BluetoothSocket socket) {
		mSocket = socket;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				loop();
			}
		}, "XGPS190 stand-in");
		mThread.setDaemon(true);
	}

	public int getLedLevel() {
		return mLedLevel;
	}

	public int getActivityLevel() {
		return mActivityLevel;
	}

	public boolean isSatInfoOn() {
		return mSatInfoOn;
	}

	public int getColdStarts() {
		return mColdStarts;
	}

	public boolean isCalibrating() {
		return mCalibrating;
	}

	/** Puts the flight at this latitude and longitude; it flies on from there. */
	public void moveTo(double lat, double lon) {
		mMoveTo = new double[] { lat, lon };
	}

	/** Plugs (true) or unplugs the charger. */
	public void setCharging(boolean charging) {
		mCharging = charging;
	}

	private void loop() {
		ShadowBluetoothSocket shadow = shadowOf(mSocket);
		InputStream in = shadow.getOutputStreamSink();
		mOut = shadow.getInputStreamFeeder();
		boolean wasConnected = false;
		long step = 0;
		while (!mStopped) {
			try {
				Thread.sleep(STEP_MS);
			} catch (InterruptedException e) {
				return;
			}
			if (!mSocket.isConnected()) {
				wasConnected = false;
				continue;
			}
			try {
				if (!wasConnected) {
					wasConnected = true;
					step = 0;
					send(0x56, mLedLevel, mActivityLevel);
				}
				while (in.available() > 0) {
					receive(in.read());
				}
				simulate(STEP_MS / 1000.0);
				step++;
				if (step % 2 == 0) {
					sendAhrs();
				}
				if (mCalibrating && step % 2 == 1) {
					sendCalibrationData();
				}
				if (step % 10 == 0) {
					sendSecond(step / 10);
				}
			} catch (IOException e) {
				// the app's end of the link is gone; wait for the next connection
				wasConnected = false;
			}
		}
	}

	// ---- simulation ----

	private void simulate(double dt) {
		double[] moveTo = mMoveTo;
		if (moveTo != null) {
			mMoveTo = null;
			mLat = moveTo[0];
			mLon = moveTo[1];
		}
		mSimSeconds += dt;
		// two minutes straight, one minute in a standard-rate turn; a slow climb and descent
		mTurnRate = (mSimSeconds % 180) >= 120 ? 3.0 : 0;
		mCourse = (mCourse + mTurnRate * dt + 360) % 360;
		mClimbFpm = 500 * Math.cos(mSimSeconds / 90.0);
		mAltFeet += mClimbFpm * dt / 60;
		double nm = mSpeed * dt / 3600;
		double ownNorth = nm * Math.cos(Math.toRadians(mCourse));
		double ownEast = nm * Math.sin(Math.toRadians(mCourse));
		mLat += ownNorth / 60;
		mLon += ownEast / (60 * Math.cos(Math.toRadians(mLat)));

		for (int i = 0; i < mNorth.length; i++) {
			double tnm = mTrafficSpeed[i] * dt / 3600;
			mNorth[i] += tnm * Math.cos(Math.toRadians(mTrack[i])) - ownNorth;
			mEast[i] += tnm * Math.sin(Math.toRadians(mTrack[i])) - ownEast;
			if (Math.hypot(mNorth[i], mEast[i]) > 15) {
				// out of range: it comes back in from the other side
				mNorth[i] = -mNorth[i] * 0.9;
				mEast[i] = -mEast[i] * 0.9;
			}
		}
		for (int i = 0; i < mPrn.length; i++) {
			mAzimuth[i] = (mAzimuth[i] + dt * 0.01) % 360;
			mElevation[i] = Math.max(0, Math.min(89, mElevation[i] + dt * 0.004 * (i % 2 == 0 ? 1 : -1)));
			mAcquireIn[i] = Math.max(0, mAcquireIn[i] - dt);
		}
		double drain = mCharging ? 0.05 : -0.01;
		mBattery = Math.max(1, Math.min(100, mBattery + drain * dt));
		if (mCalibrating) {
			mCalHeading = (mCalHeading + 90 * dt) % 360;
		}
	}

	private int snr(int i) {
		if (mAcquireIn[i] > 0 || mElevation[i] < 5) {
			return 0;
		}
		return (int) Math.min(48, 22 + mElevation[i] * 0.35 + mRandom.nextInt(3));
	}

	private List<Integer> usedSatellites() {
		List<Integer> used = new ArrayList<Integer>();
		for (int i = 0; i < mPrn.length && used.size() < 12; i++) {
			if (snr(i) >= 25) {
				used.add(i);
			}
		}
		return used;
	}

	/** PDOP, HDOP, VDOP of the used satellites' geometry; null with fewer than four. */
	private double[] dops(List<Integer> used) {
		if (used.size() < 4) {
			return null;
		}
		double[][] m = new double[4][8];
		for (int i : used) {
			double el = Math.toRadians(mElevation[i]);
			double az = Math.toRadians(mAzimuth[i]);
			double[] row = { Math.cos(el) * Math.sin(az), Math.cos(el) * Math.cos(az), Math.sin(el), 1 };
			for (int r = 0; r < 4; r++) {
				for (int c = 0; c < 4; c++) {
					m[r][c] += row[r] * row[c];
				}
			}
		}
		for (int r = 0; r < 4; r++) {
			m[r][4 + r] = 1;
		}
		for (int p = 0; p < 4; p++) {
			double pivot = m[p][p];
			if (Math.abs(pivot) < 1e-9) {
				return null;
			}
			for (int c = 0; c < 8; c++) {
				m[p][c] /= pivot;
			}
			for (int r = 0; r < 4; r++) {
				if (r != p) {
					double f = m[r][p];
					for (int c = 0; c < 8; c++) {
						m[r][c] -= f * m[p][c];
					}
				}
			}
		}
		double h = Math.sqrt(m[0][4] + m[1][5]);
		double v = Math.sqrt(m[2][6]);
		return new double[] { Math.sqrt(h * h + v * v), h, v };
	}

	// ---- output ----

	private void sendSecond(long second) throws IOException {
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		String time = String.format(Locale.US, "%02d%02d%02d.00", now.get(Calendar.HOUR_OF_DAY),
				now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
		String date = String.format(Locale.US, "%02d%02d%02d", now.get(Calendar.DAY_OF_MONTH),
				now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100);
		List<Integer> used = usedSatellites();
		double[] dop = dops(used);
		int fix = dop == null ? 1 : 3;
		String lat = fix > 1 ? nmeaAngle(Math.abs(mLat), 2) : "";
		String lon = fix > 1 ? nmeaAngle(Math.abs(mLon), 3) : "";
		String ns = fix > 1 ? (mLat >= 0 ? "N" : "S") : "";
		String ew = fix > 1 ? (mLon >= 0 ? "E" : "W") : "";

		StringBuilder nmea = new StringBuilder();
		nmea.append(sentence(String.format(Locale.US, "GPGGA,%s,%s,%s,%s,%s,%d,%02d,%s,%s,M,-32.0,M,,", time, lat, ns, lon, ew,
				fix > 1 ? 1 : 0, used.size(), fix > 1 ? String.format(Locale.US, "%.1f", dop[1]) : "",
				fix > 1 ? String.format(Locale.US, "%.1f", mAltFeet * 0.3048) : "")));
		StringBuilder gsa = new StringBuilder("GPGSA,A," + fix);
		for (int i = 0; i < 12; i++) {
			gsa.append(',').append(i < used.size() && fix > 1 ? String.format(Locale.US, "%02d", mPrn[used.get(i)]) : "");
		}
		if (dop != null) {
			gsa.append(String.format(Locale.US, ",%.1f,%.1f,%.1f", dop[0], dop[1], dop[2]));
		} else {
			gsa.append(",,,");
		}
		nmea.append(sentence(gsa.toString()));
		if (mSatInfoOn) {
			List<Integer> inView = new ArrayList<Integer>();
			for (int i = 0; i < mPrn.length; i++) {
				if (mElevation[i] > 0) {
					inView.add(i);
				}
			}
			int messages = Math.max(1, (inView.size() + 3) / 4);
			for (int m = 0; m < messages; m++) {
				StringBuilder gsv = new StringBuilder(String.format(Locale.US, "GPGSV,%d,%d,%02d", messages, m + 1, inView.size()));
				for (int k = m * 4; k < Math.min(inView.size(), m * 4 + 4); k++) {
					int i = inView.get(k);
					int s = snr(i);
					gsv.append(String.format(Locale.US, ",%02d,%02d,%03d,%s", mPrn[i], (int) mElevation[i], (int) mAzimuth[i],
							s > 0 ? String.format(Locale.US, "%02d", s) : ""));
				}
				nmea.append(sentence(gsv.toString()));
			}
		}
		nmea.append(sentence(String.format(Locale.US, "GPRMC,%s,%s,%s,%s,%s,%s,%s,%s,%s,,,A", time, fix > 1 ? "A" : "V",
				lat, ns, lon, ew, fix > 1 ? String.format(Locale.US, "%.1f", mSpeed) : "",
				fix > 1 ? String.format(Locale.US, "%.1f", mCourse) : "", date)));
		mOut.write(nmea.toString().getBytes("US-ASCII"));
		mOut.flush();

		int secondsOfDay = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
		send(0x00, fix > 1 ? 0x81 : 0x01, (secondsOfDay >> 16 & 1) << 7 | 0x01, secondsOfDay, secondsOfDay >> 8, 0, 0);
		for (int i = 0; i < mNorth.length; i++) {
			sendTraffic(i);
		}
		if (second % 2 == 0) {
			send(0x52, mCharging ? 1 : 0, (int) mBattery);
		}
		// FIS-B products come round at their own rates; traffic every second
		int[] period = { 3, 5, 7, 4, 5, 1, 6, 4, 3, 8, 2, 9 };
		int mask = 0;
		for (int i = 0; i < period.length; i++) {
			if (second % period[i] == 0) {
				mask |= 1 << i;
			}
		}
		send(0x55, mask >> 8, mask & 0xFF);
		if (!mSatInfoOn && second % 5 == 1) {
			send(0x59, 0);
		}
		if (mCalibrating) {
			sendCalibrationInfo();
		}
	}

	private static String nmeaAngle(double degrees, int width) {
		int d = (int) degrees;
		return String.format(Locale.US, "%0" + width + "d%07.4f", d, (degrees - d) * 60);
	}

	private static String sentence(String body) {
		int sum = 0;
		for (int i = 0; i < body.length(); i++) {
			sum ^= body.charAt(i);
		}
		return String.format(Locale.US, "$%s*%02X\r\n", body, sum);
	}

	private void sendTraffic(int i) throws IOException {
		double lat = mLat + mNorth[i] / 60;
		double lon = mLon + mEast[i] / (60 * Math.cos(Math.toRadians(mLat)));
		int latRaw = (int) Math.round(lat * 8388608.0 / 180.0) & 0xFFFFFF;
		int lonRaw = (int) Math.round(lon * 8388608.0 / 180.0) & 0xFFFFFF;
		int alt = (int) Math.round((mAltFeet + mAltOffset[i] + 1000) / 25);
		int speed = (int) Math.round(mTrafficSpeed[i]);
		int track = (int) Math.round(mTrack[i] * 256 / 360) & 0xFF;
		int[] p = new int[28];
		p[0] = 0x14;
		p[1] = 0x00; // no alert, ADS-B with ICAO address
		p[2] = mIcao[i] >> 16 & 0xFF;
		p[3] = mIcao[i] >> 8 & 0xFF;
		p[4] = mIcao[i] & 0xFF;
		p[5] = latRaw >> 16;
		p[6] = latRaw >> 8 & 0xFF;
		p[7] = latRaw & 0xFF;
		p[8] = lonRaw >> 16;
		p[9] = lonRaw >> 8 & 0xFF;
		p[10] = lonRaw & 0xFF;
		p[11] = alt >> 4 & 0xFF;
		p[12] = (alt & 0x0F) << 4 | 0x09; // airborne, true track
		p[13] = 0x89; // NIC 8, NACp 9
		p[14] = speed >> 4 & 0xFF;
		p[15] = (speed & 0x0F) << 4; // level flight
		p[16] = 0;
		p[17] = track;
		p[18] = i == 2 ? 3 : 1; // large or light aircraft
		String callsign = String.format(Locale.US, "%-8s", mCallsign[i]);
		for (int k = 0; k < 8; k++) {
			p[19 + k] = callsign.charAt(k);
		}
		p[27] = 0;
		send(p);
	}

	private void sendAhrs() throws IOException {
		double tas = mSpeed * 1852 / 3600; // m/s
		double bank = Math.toDegrees(Math.atan(tas * Math.toRadians(mTurnRate) / 9.81));
		double g = 1 / Math.cos(Math.toRadians(bank));
		double pitch = Math.toDegrees(Math.atan(mClimbFpm * 0.3048 / 60 / tas));
		double[] v = { mCourse * 10, pitch * 10, g * 100, bank * 10, mTurnRate * 10, 0 };
		int[] p = new int[12];
		for (int i = 0; i < v.length; i++) {
			int raw = (int) Math.round(v[i]);
			p[2 * i] = raw >> 8 & 0xFF;
			p[2 * i + 1] = raw & 0xFF;
		}
		send(0x54, p);
	}

	private void sendCalibrationData() throws IOException {
		// a hard-iron offset plus the 48 uT horizontal field turning with the receiver
		double x = 120 + 48 * Math.cos(Math.toRadians(mCalHeading)) + mRandom.nextGaussian();
		double y = -35 + 48 * Math.sin(Math.toRadians(mCalHeading)) + mRandom.nextGaussian();
		mMinX = Math.min(mMinX, x);
		mMaxX = Math.max(mMaxX, x);
		mMinY = Math.min(mMinY, y);
		mMaxY = Math.max(mMaxY, y);
		int dx = (int) Math.round(x - (mMinX + mMaxX) / 2);
		int dy = (int) Math.round(y - (mMinY + mMaxY) / 2);
		send(0x57, dx >> 8 & 0xFF, dx & 0xFF, dy >> 8 & 0xFF, dy & 0xFF);
	}

	private void sendCalibrationInfo() throws IOException {
		double spanX = mMaxX - mMinX;
		double spanY = mMaxY - mMinY;
		int flags = (spanX > 80 ? 1 : 0) | (spanY > 80 ? 2 : 0);
		int strength = (int) Math.round((spanX + spanY) / 4 * 10);
		send(0x58, flags, strength >> 8 & 0xFF, strength & 0xFF);
	}

	/** Frames id and the payload bytes. */
	private void send(int id, int... values) throws IOException {
		int[] message = new int[values.length + 1];
		message[0] = id;
		for (int i = 0; i < values.length; i++) {
			message[i + 1] = values[i] & 0xFF;
		}
		send(message);
	}

	private void send(int[] message) throws IOException {
		int crc = crc(message, message.length);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x7E);
		for (int i = 0; i < message.length + 2; i++) {
			int b = i < message.length ? message[i] : i == message.length ? crc & 0xFF : crc >> 8;
			if (b == 0x7E || b == 0x7D) {
				frame.write(0x7D);
				b ^= 0x20;
			}
			frame.write(b);
		}
		frame.write(0x7E);
		mOut.write(frame.toByteArray());
		mOut.flush();
	}

	/** GDL 90 CRC-16-CCITT. */
	private static int crc(int[] message, int length) {
		int crc = 0;
		for (int i = 0; i < length; i++) {
			int entry = crc & 0xFF00;
			for (int bit = 0; bit < 8; bit++) {
				entry = (entry & 0x8000) != 0 ? (entry << 1) ^ 0x1021 : entry << 1;
			}
			crc = (entry ^ (crc << 8) ^ message[i]) & 0xFFFF;
		}
		return crc;
	}

	// ---- commands ----

	private void receive(int b) throws IOException {
		if (b == 0x7E) {
			if (mInCommand && mCommand.size() >= 3) {
				byte[] raw = mCommand.toByteArray();
				int[] m = new int[raw.length];
				for (int i = 0; i < raw.length; i++) {
					m[i] = raw[i] & 0xFF;
				}
				if (crc(m, m.length - 2) == (m[m.length - 2] | m[m.length - 1] << 8)) {
					command(m[0], m, m.length - 3);
					mInCommand = false;
					mCommand.reset();
					return;
				}
			}
			mInCommand = true;
			mCommand.reset();
			mEscape = false;
		} else if (mInCommand) {
			if (b == 0x7D) {
				mEscape = true;
			} else {
				mCommand.write(mEscape ? b ^ 0x20 : b);
				mEscape = false;
			}
		}
	}

	/** m[0] is the id, the payload is m[1..length]. */
	private void command(int id, int[] m, int length) throws IOException {
		switch (id) {
			case 0x01:
				send(0x51, mFirmware[0], mFirmware[1], mFirmware[2]);
				break;
			case 0x02:
				mSatInfoOn = length > 0 && m[1] != 0;
				send(0x50, id, 0);
				break;
			case 0x03:
				mColdStarts++;
				send(0x50, id, 0);
				for (int i = 0; i < mAcquireIn.length; i++) {
					mAcquireIn[i] = 3 + mRandom.nextInt(12);
				}
				break;
			case 0x04:
				int current = mCharging ? (mBattery < 90 ? 2100 : 400) : 0;
				send(0x53, current >> 8, current & 0xFF);
				break;
			case 0x05:
				if (length >= 2) {
					mLedLevel = m[1];
					mActivityLevel = m[2];
				}
				send(0x56, mLedLevel, mActivityLevel);
				break;
			case 0x06:
				calibration(length > 0 ? m[1] : 0);
				break;
			case 0x07:
				mHudFilter = length > 0 ? m[1] : mHudFilter;
				send(0x50, id, 0);
				break;
			case 0x0A:
				send(0x50, id, 0);
				break;
			default:
				send(0x50, id, 1);
				break;
		}
	}

	private void calibration(int step) throws IOException {
		if (step == 1) {
			mCalibrating = true;
			mMinX = mMinY = Double.MAX_VALUE;
			mMaxX = mMaxY = -Double.MAX_VALUE;
		} else if (step == 8) {
			mCalibrating = false;
		} else if (mCalibrating) {
			sendCalibrationInfo();
		}
	}
}
