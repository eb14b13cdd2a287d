/*
 * Tests the HUD control page over BLE: picking a HUD from the device list, the settings sent on
 * connect, keep-alive, reconnect and disconnect, the display buttons, keystone and reverse, the
 * first-visit notice and the picture pager. A test either starts the whole app with AppHost and
 * opens the HUD tab with hudPage, or hosts the page alone in a bare AppCompatActivity with
 * hostFragment. HudStandIn records each packet the HUD receives and the state the assertions read.
 * Time moves forward through idle and the controller calls, so each step that waits on the app
 * gives its delay explicitly. tearDown stops ReceiverStandIn after each test.
 */
package com.obdetia.xgps190.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cydevia.network.packet.HudPacket;
import com.cydevia.network.packet.command.CustomCommandPacket;
import com.cydevia.network.packet.command.CydeviaModeCommandPacket;
import com.cydevia.network.packet.command.DisplayTimeCommandPacket;
import com.cydevia.network.packet.command.FullScreenCommandPacket;
import com.cydevia.network.packet.command.KeepAliveCommandPacket;
import com.cydevia.network.packet.command.KeyStoneCommandPacket;
import com.cydevia.network.packet.command.SystemTimeCommandPacket;
import com.cydevia.network.packet.command.UartConnectionCheckCommandPacket;
import com.obdetia.xgps190.R;
import com.obdetia.xgps190.XGPSApplication;
import com.obdetia.xgps190.common.CommonValue;
import com.obdetia.xgps190.common.XHUD;
import com.obdetia.xgps190.cydevia.network.HudDeviceListActivity;
import com.obdetia.xgps190.cydevia.network.HudNetworkService;
import com.obdetia.xgps190.standin.AppHost;
import com.obdetia.xgps190.standin.HudStandIn;
import com.obdetia.xgps190.standin.ReceiverStandIn;
import com.obdetia.xgps190.standin.ServiceHost;
import com.obdetia.xgps190.ui.activity.MainActivity;
import com.obdetia.xgps190.utils.SharedPrefHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HUDControlFragmentTest {
	/**
	 * Runs the main looper's tasks that fall due within the given span, moving the clock forward
	 * by that much.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Keeps the classes in arrival order, so a whole sequence of packets can be compared with one
	 * list equality.
	 */
	private static List<Class<?>> receivedClasses() {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (HudPacket packet : HudStandIn.getReceived()) {
			classes.add(packet.getClass());
		}
		return classes;
	}

	/**
	 * Marks the notice as dismissed, builds a themed AppCompat activity, and adds a fresh HUD page
	 * to its content view.
	 */
	private static ActivityController<AppCompatActivity> hostFragment() {
		SharedPrefHelper.setBool(RuntimeEnvironment.getApplication(), CommonValue.PREF_KEY_PRIMARY_INSTRUMENT, true);
		ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
		// The theme is set before setup so the activity is created with AppTheme.
		controller.get().setTheme(R.style.AppTheme);
		controller.setup();
		HUDControlFragment.reset();
		controller.get().getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, HUDControlFragment.newInstance()).commitNow();
		// Lets the page's posted start-up work run before the caller acts on it.
		idle(100);
		return controller;
	}

	@After
	public void tearDown() {
		ReceiverStandIn.stop();
	}

	/** Taps the HUD tab of the started app's bottom navigation. */
	private static MainActivity hudPage(ActivityController<MainActivity> controller) {
		MainActivity main = controller.get();
		BottomNavigationView navigation = main.findViewById(R.id.navigation);
		// Index 4 of the bottom navigation menu is the HUD tab, as the instanceof check below
		// confirms.
		navigation.findViewById(navigation.getMenu().getItem(4).getItemId()).performClick();
		idle(100);
		assertTrue(main.getCurrentFragment() instanceof HUDControlFragment);
		return main;
	}

	@Test
	public void pickedHudConnectsGetsSettingsAndStaysUp() {
		XGPSApplication app = (XGPSApplication) RuntimeEnvironment.getApplication();
		// Saved before start so the page reads it when it is built; 0.04 shows as progress 40 on
		// the bar.
		SharedPrefHelper.setFloat(app, CommonValue.PREF_KEY_KEYSTON_VALUE, 0.04f);
		SharedPrefHelper.setBool(app, CommonValue.PREF_KEY_PRIMARY_INSTRUMENT, true);
		ActivityController<MainActivity> controller = AppHost.start();
		MainActivity host = hudPage(controller);
		HudStandIn hud = HudStandIn.get();
		assertEquals(40, ((SeekBar) host.findViewById(R.id.sb_keystone)).getProgress());	// the saved keystone

		// the toggle opens the BLE device list, which finds the HUD
		ToggleButton connect = (ToggleButton) host.findViewById(R.id.btn_connect_hud);
		connect.performClick();
		// The toggle must have launched an activity for a result; the test runs that activity
		// itself with the same intent.
		ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(HudDeviceListActivity.class.getName(), request.intent.getComponent().getClassName());
		Activity list = Robolectric.buildActivity(HudDeviceListActivity.class, request.intent).setup().get();
		idle(100);
		ListView devices = (ListView) list.findViewById(R.id.lv_hud_device);
		// Exactly one device must be listed, and tapping it must return the HUD's address under
		// EXTRA_DEVICE.
		assertEquals(1, devices.getAdapter().getCount());
		shadowOf(devices).performItemClick(0);
		Intent result = shadowOf(list).getResultIntent();
		assertEquals(HudStandIn.ADDRESS, result.getStringExtra(BluetoothDevice.EXTRA_DEVICE));

		// back from the list: the address is kept and onResume connects
		controller.pause();
		shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, result);
		controller.resume();
		assertEquals(HudStandIn.NAME, app.getDeviceName());
		idle(2000);

		assertTrue(app.isHudConnect());
		assertTrue(connect.isChecked());
		// The first nine packets must arrive in this exact order: UART check, system time, display
		// time, keystone, full screen, mode, keep-alive, then two custom commands.
		List<Class<?>> expected = new ArrayList<Class<?>>();
		expected.add(UartConnectionCheckCommandPacket.class);
		expected.add(SystemTimeCommandPacket.class);
		expected.add(DisplayTimeCommandPacket.class);
		expected.add(KeyStoneCommandPacket.class);
		expected.add(FullScreenCommandPacket.class);
		expected.add(CydeviaModeCommandPacket.class);
		expected.add(KeepAliveCommandPacket.class);
		expected.add(CustomCommandPacket.class);
		expected.add(CustomCommandPacket.class);
		// Only a prefix is compared, so later keep-alives don't matter; if fewer than nine packets
		// arrived, subList throws and the test fails.
		assertEquals(expected, receivedClasses().subList(0, expected.size()));
		// The keystone sent on connect is the saved 0.04.
		assertEquals(0.04f, hud.keyStone, 1e-6f);
		assertTrue(hud.fullScreen);
		assertTrue(hud.displayTime);
		assertEquals(CydeviaModeCommandPacket.ANDROID_HUD_MODE, hud.mode);
		assertTrue(hud.phoneConnected);
		assertEquals("XGPS190-3F2A1C", ((TextView) host.findViewById(R.id.tv_connected_device)).getText().toString());

		// the keep-alives answer the HUD's connection events, so a minute later both ends are up
		idle(60000);
		assertTrue(app.isHudConnect());
		assertTrue(hud.isLinkUp());

		// the HUD goes away for a while and comes back: the app reconnects on its own
		hud.setPoweredOn(false);
		idle(5000);
		// Five seconds with the HUD off must drop the link; after it powers on again, two seconds
		// must be enough to reconnect to the same address.
		assertFalse(app.isHudConnect());
		hud.setPoweredOn(true);
		idle(2000);
		assertTrue(app.isHudConnect());
		assertEquals(HudStandIn.ADDRESS, app.getDeviceAddress());

		// the user disconnects: the HUD is told and the device forgotten
		connect.performClick();
		idle(1000);
		assertFalse(app.isHudConnect());
		assertFalse(hud.isLinkUp());
		assertEquals(null, app.getDeviceAddress());
	}

	@Test
	public void displayControlsReachTheHud() {
		XGPSApplication app = (XGPSApplication) RuntimeEnvironment.getApplication();
		HudStandIn hud = HudStandIn.install(app);
		ServiceHost.host(HudNetworkService.class, new Intent(app, HudNetworkService.class));
		app.setGattInfo(HudStandIn.ADDRESS, HudStandIn.NAME);	// a HUD picked before
		AppCompatActivity host = hostFragment().get();
		// With a saved address, the page reaches the HUD within two seconds with no device list.
		idle(2000);
		assertTrue(app.isHudConnect());

		host.findViewById(R.id.btn_traffic).performClick();
		idle(200);
		assertEquals(XHUD.CMD_TRAFFIC, hud.graphicsMode);
		// Several presses are made before a single 200 ms idle, so each command must still reach
		// the HUD in its own right.
		host.findViewById(R.id.btn_ahrs).performClick();
		host.findViewById(R.id.btn_yellow).performClick();
		host.findViewById(R.id.btn_zoom_in).performClick();
		ToggleButton zero = (ToggleButton) host.findViewById(R.id.tbtn_zero_adj);
		zero.performClick();
		ToggleButton backlight = (ToggleButton) host.findViewById(R.id.tbtn_screen_on_off);
		assertTrue(backlight.isChecked());	// the HUD's screen is on
		backlight.performClick();
		idle(200);
		assertEquals(XHUD.CMD_AHRS, hud.graphicsMode);
		assertEquals(XHUD.CMD_AHRS_YELLOW, hud.ahrsColour);
		assertEquals(1, hud.zoomIndex);
		assertTrue(hud.zeroAdjustment);
		assertTrue(zero.isChecked());
		// The backlight toggle and the HUD's backlight must agree, and both must now be off.
		assertEquals(backlight.isChecked(), hud.backlight);
		assertFalse(hud.backlight);

		// keystone from the bar, then mirrored by reverse; the value sent is kept for next time
		SeekBar keystone = (SeekBar) host.findViewById(R.id.sb_keystone);
		keystone.setProgress(70);
		// setProgress reports fromUser as false to the listener, so the test calls the page's
		// onProgressChanged itself with true, as a drag would; progress 70 must send 0.07.
		HUDControlFragment.newInstance().onProgressChanged(keystone, 70, true);
		idle(100);
		assertEquals(0.07f, hud.keyStone, 1e-6f);
		host.findViewById(R.id.tbtn_screen_reverse).performClick();
		idle(200);
		assertTrue(hud.reverse);
		// Reverse mirrors the keystone: 0.07 becomes -0.07, the bar moves to 30, and -0.07 is what
		// is saved.
		assertEquals(30, keystone.getProgress());
		assertEquals(-0.07f, hud.keyStone, 1e-6f);
		assertEquals(-0.07f, SharedPrefHelper.getFloat(app, CommonValue.PREF_KEY_KEYSTON_VALUE, 0), 1e-6f);

		// the page built again puts the saved, reversed keystone back at the same place on the bar
		HUDControlFragment page = HUDControlFragment.newInstance();
		host.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
		host.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
		assertEquals(30, ((SeekBar) host.findViewById(R.id.sb_keystone)).getProgress());
		idle(100);

		// the HUD service let go twice is unbound once
		int unbound = shadowOf(app).getUnboundServiceConnections().size();
		app.closeHudNetworkService();
		app.closeHudNetworkService();
		assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void hudPageWarnsUntilToldNotToAndPagesItsPictures() {
		ActivityController<MainActivity> controller = AppHost.start();
		MainActivity main = hudPage(controller);
		// The preference is not set in this test, so opening the HUD page shows the notice.
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		((CheckBox) notice.findViewById(R.id.checkbox)).performClick();
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertFalse(notice.isShowing());
		assertTrue(SharedPrefHelper.getBool(main, CommonValue.PREF_KEY_PRIMARY_INSTRUMENT, false));

		// back on the page later: no second notice
		BottomNavigationView navigation = main.findViewById(R.id.navigation);
		// Leaving for tab 0 and coming back makes the page show again; the latest dialog must
		// still be the first notice, so no new one was made.
		navigation.findViewById(navigation.getMenu().getItem(0).getItemId()).performClick();
		hudPage(controller);
		assertEquals(notice, ShadowDialog.getLatestDialog());

		// the indicator under the pictures follows the pager
		ViewPager pager = main.findViewById(R.id.xhud_pager);
		assertEquals(3, pager.getAdapter().getCount());
		int[] indicators = {R.id.page1, R.id.page2, R.id.page3};
		// Each page is visited once, each different from the one before; after each move, only the
		// radio button at that page's index is checked.
		for (int page : new int[] {2, 1, 0}) {
			pager.setCurrentItem(page);
			idle(100);
			for (int i = 0; i < indicators.length; i++) {
				assertEquals(i == page, ((RadioButton) main.findViewById(indicators[i])).isChecked());
			}
		}
	}
}
