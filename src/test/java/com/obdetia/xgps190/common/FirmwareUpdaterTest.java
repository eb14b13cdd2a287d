/*
 * Runs the whole app through AppHost against a local FirmwareServer and a ReceiverStandIn, and
 * checks which dialogs the firmware check shows. setUp starts the server and points the
 * lambda.endpoint system property at it. tearDown closes the activity, disables any GPS manager,
 * stops the receiver and clears the server catalogue, so each test starts fresh. waitForAlert
 * polls the latest alert while running the app, waitForAlertNow looks only once, and
 * checkFromSetup opens the setup page and presses the update-check button.
 */
package com.obdetia.xgps190.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obdetia.xgps190.R;
import com.obdetia.xgps190.gpsmanager.BluetoothGpsProviderService;
import com.obdetia.xgps190.gpsmanager.XGPSParser;
import com.obdetia.xgps190.standin.AppHost;
import com.obdetia.xgps190.standin.FirmwareServer;
import com.obdetia.xgps190.standin.ReceiverStandIn;
import com.obdetia.xgps190.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdaterTest {

	private ActivityController<MainActivity> mController;

	@Before
	public void setUp() throws Exception {
		FirmwareServer.start();
		FirmwareServer.trustInHost();
		System.setProperty("lambda.endpoint", FirmwareServer.baseUrl());
	}

	@After
	public void tearDown() {
		if (mController != null) {
			// Walks the activity through pause, stop and destroy so it does not outlive the test.
			mController.pause().stop().destroy();
		}
		if (BluetoothGpsProviderService.gpsManager != null) {
			// The service's static manager can outlive the activity, so its link is disabled here
			// as well.
			BluetoothGpsProviderService.gpsManager.disable();
		}
		ReceiverStandIn.stop();
		FirmwareServer.resetCatalog();
	}

	private MainActivity start(String... receiverNames) {
		mController = AppHost.start(receiverNames);
		return mController.get();
	}

	/** The shown alert whose message contains text, after running the app up to 15 s; else null. */
	private static AlertDialog waitForAlert(String text) {
		// 75 rounds of 200 ms give the 15 s limit; the dialog must be showing, and its message
		// must contain text.
		for (int i = 0; i < 75; i++) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing() && String.valueOf(shadowOf(dialog).getMessage()).contains(text)) {
				return dialog;
			}
			AppHost.run(200);
		}
		return null;
	}

	private static void checkFromSetup(MainActivity activity) {
		activity.getSupportActionBar().getCustomView().findViewById(R.id.navigation_setup).performClick();
		// Lets the setup page come up before its button is looked up.
		AppHost.run(300);
		activity.findViewById(R.id.btn_check_update).performClick();
	}

	@Test
	public void newerFirmwareIsOfferedAtStartThenDownloadedWithSuccessDialog() {
		FirmwareServer.setLatestFirmware(CommonValue.MODEL_XGPS190, "1.5.0");
		MainActivity activity = start(ReceiverStandIn.DEFAULT_NAME);

		AlertDialog offer = waitForAlert("1.5.0");
		assertNotNull("no update offered", offer);
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The expected message is the success string formatted with the XGPS190 model name.
		String success = activity.getString(R.string.firmware_update_success, CommonValue.MODEL_XGPS190);
		assertNotNull("no success dialog", waitForAlert(success));
	}

	@Test
	public void upToDateOrUnreachableIsReportedOnlyOnAManualCheck() {
		MainActivity activity = start(ReceiverStandIn.DEFAULT_NAME);
		// Allows up to 50 rounds of 200 ms for the parser to learn the receiver's firmware
		// version.
		for (int i = 0; i < 50 && XGPSParser.getInstance().getFirmwareVersion() == null; i++) {
			AppHost.run(200);
		}
		// Sets the server's latest version equal to the receiver's, so no update is newer.
		FirmwareServer.setLatestFirmware(CommonValue.MODEL_XGPS190, XGPSParser.getInstance().getFirmwareVersion());
		// the automatic check, 2 s after the version is known, stays silent
		AppHost.run(3000);
		// Checks at once, without running the app further, that no up-to-date message was shown.
		assertNull(waitForAlertNow("up to date"));

		checkFromSetup(activity);
		assertNotNull("no up-to-date dialog", waitForAlert("is up to date"));

		// no answer from the function: the manual check still tells the user
		FirmwareServer.stop();
		// Pressed again on the setup page that is already open.
		activity.findViewById(R.id.btn_check_update).performClick();
		assertNotNull("no failure dialog", waitForAlert(activity.getString(R.string.request_network_msg)));
	}

	@Test
	public void manualCheckWithoutReceiverSaysNotConnected() {
		// No receiver names are given, so no receiver is connected.
		MainActivity activity = start();

		checkFromSetup(activity);
		AppHost.run(300);
		// Reads the latest dialog once after a short run, with no polling.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.check_connection), String.valueOf(shadowOf(dialog).getMessage()));
	}

	/**
	 * Unlike waitForAlert, it neither runs the app nor requires the dialog to be showing.
	 */
	private static AlertDialog waitForAlertNow(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && String.valueOf(shadowOf(dialog).getMessage()).contains(text) ? dialog : null;
	}
}
