// Wi-Fi Direct side of the HUD stand-in (tests and launcher only): discovery finds the HUD while it waits for an update image, connect forms a group with the HUD as owner.
package com.obdetia.xgps190.standin;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Robolectric's WifiP2pManager shadow leaves discovery, peers and cancel unimplemented; this one
 * adds them with the HUD ({@link HudStandIn#NAME}) as the only peer, visible while the HUD
 * listens for an update. Its group owner address is the system property "hud.p2p.address"
 * (default loopback), so the upload reaches this machine. Enabled by the "shadows" line of
 * robolectric.properties.
 */
@Implements(WifiP2pManager.class)
public class ShadowHudWifiP2pManager extends ShadowWifiP2pManager {
    public static final String HUD_P2P_ADDRESS = "c6:7f:51:00:5a:1c";

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private static boolean hudListening() {
        HudStandIn hud = HudStandIn.get();
        return hud != null && hud.p2pListening;
    }

    private void succeed(final WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            });
        }
    }

    /**
     * Broadcasts carry at most EXTRA_NETWORK_INFO: the system's peers-changed broadcast also holds
     * EXTRA_P2P_DEVICE_LIST and its connection-changed one EXTRA_WIFI_P2P_INFO, so receivers here
     * learn peers and group only through requestPeers and requestConnectionInfo.
     */
    private static void broadcast(String action, boolean connected) {
        Intent intent = new Intent(action);
        if (connected || WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            intent.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                    connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI_P2P, 0, connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
        if (hudListening()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    broadcast(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION, false);
                }
            }, 500);
        }
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    /**
     * This only reports success, so a group formation already posted by connect still completes
     * afterwards.
     */
    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, final WifiP2pManager.PeerListListener listener) {
        final ArrayList<WifiP2pDevice> devices = new ArrayList<WifiP2pDevice>();
        if (hudListening()) {
            WifiP2pDevice hud = new WifiP2pDevice();
            hud.deviceName = HudStandIn.NAME;
            hud.deviceAddress = HUD_P2P_ADDRESS;
            hud.status = WifiP2pDevice.AVAILABLE;
            devices.add(hud);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPeersAvailable(new WifiP2pDeviceList(devices));
            }
        });
    }

    @Implementation
    @Override
    protected void connect(final WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        if (!hudListening() || !HUD_P2P_ADDRESS.equals(config.deviceAddress)) {
            setNextActionFailure(WifiP2pManager.ERROR);
            super.connect(channel, config, listener);
            return;
        }
        super.connect(channel, config, listener);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WifiP2pInfo info = new WifiP2pInfo();
                info.groupFormed = true;
                info.isGroupOwner = false;
                try {
                    info.groupOwnerAddress = InetAddress.getByName(System.getProperty("hud.p2p.address", "127.0.0.1"));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                setConnectionInfo(channel, info);
                broadcast(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION, true);
            }
        }, 1000);
    }

    @Implementation
    @Override
    protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        // Only the stored connection info is reset, and no connection-changed broadcast follows as
        // it does when the system removes a group.
        super.removeGroup(channel, listener);
        setConnectionInfo(channel, new WifiP2pInfo());
    }
}
