package com.obdetia.xgps190.ui.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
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
import com.obdetia.xgps190.cydevia.network.HudDeviceListActivity;
import com.obdetia.xgps190.standin.HudStandIn;
import com.obdetia.xgps190.utils.SharedPrefHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HUDControlFragmentTest {
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static List<Class<?>> receivedClasses() {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (HudPacket packet : HudStandIn.getReceived()) {
			classes.add(packet.getClass());
		}
		return classes;
	}

	@Test
	public void pickedHudConnectsGetsSettingsAndStaysUp() {
		XGPSApplication app = (XGPSApplication) RuntimeEnvironment.getApplication();
		HudStandIn hud = HudStandIn.install(app);
		SharedPrefHelper.setFloat(app, CommonValue.PREF_KEY_KEYSTON_VALUE, 0.04f);
		SharedPrefHelper.setBool(app, CommonValue.PREF_KEY_PRIMARY_INSTRUMENT, true);

		ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
		controller.get().setTheme(R.style.AppTheme);
		AppCompatActivity host = controller.setup().get();
		HUDControlFragment.reset();
		host.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, HUDControlFragment.newInstance()).commitNow();
		idle(100);

		// the toggle opens the BLE device list, which finds the HUD
		ToggleButton connect = (ToggleButton) host.findViewById(R.id.btn_connect_hud);
		connect.performClick();
		ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(HudDeviceListActivity.class.getName(), request.intent.getComponent().getClassName());
		Activity list = Robolectric.buildActivity(HudDeviceListActivity.class, request.intent).setup().get();
		idle(100);
		ListView devices = (ListView) list.findViewById(R.id.lv_hud_device);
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
		assertEquals(expected, receivedClasses().subList(0, expected.size()));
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
}
