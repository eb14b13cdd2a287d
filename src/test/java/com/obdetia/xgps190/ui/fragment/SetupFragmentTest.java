package com.obdetia.xgps190.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obdetia.xgps190.R;
import com.obdetia.xgps190.standin.AppHost;
import com.obdetia.xgps190.standin.ReceiverStandIn;
import com.obdetia.xgps190.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The Setup overlay from the title bar: choices, firmware version, cold start, LED brightness. */
@RunWith(RobolectricTestRunner.class)
public class SetupFragmentTest {

	@After
	public void tearDown() {
		ReceiverStandIn.stop();
	}

	@Test
	public void choicesAreSavedOnLeavingAndColdStartIsAcknowledged() {
		MainActivity activity = AppHost.start().get();
		// Waits 2.5 s of real time before Setup is opened, so the firmware version has reached the
		// overlay by the time it is read.
		AppHost.run(2500);
		View setup = openSetup(activity);
		assertEquals("Firmware Ver. 1.4.2",
				((TextView) setup.findViewById(R.id.tv_firmware_version)).getText().toString());

		setup.findViewById(R.id.btn_speed_kph).performClick();
		setup.findViewById(R.id.btn_altitude_meters).performClick();
		setup.findViewById(R.id.btn_position3).performClick();
		setup.findViewById(R.id.btn_traffic_head_up).performClick();
		// Switching to the Status tab is what the test expects to store the choices, so the ints
		// checked below are what the four taps above should have saved to the xgps_setting
		// preferences.
		BottomNavigationView navigation = activity.findViewById(R.id.navigation);
		navigation.findViewById(R.id.navigation_status).performClick();
		AppHost.run(1500);
		SharedPreferences saved = activity.getSharedPreferences("xgps_setting", Context.MODE_PRIVATE);
		assertEquals(2, saved.getInt("select_speed", 0));
		assertEquals(1, saved.getInt("select_altitude", 0));
		assertEquals(2, saved.getInt("select_position", 0));
		assertEquals(1, saved.getInt("traffic_display_up", 0));
		String speed = ((TextView) activity.findViewById(R.id.tv_speed)).getText().toString();
		assertTrue(speed, speed.endsWith(" kph"));

		openSetup(activity).findViewById(R.id.btn_cold_start).performClick();
		AppHost.run(1000);
		assertEquals(1, ReceiverStandIn.get().getColdStarts());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.cold_start_success),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void ledBrightnessOfAnXgps170ReachesTheReceiver() {
		// The named receiver is bonded in place of the default one, so Setup shows the LED
		// brightness choices, with Normal expected to be checked at first.
		MainActivity activity = AppHost.start("XGPS170-54321").get();
		AppHost.run(1500);
		View setup = openSetup(activity);
		RadioButton bright = setup.findViewById(R.id.btn_brightness_bright);
		assertTrue(((RadioButton) setup.findViewById(R.id.btn_brightness_normal)).isChecked());

		bright.performClick();
		AppHost.run(800);
		assertEquals(100, ReceiverStandIn.get().getLedLevel());
		assertEquals(40, ReceiverStandIn.get().getActivityLevel());
		assertTrue(bright.isChecked());
	}

	private static View openSetup(MainActivity activity) {
		activity.getSupportActionBar().getCustomView().findViewById(R.id.navigation_setup).performClick();
		AppHost.run(200);
		return SetupFragment.newInstance().getView();
	}
}
