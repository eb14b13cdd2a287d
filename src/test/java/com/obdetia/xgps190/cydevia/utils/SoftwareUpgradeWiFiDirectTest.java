package com.obdetia.xgps190.cydevia.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obdetia.xgps190.standin.HudOtaReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class SoftwareUpgradeWiFiDirectTest {
	private final List<Message> mMessages = new ArrayList<>();
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			mMessages.add(Message.obtain(msg));
		}
	};

	@After
	public void tearDown() {
		HudOtaReceiver.stop();
	}

	private boolean received(int what) {
		for (Message message : mMessages) {
			if (message.what == what) {
				return true;
			}
		}
		return false;
	}

	private void runUntil(int what) throws InterruptedException {
		for (int i = 0; i < 200 && !received(what); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void transferDeliversTheWholeFileAndReportsSuccess() throws Exception {
		byte[] image = new byte[123457];
		new Random(7).nextBytes(image);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "update.dat");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(image);
		}
		HudOtaReceiver.start();
		HudOtaReceiver.expect(image.length);

		SoftwareUpgradeWiFiDirect upgrade = new SoftwareUpgradeWiFiDirect(RuntimeEnvironment.getApplication(), mHandler);
		upgrade.startSoftwareUpgrade(file.getPath(), file.length(), "127.0.0.1");
		runUntil(upgrade.SOFT_UPDATE_UPLOAD_SUCCESS);

		HudOtaReceiver.Result result = HudOtaReceiver.awaitResult(5000);
		assertTrue(String.valueOf(result), result.isComplete());
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(image), result.sha1);
		assertEquals(upgrade.SOFT_UPDATE_WIFI_CONNECT, mMessages.get(0).what);
		Message last = null;
		for (Message message : mMessages) {
			if (message.what == upgrade.SOFT_UPDATE_PROGRESS) {
				last = message;
			}
		}
		assertEquals(100, last.obj);
		assertTrue(received(upgrade.SOFT_UPDATE_UPLOAD_SUCCESS));
		assertFalse(received(upgrade.SOFT_UPDATE_SOCKET_CONNECT_FAIL));
	}

	@Test
	public void refusedConnectionReportsTheSocketFailure() throws Exception {
		HudOtaReceiver.stop();
		SoftwareUpgradeWiFiDirect upgrade = new SoftwareUpgradeWiFiDirect(RuntimeEnvironment.getApplication(), mHandler);
		upgrade.startSoftwareUpgrade("/nonexistent", 1000, "127.0.0.1");
		runUntil(upgrade.SOFT_UPDATE_SOCKET_CONNECT_EXCEPTION);

		assertEquals(1, mMessages.size());
		assertEquals(upgrade.SOFT_UPDATE_SOCKET_CONNECT_EXCEPTION, mMessages.get(0).what);
	}
}
