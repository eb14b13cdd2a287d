/*
 * Checks how HudOtaInfo compares the HUD's current version string with the one a local
 * FirmwareServer publishes, and how it reports replies that are not version info. lookUp starts a
 * lookup against a URL, pumps the main looper until the handler receives its first message, and
 * returns that message's what. The version string joins a model and two dotted versions with '&'.
 * Each test sets the server's latest entry and compares the answer with code constants read from a
 * HudOtaInfo built with no handler.
 */
package com.obdetia.xgps190.cydevia.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obdetia.xgps190.standin.FirmwareServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HudOtaInfoTest {
	/**
	 * Model XHUD with versions 1.2.0 and 1.0.3, which match the first setLatestHud call below.
	 */
	private static final String HUD_VERSION = "XHUD&1.2.0&1.0.3";

	@Before
	public void setUp() throws Exception {
		FirmwareServer.start();
		FirmwareServer.trustInHost();
	}

	@After
	public void tearDown() {
		FirmwareServer.resetCatalog();
	}

	/** The first answer the lookup sends to its handler. */
	private static int lookUp(String url) throws InterruptedException {
		// Filled by the handler when the main looper is idled below.
		final List<Integer> answers = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answers.add(msg.what);
			}
		};
		HudOtaInfo info = new HudOtaInfo(RuntimeEnvironment.getApplication(), HUD_VERSION, handler);
		info.getHudOtaInfo("", url, 0);
		// Allows up to 200 rounds of 50 ms, 10 s in all; a result of -1 means no answer came.
		for (int i = 0; i < 200 && answers.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return answers.isEmpty() ? -1 : answers.get(0);
	}

	@Test
	public void updateIsOfferedOnlyWhenAServerVersionIsNewer() throws Exception {
		// Built only to read the answer codes, which are instance fields.
		HudOtaInfo codes = new HudOtaInfo(RuntimeEnvironment.getApplication(), HUD_VERSION, null);
		FirmwareServer.setLatestHud("XHUD", "1.2.0", "1.0.3", 1000);
		assertEquals(codes.DOWNLOAD_DISENABLE, lookUp(FirmwareServer.hudInfoUrl()));
		FirmwareServer.setLatestHud("XHUD", "1.1.9", "1.0.2", 1000);
		assertEquals(codes.DOWNLOAD_DISENABLE, lookUp(FirmwareServer.hudInfoUrl()));
		// 1.10.0 is newer than 1.2.0 because parts compare as numbers (10 > 2); a plain string
		// comparison would put it below.
		FirmwareServer.setLatestHud("XHUD", "1.10.0", "1.0.3", 1000);
		assertEquals(codes.DOWNLOAD_ENABLE, lookUp(FirmwareServer.hudInfoUrl()));
		// A newer second version alone is enough to offer the download.
		FirmwareServer.setLatestHud("XHUD", "1.2.0", "1.0.4", 1000);
		assertEquals(codes.DOWNLOAD_ENABLE, lookUp(FirmwareServer.hudInfoUrl()));
		// a part more is newer; a part fewer, the rest equal, is the same version
		FirmwareServer.setLatestHud("XHUD", "1.2.0.1", "1.0.3", 1000);
		assertEquals(codes.DOWNLOAD_ENABLE, lookUp(FirmwareServer.hudInfoUrl()));
		FirmwareServer.setLatestHud("XHUD", "1.2", "1.0.3", 1000);
		assertEquals(codes.DOWNLOAD_DISENABLE, lookUp(FirmwareServer.hudInfoUrl()));
	}

	@Test
	public void aReplyThatIsNotTheInfoReportsInvalidData() throws Exception {
		HudOtaInfo codes = new HudOtaInfo(RuntimeEnvironment.getApplication(), HUD_VERSION, null);
		FirmwareServer.setLatestHud("XHUD", "1.3.0", "1.0.3", 1000);
		// an HTTP error, then a body that is not JSON (the update image itself)
		assertEquals(codes.DOWNLOAD_INVALID_DATA, lookUp(FirmwareServer.baseUrl() + "/xgps/none"));
		assertEquals(codes.DOWNLOAD_INVALID_DATA, lookUp(FirmwareServer.baseUrl() + "/hud/XHUD-1.3.0-1.0.3.dat"));
	}
}
