/*
 * Tests the HUD page's screen-cast paths under Robolectric against a HudStandIn, whose recorded
 * fields (hotspot, 5 GHz band, station SSID, mode, Bluetooth and cast receiver) the assertions
 * read. The @Before step connects the HUD over BLE with both the network and the cast service
 * hosted, then waits until the app reports the HUD connected and has a cast messenger. The first
 * two tests each start a cast from a page button and end it with a graphics button (AHRS or
 * traffic), expecting the mode to fall back to ANDROID_HUD_MODE. assertCastReachesTheHud is their
 * shared checkpoint: it waits for a first frame and keeps the receiver so its end can be checked
 * later. The last test drives WiFiApManager's phone hotspot directly through the tethering state.
 */
package com.obdetia.xgps190.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.cydevia.cast.CydeviaCastService;
import com.cydevia.network.packet.command.CydeviaModeCommandPacket;
import com.obdetia.xgps190.R;
import com.obdetia.xgps190.XGPSApplication;
import com.obdetia.xgps190.common.CommonValue;
import com.obdetia.xgps190.cydevia.network.HudNetworkService;
import com.obdetia.xgps190.cydevia.utils.WiFiApManager;
import com.obdetia.xgps190.standin.CastReceiverStandIn;
import com.obdetia.xgps190.standin.HudStandIn;
import com.obdetia.xgps190.standin.ServiceHost;
import com.obdetia.xgps190.standin.TetheringStandIn;
import com.obdetia.xgps190.utils.SharedPrefHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static com.cydevia.cast.CydeviaCastServiceTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HUDControlFragmentCastTest {
	/**
	 * The HUD object returned by HudStandIn.install; every check on what the HUD was told reads
	 * its fields.
	 */
	private HudStandIn mHud;
	private AppCompatActivity mHost;
	/**
	 * Set only by assertCastReachesTheHud, so it is null until a cast has delivered a frame; the
	 * tests later poll its isEnded.
	 */
	private CastReceiverStandIn mReceiver;

	/** The HUD page with the HUD connected over BLE and the cast service bound. */
	@Before
	public void hudConnected() throws Exception {
		XGPSApplication app = (XGPSApplication) RuntimeEnvironment.getApplication();
		TetheringStandIn.install();
		mHud = HudStandIn.install(app);
		ServiceHost.host(HudNetworkService.class, new Intent(app, HudNetworkService.class));
		ServiceHost.host(CydeviaCastService.class, new Intent(app, CydeviaCastService.class));
		// True is the value the first-visit notice stores when the user opts out of it, so the
		// page opens here without that notice.
		SharedPrefHelper.setBool(app, CommonValue.PREF_KEY_PRIMARY_INSTRUMENT, true);
		// A saved address and name let the page connect on its own, with no trip through the
		// device list.
		app.setGattInfo(HudStandIn.ADDRESS, HudStandIn.NAME);
		ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
		mHost = controller.get();
		mHost.setTheme(R.style.AppTheme);
		controller.setup();
		// newInstance is used across these tests to hand back the page on screen, so reset is
		// called first and the page added here starts afresh.
		HUDControlFragment.reset();
		mHost.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, HUDControlFragment.newInstance()).commitNow();
		// Waiting for castMessenger as well as the HUD link keeps a test from pressing a cast
		// button before the cast service is reachable; the wait is up to 5 s.
		assertTrue(runUntil(5000, () -> app.isHudConnect() && app.castMessenger != null));
	}

	@After
	public void leave() {
		// Only tests where a cast reached the HUD have a receiver to end; the others skip this.
		if (mHud.cast != null) {
			mHud.cast.leave();
		}
	}

	private void assertCastReachesTheHud() throws Exception {
		// The null check comes first so the condition cannot throw, and a frame count above zero
		// proves pictures arrived, not just that a receiver exists; the wait is up to 10 s.
		assertTrue(runUntil(10000, () -> mHud.cast != null && mHud.cast.getFrameCount() > 0));
		mReceiver = mHud.cast;
		Bitmap frame = mReceiver.getLastFrame();
		// The received frame must be 308 by 240 pixels.
		assertEquals(308, frame.getWidth());
		assertEquals(240, frame.getHeight());
	}

	@Test
	public void efbCastsThroughTheHudHotspotUntilAhrs() throws Exception {
		// The 5 GHz support is set before the click, which is what lets mHud.hotspot5G hold below.
		shadowOf((WifiManager) mHost.getApplicationContext().getSystemService(WifiManager.class)).setIs5GHzBandSupported(true);
		mHost.findViewById(R.id.btn_efb).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // the mirroring guide

		assertCastReachesTheHud();
		assertTrue(mHud.hotspotEnabled);
		assertTrue(mHud.hotspot5G);
		assertEquals(CydeviaModeCommandPacket.ANDROID_KIVICCAST_MODE, mHud.mode);

		// Pressing AHRS must end the cast within 3 s and put the HUD back in its normal mode.
		mHost.findViewById(R.id.btn_ahrs).performClick();
		assertTrue(runUntil(3000, mReceiver::isEnded));
		assertEquals(CydeviaModeCommandPacket.ANDROID_HUD_MODE, mHud.mode);
	}

	@Test
	public void localNetworkNeedsAnSsidThenCastsUntilTraffic() throws Exception {
		mHost.findViewById(R.id.btn_local_network).performClick();
		// The condition never holds, so this call only lets 300 ms pass for the dialog to appear.
		runUntil(300, () -> false);
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.et_name)).setText("");
		// With an empty name, OK must leave the dialog open and send no SSID to the HUD.
		login.findViewById(R.id.btn_ok).performClick();
		assertTrue(login.isShowing());
		assertEquals(null, mHud.staSsid);
		// the user gives up: nothing is cast, so the HUD keeps its Bluetooth
		login.findViewById(R.id.btn_cancel).performClick();
		runUntil(300, () -> false);
		// After Cancel, the HUD's Bluetooth must still be on.
		assertTrue(mHud.bluetoothEnabled);

		mHost.findViewById(R.id.btn_local_network).performClick();
		runUntil(300, () -> false);
		login = ShadowDialog.getLatestDialog();

		((EditText) login.findViewById(R.id.et_name)).setText("Phone-AP");
		((EditText) login.findViewById(R.id.et_password)).setText("hotspot-pw");
		login.findViewById(R.id.btn_ok).performClick();
		// A name and password close the dialog, unlike the empty case above.
		assertTrue(!login.isShowing());

		assertCastReachesTheHud();
		assertEquals("Phone-AP", mHud.staSsid);
		assertEquals(CydeviaModeCommandPacket.ANDROID_KIVICCAST_STA_MODE, mHud.mode);
		// While the cast runs in station mode the HUD's Bluetooth is off; ending the cast with the
		// traffic button must turn it back on.
		assertTrue(!mHud.bluetoothEnabled);

		mHost.findViewById(R.id.btn_traffic).performClick();
		assertTrue(runUntil(3000, mReceiver::isEnded));
		assertEquals(CydeviaModeCommandPacket.ANDROID_HUD_MODE, mHud.mode);
		assertTrue(mHud.bluetoothEnabled);
	}

	@Test
	public void phoneHotspotComesBackAfterBeingTurnedOffElsewhereAndIsLeftAloneAfterRelease() throws Exception {
		WifiManager wifi = mHost.getApplicationContext().getSystemService(WifiManager.class);
		ConnectivityManager connectivity = mHost.getApplicationContext().getSystemService(ConnectivityManager.class);
		WiFiApManager apManager = new WiFiApManager(mHost.getApplicationContext());
		apManager.setWifiApEnabled(true);
		assertTrue(runUntil(1000, () -> TetheringStandIn.get().isTethering(ConnectivityManager.TETHERING_WIFI)));
		// Tethering is stopped through ConnectivityManager rather than apManager, so the manager
		// must notice the change and enable the hotspot again on the next call.
		connectivity.stopTethering(ConnectivityManager.TETHERING_WIFI);
		assertTrue(runUntil(1000, () -> !TetheringStandIn.get().isTethering(ConnectivityManager.TETHERING_WIFI)));
		apManager.setWifiApEnabled(true);
		assertTrue(runUntil(1000, () -> TetheringStandIn.get().isTethering(ConnectivityManager.TETHERING_WIFI)));

		// released while its check is pending: the phone's Wi-Fi is no longer switched off
		wifi.setWifiEnabled(true);
		apManager.releaseResource();
		// Four seconds of main-looper time let any delayed check posted before the release run;
		// Wi-Fi must still be on afterwards.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(wifi.isWifiEnabled());
	}
}
