// Stand-in for the phone's tethering service (the host's part): Robolectric has none, so the
// platform's TetheringManager (ConnectivityManager.getTetheredIfaces/stopTethering) would wait for it forever.
package com.obdetia.xgps190.standin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IIntResultListener;
import android.net.ITetheringConnector;
import android.net.ITetheringEventCallback;
import android.net.TetherStatesParcel;
import android.net.TetheringCallbackStartedParcel;
import android.net.TetheringConfigurationParcel;
import android.net.TetheringInterface;
import android.net.TetheringRequestParcel;
import android.os.RemoteException;
import android.os.ResultReceiver;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps which tethering types are on (Wi-Fi hotspot on "ap0", USB on "rndis0", ...) and tells the
 * registered callbacks, as the system service does. Call {@link #install()} in each test or start.
 */
public final class TetheringStandIn extends ITetheringConnector.Stub {
	private static final String[] IFACES = { "ap0", "rndis0", "bt-pan" };
	private static final int TETHER_ERROR_NO_ERROR = 0;
	private static final int TETHER_ERROR_UNSUPPORTED = 3;
	private static final int TETHER_ERROR_UNKNOWN_TYPE = 16;

	private static TetheringStandIn sInstance;

	/** type -> interface, for the types that are on */
	private final Map<Integer, String> mTethered = new TreeMap<>();
	private final List<ITetheringEventCallback> mCallbacks = new ArrayList<>();

	public static synchronized TetheringStandIn install() {
		sInstance = new TetheringStandIn();
		ShadowServiceManager.addBinderService(Context.TETHERING_SERVICE, ITetheringConnector.class, sInstance);
		return sInstance;
	}

	public static synchronized TetheringStandIn get() {
		return sInstance;
	}

	public synchronized boolean isTethering(int type) {
		return mTethered.containsKey(type);
	}

	private synchronized TetherStatesParcel states() {
		TetherStatesParcel states = new TetherStatesParcel();
		List<TetheringInterface> tethered = new ArrayList<>();
		for (Map.Entry<Integer, String> entry : mTethered.entrySet()) {
			tethered.add(new TetheringInterface(entry.getKey(), entry.getValue()));
		}
		states.tetheredList = tethered.toArray(new TetheringInterface[0]);
		// No interfaces are listed as available or errored, unlike the system service, which
		// reports the tetherable interfaces it finds.
		states.availableList = new TetheringInterface[0];
		states.localOnlyList = new TetheringInterface[0];
		states.erroredIfaceList = new TetheringInterface[0];
		states.lastErrorList = new int[0];
		return states;
	}

	/**
	 * Only types 0 to 2 (Wi-Fi, USB, Bluetooth) have an interface here. Other types the platform
	 * defines, such as Wi-Fi P2P, NCM or Ethernet, get TETHER_ERROR_UNKNOWN_TYPE, and turning a
	 * type on never fails as it can on real hardware.
	 */
	private void setTethering(int type, boolean on, IIntResultListener listener) throws RemoteException {
		if (type < 0 || type >= IFACES.length) {
			listener.onResult(TETHER_ERROR_UNKNOWN_TYPE);
			return;
		}
		List<ITetheringEventCallback> callbacks;
		synchronized (this) {
			if (on) {
				mTethered.put(type, IFACES[type]);
			} else {
				mTethered.remove(type);
			}
			callbacks = new ArrayList<>(mCallbacks);
		}
		TetherStatesParcel states = states();
		for (ITetheringEventCallback callback : callbacks) {
			callback.onTetherStatesChanged(states);
		}
		listener.onResult(TETHER_ERROR_NO_ERROR);
	}

	@Override
	public void startTethering(TetheringRequestParcel request, String callerPkg, String callingAttributionTag,
			IIntResultListener listener) throws RemoteException {
		setTethering(request.tetheringType, true, listener);
	}

	@Override
	public void stopTethering(int type, String callerPkg, String callingAttributionTag, IIntResultListener listener)
			throws RemoteException {
		setTethering(type, false, listener);
	}

	@Override
	public void stopAllTethering(String callerPkg, String callingAttributionTag, IIntResultListener listener)
			throws RemoteException {
		synchronized (this) {
			mTethered.clear();
		}
		setTethering(0, false, listener);
	}

	@Override
	public void registerTetheringEventCallback(ITetheringEventCallback callback, String callerPkg)
			throws RemoteException {
		synchronized (this) {
			mCallbacks.add(callback);
		}
		TetheringCallbackStartedParcel started = new TetheringCallbackStartedParcel();
		started.supportedTypes = (1L << IFACES.length) - 1;
		started.config = new TetheringConfigurationParcel();
		started.states = states();
		started.tetheredClients = new ArrayList<>();
		callback.onCallbackStarted(started);
	}

	@Override
	public synchronized void unregisterTetheringEventCallback(ITetheringEventCallback callback, String callerPkg) {
		mCallbacks.remove(callback);
	}

	/**
	 * Tethering by interface name is not offered; only the type-based calls change state.
	 */
	@Override
	public void tether(String iface, String callerPkg, String callingAttributionTag, IIntResultListener listener)
			throws RemoteException {
		listener.onResult(TETHER_ERROR_UNSUPPORTED);
	}

	@Override
	public void untether(String iface, String callerPkg, String callingAttributionTag, IIntResultListener listener)
			throws RemoteException {
		listener.onResult(TETHER_ERROR_UNSUPPORTED);
	}

	@Override
	public void setUsbTethering(boolean enable, String callerPkg, String callingAttributionTag,
			IIntResultListener listener) throws RemoteException {
		setTethering(ConnectivityManager.TETHERING_USB, enable, listener);
	}

	@Override
	public void requestLatestTetheringEntitlementResult(int type, ResultReceiver receiver, boolean showEntitlementUi,
			String callerPkg, String callingAttributionTag) {
		// This always grants the entitlement, where the real service may check provisioning or
		// show UI as showEntitlementUi asks.
		receiver.send(TETHER_ERROR_NO_ERROR, null);
	}

	@Override
	public void isTetheringSupported(String callerPkg, String callingAttributionTag, IIntResultListener listener)
			throws RemoteException {
		listener.onResult(TETHER_ERROR_NO_ERROR);
	}

	@Override
	public void setPreferTestNetworks(boolean prefer, IIntResultListener listener) throws RemoteException {
		listener.onResult(TETHER_ERROR_NO_ERROR);
	}
}
