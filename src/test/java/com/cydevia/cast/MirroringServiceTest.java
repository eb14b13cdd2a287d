/*
 * Exercises MirroringService over its Messenger binding and collects every reply the service sends
 * to a client Messenger on the main looper. Each test binds a fresh service and sends
 * REQUEST_CONNECT_CAST bundles through send. It then waits with CydeviaCastServiceTest.runUntil
 * and inspects mReplies, either directly or through replied. One test checks that incomplete
 * requests get INVALID_PARAM_ERROR replies. The other streams to a MirroringReceiverStandIn and
 * checks the NAL unit order, heartbeats, status replies and foreground notification channel, then
 * disconnects and checks that a late onCastConnected starts nothing.
 */
package com.cydevia.cast;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.obdetia.xgps190.standin.MirroringReceiverStandIn;
import com.obdetia.xgps190.standin.ShadowMediaProjectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.cydevia.cast.CydeviaCastServiceTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MirroringServiceTest {
	/**
	 * Filled on the main looper by mClient and read by the tests after each wait. It is cleared
	 * before any step whose replies must be told apart from earlier ones.
	 */
	private final List<Message> mReplies = new ArrayList<>();
	private MirroringService mService;
	private final Messenger mClient = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The looper recycles a message once handleMessage returns, so a copy is kept rather
			// than msg itself.
			Message copy = Message.obtain(msg);
			mReplies.add(copy);
		}
	});

	/**
	 * Keeps the created service in mService so tests can call it directly and read its shadow.
	 */
	private Messenger bind() {
		mService = Robolectric.buildService(MirroringService.class).create().get();
		return new Messenger(mService.onBind(new Intent()));
	}

	private void send(Messenger service, int what, Bundle data) throws Exception {
		Message msg = Message.obtain(null, what);
		msg.setData(data);
		// Every request names mClient as replyTo, so answers sent there land in mReplies.
		msg.replyTo = mClient;
		service.send(msg);
	}

	/**
	 * True if any stored reply has the given what and an int under key equal to value. A reply
	 * without that key reads as -1, so it matches no status other than -1.
	 */
	private boolean replied(int what, String key, int value) {
		for (Message reply : mReplies) {
			if (reply.what == what && reply.getData().getInt(key, -1) == value) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void missingParametersAreAnsweredWithAnError() throws Exception {
		Messenger service = bind();
		// The first request has a receiver address and port but no result code or grant.
		Bundle noGrant = new Bundle();
		noGrant.putString(MirroringService.EXTRA_RECEIVER_IP, "localhost");
		noGrant.putInt(MirroringService.EXTRA_RECEIVER_PORT, 1);
		send(service, MirroringService.REQUEST_CONNECT_CAST, noGrant);
		// The second request has the grant but no receiver address or port.
		Bundle noReceiver = new Bundle();
		noReceiver.putInt(MirroringService.EXTRA_RESULT_CODE, Activity.RESULT_OK);
		noReceiver.putParcelable(MirroringService.EXTRA_RESULT_DATA, ShadowMediaProjectionManager.grant());
		send(service, MirroringService.REQUEST_CONNECT_CAST, noReceiver);
		// A fixed 500 ms wait for both answers.
		runUntil(500, () -> false);

		// Expects exactly two replies, one per request, both errors and in sending order. That
		// order is why index 1 is the reply to the request missing the port.
		assertEquals(2, mReplies.size());
		for (Message reply : mReplies) {
			assertEquals(MirroringService.RESPONSE_ERROR_STATUS, reply.what);
			assertEquals(MirroringService.INVALID_PARAM_ERROR, reply.getData().getInt(MirroringService.EXTRA_ERROR_CODE));
		}
		assertTrue(mReplies.get(1).getData().getString(MirroringService.EXTRA_ERROR_MSG).contains("port"));
	}

	@Test
	public void screenStreamsToTheReceiverWithHeartbeatsUntilDisconnect() throws Exception {
		final MirroringReceiverStandIn receiver = new MirroringReceiverStandIn();
		Messenger service = bind();
		Bundle request = new Bundle();
		request.putInt(MirroringService.EXTRA_RESULT_CODE, Activity.RESULT_OK);
		request.putParcelable(MirroringService.EXTRA_RESULT_DATA, ShadowMediaProjectionManager.grant());
		request.putString(MirroringService.EXTRA_RECEIVER_IP, receiver.getHost());
		request.putInt(MirroringService.EXTRA_RECEIVER_PORT, receiver.getPort());
		request.putInt(MirroringService.EXTRA_HEARTBEAT_INTERVAL, 200);
		send(service, MirroringService.REQUEST_CONNECT_CAST, request);

		try {
			// codec config (SPS 7, PPS 8) first, then IDR pictures (5); heartbeats are answered
			assertTrue(runUntil(10000, () -> receiver.getNalTypes().size() >= 4 && receiver.getHeartbeats() >= 2));
			assertEquals(Integer.valueOf(7), receiver.getNalTypes().get(0));
			assertEquals(Integer.valueOf(8), receiver.getNalTypes().get(1));
			assertEquals(Integer.valueOf(5), receiver.getNalTypes().get(2));
			assertTrue(replied(MirroringService.RESPONSE_CONNECTION_STATUS, MirroringService.EXTRA_CONNECTION_STATUS,
					MirroringService.CONNECTED_STATUS));
			assertTrue(replied(MirroringService.RESPONSE_STREAMING_STATUS, MirroringService.EXTRA_STREAMING_STATUS,
					MirroringService.START_STREAMING_STATUS));
			// the foreground notification has a channel, as Android 8.0 and later require
			NotificationManager notifications = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
			// Reads, through the service shadow, the notification passed to the most recent
			// startForeground call.
			String channel = shadowOf(mService).getLastForegroundNotification().getChannelId();
			assertNotNull(channel);
			assertNotNull(notifications.getNotificationChannel(channel));

			// Cleared so that the last reply after the disconnect is one the disconnect produced.
			mReplies.clear();
			send(service, MirroringService.REQUEST_DISCONNECT_CAST, new Bundle());
			runUntil(500, () -> false);
			// The stop status must be the final reply, and its EXTRA_TOTAL_PACKET_SIZE must be
			// positive because frames were streamed before it.
			Message stop = mReplies.get(mReplies.size() - 1);
			assertEquals(MirroringService.RESPONSE_STREAMING_STATUS, stop.what);
			assertEquals(MirroringService.STOP_STREAMING_STATUS, stop.getData().getInt(MirroringService.EXTRA_STREAMING_STATUS));
			assertTrue(stop.getData().getLong(MirroringService.EXTRA_TOTAL_PACKET_SIZE) > 0);

			// a connection the native side reports after the disconnect starts nothing
			mReplies.clear();
			// Called directly, as the native side would call it, after the cast has already been
			// disconnected.
			mService.onCastConnected();
			runUntil(500, () -> false);
			assertFalse(replied(MirroringService.RESPONSE_CONNECTION_STATUS, MirroringService.EXTRA_CONNECTION_STATUS,
					MirroringService.CONNECTED_STATUS));
		} finally {
			// Closes the receiver even when an assertion fails.
			receiver.close();
		}
	}
}
