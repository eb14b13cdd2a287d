/*
 * Works as a chain of asynchronous steps on the main looper. Start asks for the connection info;
 * with no group yet it discovers peers; each peers-changed broadcast lists the peers and connects
 * the one with the matching name; the connection-changed broadcast then asks for the connection
 * info again, which marks the link connected. The flags mDiscovering, mConnecting and mConnected
 * are shared by these callbacks, so one step never starts twice. initialize must come first,
 * because it provides the channel and registers the broadcast receiver.
 */
package com.obdetia.xgps190.cydevia.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.obdetia.xgps190.utils.DLog;

/**
 * Joins the HUD by Wi-Fi Direct for the software update: finds the peer named like the HUD,
 * connects with the HUD as group owner and reports the state (0 connected, 1 retry,
 * 2 disconnected). getWiFiDirectIP gives the group owner's address; the system property or
 * default-preference "hud.p2p.address", when set, replaces it (to point the upload elsewhere).
 */
public class WiFiDirectManager {
    /**
     * The same key is read first as a system property and then as a preference, so the property
     * wins.
     */
    public static final String KEY_P2P_ADDRESS = "hud.p2p.address";

    public static final int STATE_CONNECTED = 0;
    public static final int STATE_RETRY = 1;
    public static final int STATE_DISCONNECTED = 2;

    public interface OnWifiDirectStateChangeListener {
        void onWifiDirectStateChanged(int state);
    }

    /**
     * The application context is stored, so an activity passed in is not retained.
     */
    private Context mContext = null;
    private WifiP2pManager mManager = null;
    private WifiP2pManager.Channel mChannel = null;
    private boolean mReceiverRegistered = false;
    private OnWifiDirectStateChangeListener mListener = null;

    /**
     * Null means idle. Every callback checks it, so events that arrive after stopWifiDirectManager
     * change nothing.
     */
    private String mPeerName = null;
    private boolean mDiscovering = false;
    private boolean mConnecting = false;
    private boolean mConnected = false;
    private String mGroupOwnerAddress = null;

    /**
     * Safe to call repeatedly. If the device has no Wi-Fi Direct service it returns before
     * registering the receiver, leaving mManager null, so startWifiDirectManager then does nothing
     * and a later call tries again.
     */
    public void initialize(Context context) {
        if (mContext == null) {
            mContext = context.getApplicationContext();
        }
        if (mManager == null) {
            mManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
            if (mManager == null) {
                DLog.w("WiFiDirectManager: no Wi-Fi Direct");
                return;
            }
            // Passing the main looper makes the channel's listener callbacks run on the main
            // thread, the same thread as the broadcast receiver, so the flags are only touched
            // there.
            mChannel = mManager.initialize(mContext, mContext.getMainLooper(), null);
        }
        if (!mReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            mContext.registerReceiver(mReceiver, filter);
            mReceiverRegistered = true;
        }
    }

