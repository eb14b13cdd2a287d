/*
 * Tests the HUD software update page against a local FirmwareServer, an HudOtaReceiver upload
 * endpoint and HudStandIn. setUp starts those helpers, points the update lookup at the server
 * through the hud.info.url property and sets WiFiDirectManager.KEY_P2P_ADDRESS to the loopback
 * host. It also grants storage permission, then connects to the HUD and marks it connected, as the
 * device list and HUD page would. The lookup, download and upload run on other threads, so waits
 * go through run() and runUntilText(), which pump the main looper while real time passes. tearDown
 * destroys any open activity and resets the helpers and properties.
 */
package com.obdetia.xgps190.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.cydevia.network.packet.command.CydeviaModeCommandPacket;
import com.cydevia.network.packet.command.FullScreenCommandPacket;
import com.cydevia.network.packet.command.SoftwareUpdateCommandPacket;
import com.obdetia.xgps190.R;
import com.obdetia.xgps190.XGPSApplication;
import com.obdetia.xgps190.cydevia.network.HudError;
import com.obdetia.xgps190.cydevia.network.HudNetworkService;
import com.obdetia.xgps190.cydevia.utils.WiFiDirectManager;
import com.obdetia.xgps190.standin.FirmwareServer;
import com.obdetia.xgps190.standin.HudOtaReceiver;
import com.obdetia.xgps190.standin.HudStandIn;
import com.obdetia.xgps190.standin.ServiceHost;
import com.obdetia.xgps190.standin.TetheringStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoftwareUpdateActivityTest {
	private XGPSApplication mApp;
	private ActivityController<SoftwareUpdateActivity> mController;

	@Before
	public void setUp() throws Exception {
		FirmwareServer.start();
		FirmwareServer.trustInHost();
		HudOtaReceiver.start();
		TetheringStandIn.install();
		System.setProperty("hud.info.url", FirmwareServer.hudInfoUrl());
		System.setProperty(WiFiDirectManager.KEY_P2P_ADDRESS, "127.0.0.1");

		mApp = (XGPSApplication) RuntimeEnvironment.getApplication();
		shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		HudStandIn.install(mApp);
		ServiceHost.host(HudNetworkService.class, new Intent(mApp, HudNetworkService.class));
		mApp.setOnHudNetworkServiceChanged(new XGPSApplication.OnHudNetworkServiceChanged() {
			@Override
			public void onHudNetworkServiceChanged(boolean bConnect) {
			}
		});
		mApp.restartHudNetworkService();
		run(10);
		// as the device list and the HUD page do: the HUD chosen, connected and answering
		mApp.editor.putString(XGPSApplication.KEY_BLE_DEVICE_NAME_PREFERENCE, HudStandIn.NAME).commit();
		assertEquals(HudError.SUCCESS, mApp.hudNetworkManager.connectGatt(HudStandIn.ADDRESS, false));
		run(500);
		mApp.setHudConnect(true);
	}

	@After
	public void tearDown() {
		// mController is still null if a test fails before building the activity.
		if (mController != null) {
			mController.pause().stop().destroy();
		}
		HudOtaReceiver.stop();
		FirmwareServer.resetCatalog();
		System.clearProperty("hud.info.url");
		System.clearProperty(WiFiDirectManager.KEY_P2P_ADDRESS);
	}

	/** Runs the main looper while real time passes (the lookup, download and upload use threads). */
	private static void run(long millis) {
		// Each pass advances the looper clock by 50 ms and sleeps 20 ms of real time. The do-while
		// makes even run(0) do one pass, and an interrupt ends the wait early.
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	private static boolean runUntilText(TextView view, String text) {
		// Polls up to 150 times, about 100 ms each, stops as soon as the view shows text, and
		// returns whether it finally does.
		for (int i = 0; i < 150 && !text.contentEquals(view.getText()); i++) {
			run(100);
		}
		return text.contentEquals(view.getText());
	}

	@Test
	public void upToDateHudIsOfferedNothing() {
		// The server offers 1.2.0, the same version the HUD reports, so the button turns into a
		// disabled up-to-date label.
		FirmwareServer.setLatestHud("XHUD", "1.2.0", "1.0.3", 200 * 1024);
		mController = Robolectric.buildActivity(SoftwareUpdateActivity.class).setup();
		SoftwareUpdateActivity activity = mController.get();
		assertTrue("no lookup", runUntilText((TextView) activity.findViewById(R.id.tv_new_version), "1.2.0"));
		Button button = (Button) activity.findViewById(R.id.btn_download_update);
		assertEquals(activity.getString(R.string.up_to_date), button.getText().toString());
		assertFalse(button.isEnabled());
	}

	@Test
	public void aFailedDownloadOrUpdateCanBeTriedAgain() {
		FirmwareServer.setLatestHud("XHUD", "1.3.0", "1.0.3", 200 * 1024);
		mController = Robolectric.buildActivity(SoftwareUpdateActivity.class).setup();
		SoftwareUpdateActivity activity = mController.get();
		Button button = (Button) activity.findViewById(R.id.btn_download_update);
		// The download is expected at HUD/update.dat under the app's external files directory.
		File image = new File(activity.getExternalFilesDir(null), "HUD/update.dat");
		assertTrue("no lookup", runUntilText((TextView) activity.findViewById(R.id.tv_new_version), "1.3.0"));

		// the file served is shorter than the info said: the download fails, its part is dropped
		FirmwareServer.setLatestHud("XHUD", "1.3.0", "1.0.3", 100 * 1024);
		button.performClick();
		// The button becoming enabled again marks the end of the failed download, and no partial
		// file may remain after it.
		for (int i = 0; i < 150 && !button.isEnabled(); i++) {
			run(100);
		}
		assertTrue("no retry", button.isEnabled());
		assertFalse(image.exists());

		FirmwareServer.setLatestHud("XHUD", "1.3.0", "1.0.3", 200 * 1024);
		button.performClick();
		// Once all 200 * 1024 = 204800 bytes are in, the button offers the update.
		assertTrue("not downloaded", runUntilText(button, activity.getString(R.string.update)));
		assertEquals(200 * 1024, image.length());

		// update tapped while the HUD is away: asked to connect, and the button stays usable
		mApp.setHudConnect(false);
		button.performClick();
		run(300);
		assertTrue(button.isEnabled());

		// a version with a part more is newer than the file kept: the file is dropped
		mController.pause().stop().destroy();
		FirmwareServer.setLatestHud("XHUD", "1.3.0.1", "1.0.3", 200 * 1024);
		mController = Robolectric.buildActivity(SoftwareUpdateActivity.class).setup();
		assertTrue("no lookup", runUntilText((TextView) mController.get().findViewById(R.id.tv_new_version), "1.3.0.1"));
		assertFalse(image.exists());
	}

	@Test
	public void newerSoftwareIsDownloadedAndSentToTheHud() throws Exception {
		// an image of a realistic size: the download asks for it twice, the first body unread
		FirmwareServer.setLatestHud("XHUD", "1.3.0", "1.0.3", 8000000);
		mController = Robolectric.buildActivity(SoftwareUpdateActivity.class).setup();
		SoftwareUpdateActivity activity = mController.get();
		Button button = (Button) activity.findViewById(R.id.btn_download_update);

		// the HUD reports 1.2.0, the server offers 1.3.0
		assertTrue("no lookup", runUntilText((TextView) activity.findViewById(R.id.tv_new_version), "1.3.0"));

		button.performClick();
		// The download is done once the button offers the update, and the file must hold all
		// 8000000 bytes.
		assertTrue("not downloaded", runUntilText(button, activity.getString(R.string.update)));
		File image = new File(activity.getExternalFilesDir(null), "HUD/update.dat");
		assertEquals(8000000, image.length());

		button.performClick();
		// Sending ends with the up-to-date label. The upload result must be complete, the update
		// command must announce the same size, and the last full-screen and mode packets must
		// carry false and 0.
		assertTrue("no success", runUntilText(button, activity.getString(R.string.up_to_date)));
		HudOtaReceiver.Result result = HudOtaReceiver.awaitResult(5000);
		assertNotNull(result);
		assertTrue(String.valueOf(result), result.isComplete());
		assertEquals(8000000, HudStandIn.lastReceived(SoftwareUpdateCommandPacket.class).getSize());
		assertFalse(HudStandIn.lastReceived(FullScreenCommandPacket.class).isFullScreen());
		assertEquals(0, HudStandIn.lastReceived(CydeviaModeCommandPacket.class).getMode());
	}
}
