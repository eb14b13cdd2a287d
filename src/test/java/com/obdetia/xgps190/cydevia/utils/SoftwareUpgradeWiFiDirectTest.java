package com.obdetia.xgps190.cydevia.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obdetia.xgps190.standin.HudOtaReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoftwareUpgradeWiFiDirectTest {

	@Test
	public void refusedConnectionReportsTheSocketFailure() throws Exception {
		final List<Integer> messages = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		};
		// nothing listens on the HUD's port 7980
		HudOtaReceiver.stop();
		SoftwareUpgradeWiFiDirect upgrade = new SoftwareUpgradeWiFiDirect(RuntimeEnvironment.getApplication(), handler);
		upgrade.startSoftwareUpgrade("/nonexistent", 1000, "127.0.0.1");
		// Waits up to 100 rounds of 50 ms for the first message.
		for (int i = 0; i < 100 && messages.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A further 200 ms and another idle catch any second message, so a count of one means the
		// failure is reported once.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, messages.size());
		// The path names no file, yet the single report is the connect failure.
		assertEquals(upgrade.SOFT_UPDATE_SOCKET_CONNECT_EXCEPTION, (int) messages.get(0));
	}
}