    public void ensureWifiEnable() {
        // Needs initialize to have set mContext first.
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && !wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    public void setOverlayOnWifiDirectStateChangeListener(OnWifiDirectStateChangeListener listener) {
        mListener = listener;
    }

    public boolean getWiFiDirectConnect() {
        return mConnected;
    }

    /**
     * @return the HUD's address on the Wi-Fi Direct group, null while not connected
     */
    public String getWiFiDirectIP() {
        // Returns null while the link is down, even if an override address is configured.
        if (!mConnected) {
            return null;
        }
        String address = System.getProperty(KEY_P2P_ADDRESS);
        if (TextUtils.isEmpty(address) && mContext != null) {
            address = PreferenceManager.getDefaultSharedPreferences(mContext).getString(KEY_P2P_ADDRESS, null);
        }
        // An empty property or preference counts as unset. The property beats the preference, and
        // either one beats the group owner address.
        return TextUtils.isEmpty(address) ? mGroupOwnerAddress : address;
    }

    /**
     * Connect to the peer named peerName: a group already formed counts at once, otherwise the
     * peers are discovered and the one with that name is connected.
     */
    public void startWifiDirectManager(String peerName) {
        if (mManager == null || mChannel == null) {
            return;
        }
        DLog.i("WiFiDirectManager start " + peerName);
        mPeerName = peerName;
        // Cleared so that a connect left over from an earlier attempt does not block the peer list
        // from connecting again.
        mConnecting = false;
        // Asking for the connection info first means a group that already exists is used without
        // running any discovery.
        mManager.requestConnectionInfo(mChannel, mConnectionInfoListener);
    }

    public void stopWifiDirectManager() {
        // The flags are read before they are cleared, so only the operations actually in progress
        // get cancelled below.
        boolean discovering = mDiscovering;
        boolean linked = mConnecting || mConnected;
        mPeerName = null;
        mDiscovering = false;
        mConnecting = false;
        mConnected = false;
        mGroupOwnerAddress = null;
        // The state is reset even when there is no manager, so getters report disconnected.
        if (mManager == null || mChannel == null) {
            return;
        }
        if (discovering) {
            mManager.stopPeerDiscovery(mChannel, null);
        }
        if (linked) {
            mManager.cancelConnect(mChannel, null);
            mManager.removeGroup(mChannel, null);
        }
    }

    private void discoverPeers() {
        // Set before the request, so a connection-info callback arriving meanwhile does not start
        // a second discovery.
        mDiscovering = true;
        mManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {
            // Success only means the request was accepted; the peers themselves arrive through the
            // PEERS_CHANGED broadcast.
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
                DLog.w("WiFiDirectManager discoverPeers failed : " + reason);
                mDiscovering = false;
                // The listener decides whether to call start again after a failure.
                notifyState(STATE_RETRY);
            }
        });
    }

    private void notifyState(int state) {
        DLog.i("WiFiDirectManager state " + state);
        if (mListener != null) {
            mListener.onWifiDirectStateChanged(state);
        }
    }

    private void connectPeer(WifiP2pDevice device) {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        // Push-button WPS, so no PIN is exchanged.
        config.wps.setup = WpsInfo.PBC;
        // the HUD serves the upload, so it owns the group
        config.groupOwnerIntent = 0;
        // Set before the request, so peer-list updates arriving meanwhile do not issue a second
        // connect.
        mConnecting = true;
        mManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
                DLog.w("WiFiDirectManager connect failed : " + reason);
                mConnecting = false;
                notifyState(STATE_RETRY);
            }
        });
    }

    private final WifiP2pManager.PeerListListener mPeerListListener = new WifiP2pManager.PeerListListener() {
        @Override
        public void onPeersAvailable(WifiP2pDeviceList peers) {
            if (mPeerName == null || mConnecting || mConnected) {
                return;
            }
            // Only the first device whose name equals mPeerName exactly (case-sensitive) is
            // connected; a list without that name waits for the next broadcast.
            for (WifiP2pDevice device : peers.getDeviceList()) {
                if (mPeerName.equals(device.deviceName)) {
                    connectPeer(device);
                    return;
                }
            }
        }
    };

    private final WifiP2pManager.ConnectionInfoListener mConnectionInfoListener = new WifiP2pManager.ConnectionInfoListener() {
        @Override
        public void onConnectionInfoAvailable(WifiP2pInfo info) {
            if (mPeerName == null || mConnected) {
                return;
            }
            // No group yet, so discovery starts unless discovery or a connect is already under
            // way.
            if (info == null || !info.groupFormed || info.groupOwnerAddress == null) {
                if (!mDiscovering && !mConnecting) {
                    discoverPeers();
                }
                return;
            }
            // Kept as dotted text, which is what getWiFiDirectIP returns.
            mGroupOwnerAddress = info.groupOwnerAddress.getHostAddress();
            mConnected = true;
            mConnecting = false;
            notifyState(STATE_CONNECTED);
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                if (mPeerName != null) {
                    // The peer list is only requested while a target name is set.
                    mManager.requestPeers(mChannel, mPeerListListener);
                }
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                // Any connected broadcast re-checks the info; mConnectionInfoListener ignores it
                // if the link is already marked connected.
                if (networkInfo != null && networkInfo.isConnected()) {
                    mManager.requestConnectionInfo(mChannel, mConnectionInfoListener);
                } else if (mConnected) {
                    mConnected = false;
                    mGroupOwnerAddress = null;
                    notifyState(STATE_DISCONNECTED);
                }
            }
        }
    };
}
