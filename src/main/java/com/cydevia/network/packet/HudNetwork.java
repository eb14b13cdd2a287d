package com.cydevia.network.packet;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The packet side of the HUD link, whatever carries the bytes: reassembles received bytes into
 * frames, builds the events they carry and hands each one, on the main thread, to every listener
 * whose filter asks for its class.
 */
public class HudNetwork {
	public interface OnPacketReceiveListener {
		void onPacketReceived(HudPacket packet);
	}

	protected final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private final LinkedHashMap<OnPacketReceiveListener, HudPacketFilter> mPacketListeners = new LinkedHashMap<OnPacketReceiveListener, HudPacketFilter>();

	private byte[] mRecvBuffer = new byte[256];
	private int mRecvLength = 0;

	/**
	 * Registering a listener again replaces its filter.
	 */
	public void registerOnPacketReceiveListener(OnPacketReceiveListener listener, HudPacketFilter filter) {
		synchronized (mPacketListeners) {
			mPacketListeners.put(listener, filter);
		}
	}

	public void unregisterOnPacketReceiveListener(OnPacketReceiveListener listener) {
		synchronized (mPacketListeners) {
			mPacketListeners.remove(listener);
		}
	}

	/**
	 * Drop any partly received frame.
	 */
	public synchronized void resetPacket() {
		mRecvLength = 0;
	}

	/**
	 * Split a frame into pieces of at most chunkSize bytes for a link with a small payload size.
	 */
	public static List<byte[]> split(byte[] frame, int chunkSize) {
		List<byte[]> chunks = new ArrayList<byte[]>();
		for (int offset = 0; offset < frame.length; offset += chunkSize) {
			int length = Math.min(chunkSize, frame.length - offset);
			byte[] chunk = new byte[length];
			System.arraycopy(frame, offset, chunk, 0, length);
			chunks.add(chunk);
		}
		return chunks;
	}

	/**
	 * Feed bytes as they arrive; frames may span several calls and one call may hold several.
	 */
	protected void onDataReceived(byte[] data) {
		if (data == null || data.length == 0) {
			return;
		}
		List<HudPacket> packets = new ArrayList<HudPacket>();
		synchronized (this) {
			if (mRecvLength + data.length > mRecvBuffer.length) {
				byte[] buffer = new byte[Math.max(mRecvBuffer.length * 2, mRecvLength + data.length)];
				System.arraycopy(mRecvBuffer, 0, buffer, 0, mRecvLength);
				mRecvBuffer = buffer;
			}
			System.arraycopy(data, 0, mRecvBuffer, mRecvLength, data.length);
			mRecvLength += data.length;

			while (mRecvLength > 0) {
				int start = 0;
				while (start < mRecvLength && mRecvBuffer[start] != HudPacket.FRAME_START) {
					start++;
				}
				consume(start);
				int frameLength = HudPacket.frameLength(mRecvBuffer, mRecvLength);
				if (frameLength == 0) {
					break;
				}

				byte[] frame = new byte[frameLength];
				System.arraycopy(mRecvBuffer, 0, frame, 0, frameLength);
				if (HudPacket.checksum(frame, 3, frameLength - HudPacket.FRAME_OVERHEAD) != frame[frameLength - 1]) {
					// not a frame start after all: look for the next one
					consume(1);
					continue;
				}
				consume(frameLength);
				HudPacket packet = parseFrame(frame);
				if (packet != null) {
					packets.add(packet);
				}
			}
		}
		for (HudPacket packet : packets) {
			deliverPacket(packet);
		}
	}

	/**
	 * Build the packet a checked frame carries: an event, as this side receives from the HUD.
	 */
	protected HudPacket parseFrame(byte[] frame) {
		return HudPacket.parseEvent(frame);
	}

	private void consume(int count) {
		System.arraycopy(mRecvBuffer, count, mRecvBuffer, 0, mRecvLength - count);
		mRecvLength -= count;
	}

	/**
	 * Post the packet to each listener whose filter accepts it; a listener unregistered in the
	 * meantime gets nothing.
	 */
	protected void deliverPacket(final HudPacket packet) {
		List<OnPacketReceiveListener> targets = new ArrayList<OnPacketReceiveListener>();
		synchronized (mPacketListeners) {
			for (Map.Entry<OnPacketReceiveListener, HudPacketFilter> entry : mPacketListeners.entrySet()) {
				if (entry.getValue() != null && entry.getValue().accept(packet)) {
					targets.add(entry.getKey());
				}
			}
		}
		for (final OnPacketReceiveListener listener : targets) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (mPacketListeners) {
						if (!mPacketListeners.containsKey(listener)) {
							return;
						}
					}
					listener.onPacketReceived(packet);
				}
			});
		}
	}
}
