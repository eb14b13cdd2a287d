/*
 * Tests four receiver pages of the app against data from ReceiverStandIn. Each test starts the app
 * with AppHost, switches tabs with tab where needed, and lets the app run with AppHost.run before
 * reading views. A page's view is taken through the fragment's newInstance().getView(), which here
 * returns the page on screen. The helpers at the end read label text, search the view tree for a
 * service label or a traffic cell, and parse signed altitude labels. recordTestProviderCalls swaps
 * LocationManager's internal service for a proxy, so the mock-location test can see the
 * test-provider calls the app makes.
 */
package com.obdetia.xgps190.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdetia.xgps190.R;
import com.obdetia.xgps190.common.CommonValue;
import com.obdetia.xgps190.gpsmanager.XGPSParser;
import com.obdetia.xgps190.standin.AppHost;
import com.obdetia.xgps190.standin.ReceiverStandIn;
import com.obdetia.xgps190.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The receiver's pages, each reached by its tab from the start: mock location, satellites, ADS-B/AHRS, traffic. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverPagesTest {

	@After
	public void tearDown() {
		ReceiverStandIn.stop();
	}

	@Test
	public void mockLocationMakesTheReceiversFixesTheGpsProvidersLocations() throws Exception {
		MainActivity activity = AppHost.start().get();
		// The recorder goes in after start but before the checkbox is ticked, so the first
		// recorded call is the one the tick causes.
		List<Object[]> calls = recordTestProviderCalls(RuntimeEnvironment.getApplication());
		AppHost.run(2500);
		activity.findViewById(R.id.cb_mock_gps).performClick();
		AppHost.run(2500);

		// Index 0 of each record is the method name, so index 1 is the provider argument and index
		// 2 of the last record is the Location passed.
		assertEquals("addTestProvider", calls.get(0)[0]);
		assertEquals(LocationManager.GPS_PROVIDER, calls.get(0)[1]);
		Object[] last = calls.get(calls.size() - 1);
		assertEquals("setTestProviderLocation", last[0]);
		Location fix = (Location) last[2];
		assertEquals(LocationManager.GPS_PROVIDER, fix.getProvider());
		assertEquals(37.46, fix.getLatitude(), 0.05);
		assertEquals(-122.11, fix.getLongitude(), 0.05);
		// The expected values are converted to SI units: 4500 ft is 4500 × 0.3048 = 1371.6 m
		// (within 20), and 118 knots is 118 × 1852 / 3600 ≈ 60.7 m/s (within 0.5).
		assertEquals(4500 * 0.3048, fix.getAltitude(), 20);
		assertEquals(118 * 1852 / 3600.0, fix.getSpeed(), 0.5);
		assertEquals(40, fix.getBearing(), 1);
		assertTrue(fix.getTime() > 0);
	}

	@Test
	public void satellitesPageShowsSkyPlotSnrBarsFixAndUsedSatellitesOnceSatInfoIsAnswered() {
		MainActivity activity = AppHost.start().get();
		tab(activity, 1);
		AppHost.run(4000);

		// Four seconds on tab 1 must have switched the receiver's satellite info on.
		assertTrue(ReceiverStandIn.get().isSatInfoOn());
		View page = SatellitesFragment.newInstance().getView();
		assertEquals(activity.getString(R.string.three_d_fix), text(page, R.id.tv_fixtype));
		int sum = 0;
		int heard = 0;
		List<String> rows = new ArrayList<>();
		ViewGroup bars = page.findViewById(R.id.ll_gps_progress);
		for (int i = 0; i < bars.getChildCount(); i++) {
			String number = text(bars.getChildAt(i), R.id.tv_snumber);
			// Bar rows with an empty number are skipped; only filled rows count, and their SNRs
			// are summed after the parentheses are stripped.
			if (number.length() > 0) {
				rows.add(number);
				int snr = Integer.parseInt(text(bars.getChildAt(i), R.id.tv_snr).replaceAll("[()]", ""));
				sum += snr;
				// Only satellites with an SNR above zero count toward the average; for example,
				// SNRs 30, 40 and 0 give 70 / 2 = 35 by integer division.
				heard += snr > 0 ? 1 : 0;
			}
		}
		assertEquals(11, rows.size());
		// one marker and one number label per satellite on the sky plot
		ViewGroup sky = page.findViewById(R.id.view_map_axis);
		// Eleven satellites give 22 children, one marker and one label each, and the first child
		// is a marker image.
		assertEquals(22, sky.getChildCount());
		assertTrue(sky.getChildAt(0) instanceof ImageView);
		assertEquals(String.valueOf(sum / heard), text(page, R.id.tv_avg_snr));
		String used = text(page, R.id.tv_satellites_calculation);
		// The list must name at least four satellites after "GPS: ", and the count label must give
		// the same number.
		int count = used.split(",").length;
		assertTrue(used, count >= 4 && used.startsWith("GPS: "));
		assertEquals("GPS: " + count, text(page, R.id.tv_number_calculation));
		// substring(5) drops the "GPS: " prefix, and parseInt then valueOf removes any leading
		// zeros, so each listed PRN can be matched against the bar rows' numbers.
		for (String prn : used.substring(5).split(", ")) {
			assertTrue(prn, rows.contains(String.valueOf(Integer.parseInt(prn))));
		}
	}

	@Test
	public void adsbPageLightsReceivedServicesShowsAhrsAndZeroesIt() {
		MainActivity activity = AppHost.start().get();
		tab(activity, 2);
		// before the page's first 2 s reset to "Listening.." (3 s after showing)
		AppHost.run(2000);

		View page = AdsbFragment.newInstance().getView();
		assertEquals("Receiving..", text(page, R.id.receiver_status));
		View services = page.findViewById(R.id.layout_adsb);
		// METARs only has to be present; Traffic must also show the colour for a received service.
		assertNotNull(service(services, "METARs"));
		TextView traffic = service(services, "Traffic");
		assertEquals(activity.getResources().getColor(R.color.service_received_color), traffic.getCurrentTextColor());
		assertEquals(View.INVISIBLE, page.findViewById(R.id.cross).getVisibility());
		assertEquals("40\u02da", text(page, R.id.ahrs_center_text));
		assertEquals("1.0G", text(page, R.id.ahrs_text03));
		assertEquals("2\u02da", text(page, R.id.ahrs_text01));
		assertEquals("0\u02da", text(page, R.id.ahrs_text04));

		TextView zero = page.findViewById(R.id.btn_zero);
		// Zeroing takes the current pitch as the offset (about 2.4 within 0.3, shown as 2 before),
		// so the pitch reads 0 and still reads 0 half a second later; a second click sets the
		// offset back to 0.
		zero.performClick();
		assertEquals(activity.getString(R.string.zero_return), zero.getText().toString());
		assertEquals(2.4, CommonValue.getInstance().offSetPitch, 0.3);
		assertEquals("0\u02da", text(page, R.id.ahrs_text01));
		AppHost.run(500);
		assertEquals("0\u02da", text(page, R.id.ahrs_text01));
		zero.performClick();
		assertEquals(activity.getString(R.string.zero), zero.getText().toString());
		assertEquals(0, CommonValue.getInstance().offSetPitch, 0);
	}

	@Test
	public void trafficPagePlacesAircraftWithRelativeAltitudeZoomsAndTurnsHeadingUp() {
		ActivityController<MainActivity> controller = AppHost.start();
		MainActivity activity = controller.get();
		tab(activity, 3);
		AppHost.run(3000);

		View page = TrafficFragment.newInstance().getView();
		ViewGroup map = page.findViewById(R.id.layout_traffic_map);
		// Each value is in hundreds of feet relative to own ship: about 3 above for N172SP, 7
		// below for N38TW and 25 above for UAL1523, each within 1.
		assertEquals(3, hundredsOfFeet(cell(map, "N172SP"), R.id.tv_above_feet), 1);
		assertEquals(-7, hundredsOfFeet(cell(map, "N38TW"), R.id.tv_below_feet), 1);
		assertEquals(25, hundredsOfFeet(cell(map, "UAL1523"), R.id.tv_above_feet), 1);
		// north-up: 7.5 nm north and 4 nm west of own ship is up and to the left
		View ownPlane = page.findViewById(R.id.iv_airplane);
		View far = cell(map, "UAL1523");
		// The offsets are measured between the centres of the two views; screen y grows downward,
		// so 7.5 nm north and 4 nm west give (-7.5)/(-4) = 1.875 for dy/dx, within 0.3.
		float dx = far.getX() + far.getWidth() / 2f - ownPlane.getX() - ownPlane.getWidth() / 2f;
		float dy = far.getY() + far.getHeight() / 2f - ownPlane.getY() - ownPlane.getHeight() / 2f;
		assertEquals(7.5 / 4.0, dy / dx, 0.3);
		assertTrue(dx < 0);

		ViewGroup zoom = page.findViewById(R.id.zoom_controls);
		assertEquals("20(nm)", text(page, R.id.tv_large_unit));
		// The first zoom control raises the outer ring from 20 to 30 nm, and the inner ring then
		// reads 15.
		zoom.getChildAt(0).performClick();
		assertEquals("30(nm)", text(page, R.id.tv_large_unit));
		assertEquals("15", text(page, R.id.tv_small_unit));

		// north-up: own plane turned to the course, north label upright
		View north = page.findViewById(R.id.layout_north_label);
		float course = Float.parseFloat(XGPSParser.getInstance().getHeading());
		assertEquals(course, ownPlane.getRotation(), 0.5f);
		assertEquals(0, north.getRotation(), 0);

		activity.getSupportActionBar().getCustomView().findViewById(R.id.navigation_setup).performClick();
		AppHost.run(200);
		SetupFragment.newInstance().getView().findViewById(R.id.btn_traffic_head_up).performClick();
		tab(activity, 3);
		AppHost.run(1500);
		// The course is read again because the heading may have changed during the 1.5 s run.
		course = Float.parseFloat(XGPSParser.getInstance().getHeading());
		assertEquals(0, ownPlane.getRotation(), 0);
		assertEquals(-course, north.getRotation(), 0.5f);

		// a new screen size rebuilds the page's layout: the known aircraft come back on the new map
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		turned.screenWidthDp = turned.screenHeightDp;
		turned.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
		controller.configurationChange(turned);
		AppHost.run(1500);
		ViewGroup rebuilt = TrafficFragment.newInstance().getView().findViewById(R.id.layout_traffic_map);
		// The map must be a new view group, and a known aircraft must be shown on it without
		// waiting for new traffic.
		assertTrue(rebuilt != map);
		assertTrue(cell(rebuilt, "N38TW").isShown());
	}

	/**
	 * Clicks the menu item at this index in the bottom navigation, then gives the app 100 ms to
	 * switch pages.
	 */
	private static void tab(MainActivity activity, int page) {
		BottomNavigationView navigation = activity.findViewById(R.id.navigation);
		navigation.findViewById(navigation.getMenu().getItem(page).getItemId()).performClick();
		AppHost.run(100);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the view tree depth first for a TextView whose whole text equals the name, returns
	 * the first in child order, and returns null if none matches.
	 */
	private static TextView service(View view, String name) {
		if (view instanceof TextView && name.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = service(((ViewGroup) view).getChildAt(i), name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Looks only at direct children of the map, compares the trimmed callsign, and throws an
	 * AssertionError naming the callsign rather than returning null.
	 */
	private static View cell(ViewGroup map, String callsign) {
		for (int i = 0; i < map.getChildCount(); i++) {
			TextView name = map.getChildAt(i).findViewById(R.id.tv_callsign);
			if (name != null && callsign.equals(name.getText().toString().trim())) {
				return map.getChildAt(i);
			}
		}
		throw new AssertionError("no cell for " + callsign);
	}

	/** The signed hundreds of feet shown in this field of a plane cell. */
	private static int hundredsOfFeet(View cell, int field) {
		// "+3" becomes 3 and "-7" stays -7; parseInt accepts the minus sign, but the plus is
		// removed first.
		return Integer.parseInt(text(cell, field).replace("+", ""));
	}

	/** Puts a recorder in place of the system's location service: the test-provider calls the app makes. */
	private static List<Object[]> recordTestProviderCalls(Context context) throws Exception {
		final List<Object[]> calls = new ArrayList<>();
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The private mService field is set to a proxy of its own interface type, so every call
		// the LocationManager forwards goes through the handler below.
		Field service = LocationManager.class.getDeclaredField("mService");
		service.setAccessible(true);
		Class<?> type = service.getType();
		service.set(locationManager, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Calls whose names contain TestProvider are recorded as the name followed
						// by the arguments; every call, recorded or not, answers with false, 0 or
						// null according to its return type.
						if (method.getName().contains("TestProvider")) {
							Object[] call = new Object[args.length + 1];
							call[0] = method.getName();
							System.arraycopy(args, 0, call, 1, args.length);
							calls.add(call);
						}
						Class<?> result = method.getReturnType();
						return result == boolean.class ? Boolean.FALSE : result == int.class ? Integer.valueOf(0) : null;
					}
				}));
		return calls;
	}
}
