/*
 * Feeds raw receiver bytes to XGPSParser and checks both its getters and the XGPSListener
 * callbacks they trigger. nmea() builds text sentences, trafficReport() builds binary report
 * payloads and frame() wraps payloads for the wire; feed() then passes the bytes to
 * handleInputStream in chunks of a chosen size. The parser comes from getInstance() rather than a
 * constructor, so setUp registers a new Recorder before every test and callback counts start empty
 * each time. The last test works the other way, comparing the command builders' output with
 * frame().
 */
package com.obdetia.xgps190.gpsmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import com.obdetia.xgps190.common.CommonValue;
import com.obdetia.xgps190.data.AhrsInfo;
import com.obdetia.xgps190.data.ShortTrafficInfo;
import com.obdetia.xgps190.listener.XGPSListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class XGPSParserTest {
	/**
	 * Five sentences: a position, five satellites in use with three DOP values, a two-part
	 * satellite view listing six satellites, and a sentence with speed and heading; satellite 30
	 * in the second view part has an empty SNR.
	 */
	static final String BURST = nmea("GPGGA,123519.00,4807.0380,N,01131.0000,W,1,05,1.3,545.4,M,46.9,M,,")
			+ nmea("GPGSA,A,3,04,05,09,12,24,,,,,,,,2.5,1.3,2.1")
			+ nmea("GPGSV,2,1,06,04,40,083,46,05,17,308,41,09,07,344,39,12,22,228,45")
			+ nmea("GPGSV,2,2,06,24,10,100,30,30,05,010,")
			+ nmea("GPRMC,123519.00,A,4807.0380,N,01131.0000,W,022.4,084.4,230394,003.1,W");

	private final XGPSParser mParser = XGPSParser.getInstance();
	private Recorder mListener;

	@Before
	public void setUp() {
		mListener = new Recorder();
		mParser.setXGPSListener(mListener);
		CommonValue.getInstance().Current_Page = 2;
	}

	@Test
	public void nmeaBurstGivesPositionFixDopsAndSatellites() {
		feed(BURST.getBytes(StandardCharsets.US_ASCII), 4096);

		// One location update covers the whole burst; 4807.0380 splits into 48 degrees and 7.038
		// minutes, and 123519.00 is shown as 12:35:19.00.
		assertEquals(1, mListener.locations);
		assertEquals("12:35:19.00", mParser.getTime());
		assertEquals(48, mParser.getLatitudeDegree());
		assertEquals(7.038f, mParser.getLatitudeMins(), 0.001f);
		assertEquals("N", mParser.getLatitudeDirection());
		assertEquals(11, mParser.getLongitudeDegree());
		assertEquals(31.0f, mParser.getLongitudeMins(), 0.001f);
		assertEquals("W", mParser.getLongitudeDirection());
		assertEquals(545.4, Double.parseDouble(mParser.getAltitude()), 0.3);
		assertEquals("022.4", mParser.getSpeed());
		assertEquals(84.4f, Float.parseFloat(mParser.getHeading()), 0.01f);

		assertEquals(3, mParser.getFixType());
		assertEquals(2.5f, mParser.getPdop(), 0.001f);
		assertEquals(1.3f, mParser.getHdop(), 0.001f);
		assertEquals(2.1f, mParser.getVdop(), 0.001f);
		assertEquals(5, mParser.getSatellitesNum());
		// Satellite numbers lose their leading zeros, so 04 is reported as "4".
		assertEquals(Arrays.asList("4", "5", "9", "12", "24"), mParser.getSatsUsedInPosCalc());

		assertEquals(6, mParser.getDictOfSatInfo().size());
		assertEquals(46, mParser.getDictOfSatInfo().get(4).SNR);
		assertEquals(308, mParser.getDictOfSatInfo().get(5).azimuth);
		assertTrue(mParser.getDictOfSatInfo().get(24).inUse);
		assertFalse(mParser.getDictOfSatInfo().get(30).inUse);
		// The satellites in use carry SNRs 46, 41, 39, 45 and 30, so 201 / 5 gives 40 in integer
		// division; satellite 30 is not in use and has no SNR, so it is left out.
		assertEquals((46 + 41 + 39 + 45 + 30) / 5, mParser.avgUsableSatSNR());
	}

	@Test
	public void trafficReportGivesTheAircraft() {
		// ICAO address 7E7D01 has to be byte-stuffed on the wire; descending at 640 fpm (12 bits, -10)
		int[] report = trafficReport(0x7E7D01, 37.5, -122.25, 4500, 120, 64, "N172SP");
		// trafficReport() always writes a zero vertical rate; OR-ing 0x0F into byte 15 and setting
		// byte 16 to 0xF6 gives the 12-bit field 0xFF6, and the assertion expects that times 64,
		// or -640.
		report[15] |= 0x0F;
		report[16] = 0xF6;
		feed(frame(report), 4096);

		assertEquals(1, mListener.traffic.size());
		ShortTrafficInfo info = mListener.traffic.get(0);
		assertEquals(0x7E7D01, info.icaoAddress);
		assertEquals(37.5f, info.latitude, 0.0001f);
		assertEquals(-122.25f, info.longitude, 0.0001f);
		assertEquals(4500, info.altitude);
		assertEquals(120, info.horizVelocity);
		assertEquals(-640, info.vertVelocity);
		// Track byte 64 out of 256 steps is 64 * 360 / 256 = 90 degrees.
		assertEquals(90f, info.trackHeading, 0.01f);
		assertEquals("N172SP  ", info.callsign);
	}

	@Test
	public void badChecksumOrCrcIsIgnoredAndTheNextGoodOneParses() {
		String rmc = nmea("GPRMC,101010.00,A,3730.0000,N,12215.0000,W,010.0,090.0,010125,,");
		// The last four characters, the two checksum digits plus CR LF, are replaced with "00" and
		// a fresh CR LF.
		String broken = rmc.substring(0, rmc.length() - 4) + "00\r\n";
		byte[] report = frame(trafficReport(0x123456, 37.6, -122.3, 3000, 100, 0, "BAD"));
		// Index 10 falls in the longitude bytes of this frame, so the flags stay intact but the
		// CRC no longer matches.
		report[10] ^= 0x01;
		feed(broken.getBytes(StandardCharsets.US_ASCII), 4096);
		feed(report, 4096);
		assertEquals(0, mListener.locations);
		assertEquals(0, mListener.traffic.size());

		// Good input sent after both rejects must still parse, so neither failure may leave the
		// parser stuck mid-message.
		feed(frame(trafficReport(0x654321, 37.6, -122.3, 3000, 100, 0, "GOOD")), 4096);
		feed(rmc.getBytes(StandardCharsets.US_ASCII), 4096);
		assertEquals(1, mListener.traffic.size());
		assertEquals(0x654321, mListener.traffic.get(0).icaoAddress);
		assertEquals(1, mListener.locations);
		assertEquals(37, mParser.getLatitudeDegree());
	}

	@Test
	public void inputSplitAcrossCallsStillParses() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		byte[] text = BURST.getBytes(StandardCharsets.US_ASCII);
		stream.write(text, 0, text.length);
		byte[] report = frame(trafficReport(0xABCDEF, -33.9, 151.2, 12000, 400, 128, "QFA1"));
		stream.write(report, 0, report.length);
		// Seven-byte chunks cut sentences and the binary frame apart, so the parser has to keep
		// partial input from one call to the next.
		feed(stream.toByteArray(), 7);

		assertEquals(1, mListener.locations);
		assertEquals(48, mParser.getLatitudeDegree());
		assertEquals(1, mListener.traffic.size());
		assertEquals(-33.9f, mListener.traffic.get(0).latitude, 0.0001f);
		assertEquals(12000, mListener.traffic.get(0).altitude);
	}

	@Test
	public void receiverMessagesReachTheirCallbacks() {
		// Payload 1, 4, 2 reads back as "1.4.2"; in the next message, 1 marks charging and 73
		// becomes 0.73.
		feed(frame(0x51, 1, 4, 2), 4096);
		feed(frame(0x52, 1, 73), 4096);
		feed(frame(0x55, 0x02, 0x21), 4096); // NEXRAD, Traffic, PIREPs
		// Pairs after the first byte are big-endian signed 16-bit values: 0x0384 = 900 gives
		// heading 90.0, 0xFFCE = -50 gives pitch -5.0 and 0x0064 = 100 gives a g-load of 1.0.
		feed(frame(0x54, 0x03, 0x84, 0xFF, 0xCE, 0x00, 0x64, 0x00, 0x96, 0x00, 0x1E, 0x00, 0x00), 4096);
		// A status of 0 is delivered as true and 1 as false, in arrival order.
		feed(frame(0x50, 0x03, 0x00), 4096);
		feed(frame(0x50, 0x03, 0x01), 4096);

		assertEquals("1.4.2", mParser.getFirmwareVersion());
		assertTrue(mParser.getIsCharging());
		assertEquals(0.73f, mParser.getBatteryVoltage(), 0.0001f);
		Boolean[] flags = mParser.getAdsbFlag();
		// The two flag bytes form 0x0221 = 512 + 32 + 1, so only bits 9, 5 and 0, and only those
		// services, are true.
		for (int i = 0; i < 12; i++) {
			assertEquals("service " + i, i == 0 || i == 5 || i == 9, flags[i]);
		}
		AhrsInfo ahrs = mListener.ahrs;
		assertEquals(90.0f, ahrs.heading, 0.01f);
		assertEquals(-5.0f, ahrs.pitch, 0.01f);
		assertEquals(1.0f, ahrs.gLoad, 0.01f);
		assertEquals(15.0f, ahrs.roll, 0.01f);
		assertEquals(3.0f, ahrs.yaw, 0.01f);
		assertEquals(Arrays.asList(true, false), mListener.acks);
	}

	@Test
	public void commandBuildersFrameTheirCommands() {
		byte[] buffer = new byte[64];
		int n = mParser.GetFirmwareCommand(buffer);
		assertArrayEquals(frame(0x01), Arrays.copyOf(buffer, n));
		n = mParser.SetColdStartCommand(buffer);
		assertArrayEquals(frame(0x03), Arrays.copyOf(buffer, n));
		n = mParser.SetCalibrationCommand(buffer, 4);
		assertArrayEquals(frame(0x06, 4), Arrays.copyOf(buffer, n));
		n = mParser.SetLedCommand(buffer, new byte[] { 0x7E, 0x7D });
		byte[] led = Arrays.copyOf(buffer, n);
		assertArrayEquals(frame(0x05, 0x7E, 0x7D), led);
		// Both payload bytes are escaped right after the opening flag and command byte: 0x7E
		// becomes 0x7D 0x5E and 0x7D becomes 0x7D 0x5D.
		assertArrayEquals(new byte[] { 0x7E, 0x05, 0x7D, 0x5E, 0x7D, 0x5D }, Arrays.copyOf(led, 6));
		// Three bytes cannot hold even flag, command, two CRC bytes and flag, and the builder
		// signals that with -1.
		assertEquals(-1, mParser.GetFirmwareCommand(new byte[3]));
	}

	/**
	 * XORs every character between $ and *, then appends the result as two uppercase hex digits;
	 * for body "AB", 0x41 ^ 0x42 = 0x03 gives "$AB*03" and CR LF.
	 */
	static String nmea(String body) {
		int sum = 0;
		for (char c : body.toCharArray()) {
			sum ^= c;
		}
		return String.format("$%s*%02X\r\n", body, sum);
	}

	/** GDL 90 frame: flags, stuffing, CRC-16-CCITT low byte first. */
	static byte[] frame(int... message) {
		// The CRC covers only the unstuffed message; each step builds the table entry for the high
		// byte on the fly by shifting it eight times through polynomial 0x1021, then XORs in the
		// shifted old CRC and the next byte.
		int crc = 0;
		for (int b : message) {
			int entry = crc & 0xFF00;
			for (int bit = 0; bit < 8; bit++) {
				entry = (entry & 0x8000) != 0 ? (entry << 1) ^ 0x1021 : entry << 1;
			}
			crc = (entry ^ (crc << 8) ^ b) & 0xFFFF;
		}
		// The CRC bytes are appended before stuffing, so they are escaped as well when they equal
		// 0x7E or 0x7D.
		int[] all = Arrays.copyOf(message, message.length + 2);
		all[message.length] = crc & 0xFF;
		all[message.length + 1] = crc >> 8;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x7E);
		for (int b : all) {
			if (b == 0x7E || b == 0x7D) {
				out.write(0x7D);
				b ^= 0x20;
			}
			out.write(b);
		}
		out.write(0x7E);
		return out.toByteArray();
	}

	/**
	 * Latitude and longitude are scaled by 8388608 / 180 and masked to 24-bit two's complement, so
	 * -122.25 rounds to -5697263 and becomes 11079953. Altitude is (feet + 1000) / 25, so 4500 ft
	 * gives 220 = 0xDC, which is written as 0x0D and 0xC9. Speed is split the same way, so 120
	 * knots becomes 0x07 and 0x80.
	 */
	static int[] trafficReport(int icao, double lat, double lon, int feet, int knots, int track, String callsign) {
		int la = (int) Math.round(lat * 8388608 / 180) & 0xFFFFFF;
		int lo = (int) Math.round(lon * 8388608 / 180) & 0xFFFFFF;
		int alt = (feet + 1000) / 25;
		String cs = String.format("%-8s", callsign);
		int[] r = { 0x14, 0x00, icao >> 16, icao >> 8 & 0xFF, icao & 0xFF, la >> 16, la >> 8 & 0xFF, la & 0xFF,
				lo >> 16, lo >> 8 & 0xFF, lo & 0xFF, alt >> 4, (alt & 0x0F) << 4 | 9, 0x89, knots >> 4, (knots & 0x0F) << 4, 0,
				track, 1, cs.charAt(0), cs.charAt(1), cs.charAt(2), cs.charAt(3), cs.charAt(4), cs.charAt(5), cs.charAt(6),
				cs.charAt(7), 0 };
		return r;
	}

	/**
	 * Each piece is a new array of at most chunk bytes, and the last may be shorter.
	 */
	private void feed(byte[] data, int chunk) {
		for (int i = 0; i < data.length; i += chunk) {
			byte[] part = Arrays.copyOfRange(data, i, Math.min(data.length, i + chunk));
			mParser.handleInputStream(part, part.length);
		}
	}

	/**
	 * Counts location updates, keeps traffic reports and acknowledgements in arrival order and
	 * holds the latest AHRS data for the assertions.
	 */
	static class Recorder implements XGPSListener {
		volatile int locations;
		final List<ShortTrafficInfo> traffic = new ArrayList<ShortTrafficInfo>();
		final List<Boolean> acks = new ArrayList<Boolean>();
		AhrsInfo ahrs;
		final CountDownLatch connectedLatch = new CountDownLatch(1);
		final CountDownLatch locationLatch = new CountDownLatch(1);
		final CountDownLatch disconnectedLatch = new CountDownLatch(1);

		public void connecting(BluetoothDevice device) {}
		public void connected(boolean connected, int rfcommVersion) {
			(connected ? connectedLatch : disconnectedLatch).countDown();
		}
		public void throwException(Exception e) {}
		public void updateSatellitesInfo() {}
		public void updateSatellitesInfoADSB() {}
		public void updateLocationInfo() {
			locations++;
			locationLatch.countDown();
		}
		public void updateTrafficInfo(ShortTrafficInfo info) {
			traffic.add(info);
		}
		public void updateGPSVoltage() {}
		public void updateADSBStatus(boolean isReceived) {}
		public void updateSettings(boolean ok, boolean fromAutoSend) {}
		public void updateLEDBrightnessInfo() {}
		public void updateCalibrationInfo() {}
		public void updateFirmwareInfo() {}
		public void updateConfidenceInfo() {}
		public void updateAhrsInfo(AhrsInfo info) {
			ahrs = info;
		}
		public void getAck(boolean ack) {
			acks.add(ack);
		}
	}
}
