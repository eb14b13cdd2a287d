/*
 * Drives CydeviaCastService through its Messenger binding under Robolectric and checks what a
 * joined CastReceiverStandIn receives. The shared runUntil helper, which MirroringServiceTest also
 * uses, advances the main looper in 100 ms steps while real time passes, so both the service's
 * main-thread work and its other threads make progress. The single test first sends a connect
 * request with a cancelled grant and checks that nothing listens on the receiver port. It then
 * sends the full request, waits for frames of a red screen and disconnects.
 */
package com.cydevia.cast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;

import com.obdetia.xgps190.R;
import com.obdetia.xgps190.standin.CastReceiverStandIn;
import com.obdetia.xgps190.standin.ShadowMediaProjectionManager;
import com.obdetia.xgps190.standin.TetheringStandIn;
import com.obdetia.xgps190.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CydeviaCastServiceTest {
	/** Runs the main looper while real time passes, until done or timeout ms. */
	public static boolean runUntil(long timeout, java.util.concurrent.Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		return true;
	}

	@Test
	public void screenFramesReachTheJoinedReceiverUntilDisconnect() throws Exception {
		TetheringStandIn.install();
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		View content = new View(screen);
		// Red 200 with green 40, so the centre pixel checked later must keep red above 150 and
		// green below 100 after cropping and scaling.
		content.setBackgroundColor(Color.rgb(200, 40, 40));
		screen.setContentView(content);

		CydeviaCastService service = Robolectric.buildService(CydeviaCastService.class).create().get();
		Messenger messenger = new Messenger(service.onBind(new Intent()));
		Bundle bundle = new Bundle();
		bundle.putInt(CydeviaCastService.EXTRA_RESULT_CODE, Activity.RESULT_OK);
		bundle.putParcelable(CydeviaCastService.EXTRA_RESULT_DATA, ShadowMediaProjectionManager.grant());
		bundle.putParcelable(CydeviaCastService.EXTRA_NOTIFICATION_HANDLING_INTENT, new Intent(screen, MainActivity.class));
		bundle.putInt(CydeviaCastService.EXTRA_NOTIFICATION_ICON, R.mipmap.ic_launcher);
		bundle.putFloat(CydeviaCastService.EXTRA_PORTRAIT_SCALE, 50f);

		// a cancelled capture grant gives no projection: the broadcast is stopped again
		Bundle cancelled = new Bundle(bundle);
		// Only the result code differs from the full request built above.
		cancelled.putInt(CydeviaCastService.EXTRA_RESULT_CODE, Activity.RESULT_CANCELED);
		Message refused = Message.obtain(null, CydeviaCastService.REQUEST_CONNECT_CAST);
		refused.setData(cancelled);
		messenger.send(refused);
		// A fixed 300 ms wait so the refused request is handled before the port is probed.
		runUntil(300, () -> false);
		try (Socket probe = new Socket()) {
			// A refused or timed-out connect throws IOException, which is the passing case; a
			// successful connect falls through to fail.
			probe.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), CastReceiverStandIn.PORT), 1000);
			fail("cast server still listening");
		} catch (IOException expected) {
		}

		Message connect = Message.obtain(null, CydeviaCastService.REQUEST_CONNECT_CAST);
		connect.setData(bundle);
		messenger.send(connect);

		final CastReceiverStandIn hud = CastReceiverStandIn.join();
		try {
			// Allows up to 10 s for at least three frames.
			assertTrue(runUntil(10000, () -> hud.getFrameCount() >= 3));
			assertEquals(10, hud.getFps());
			// portrait screen: the letterbox is cropped and the rest scaled to 136 + 344 * 50% wide
			Bitmap frame = hud.getLastFrame();
			// 344 * 50% = 172, and 172 + 136 gives 308; the height stays 240.
			assertEquals(308, frame.getWidth());
			assertEquals(240, frame.getHeight());
			// (154, 120) is the middle of the 308 x 240 frame.
			int centre = frame.getPixel(154, 120);
			assertTrue(Color.red(centre) > 150 && Color.green(centre) < 100);

			messenger.send(Message.obtain(null, CydeviaCastService.REQUEST_DISCONNECT_CAST));
			assertTrue(runUntil(5000, hud::isEnded));
		} finally {
			// Runs even when an assertion fails, so the receiver does not stay joined.
			hud.leave();
		}
	}
}
