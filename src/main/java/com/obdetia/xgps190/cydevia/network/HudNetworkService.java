/*
 * Keeps one HudNetworkManager alive for as long as any screen is bound, so every screen shares the
 * same link and its listeners. Clients bind, call getService on the returned binder, and then call
 * the methods here, each of which passes straight through to the manager. The manager is built in
 * onCreate and closed in onDestroy. Bluetooth adapter on/off events reach the manager only after
 * registerActionStateChange has been called once.
 */
package com.obdetia.xgps190.cydevia.network;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.cydevia.network.packet.HudNetwork;
import com.cydevia.network.packet.HudPacket;
import com.cydevia.network.packet.HudPacketFilter;
import com.obdetia.xgps190.utils.DLog;

/**
 * Bound service that owns the HUD link ({@link HudNetworkManager}) for every screen of the app.
 */
public class HudNetworkService extends Service {
    /**
     * Set in onCreate, so it is null until the service is created; every method below relies on
     * that having happened.
     */
    public HudNetworkManager hudNetworkManager = null;

    /**
     * Hands back this service object itself, so bound clients call its methods directly rather
     * than through IPC.
     */
    private final IBinder mBinder = new hudNetworkBinder();
    /**
     * Keeps the receiver registered at most once, and lets onDestroy unregister it only when it
     * really was registered, since unregistering an unknown receiver throws.
     */
    private boolean mActionStateRegistered = false;

    public class hudNetworkBinder extends Binder {
        public HudNetworkService getService() {
            return HudNetworkService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        hudNetworkManager = new HudNetworkManager(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        if (mActionStateRegistered) {
            unregisterReceiver(mActionStateReceiver);
            mActionStateRegistered = false;
        }
        // Releases the GATT link when the last client is gone, so the link does not outlive the
        // service.
        hudNetworkManager.closeGatt();
        super.onDestroy();
    }

    public boolean sendPacket(HudPacket packet) {
        boolean result = hudNetworkManager.sendPacket(packet);
        // The packet and whether the manager accepted it are logged at verbose level.
        DLog.v("sendPacket " + packet + " : " + result);
        return result;
    }

    public HudError connectGatt(String address, boolean autoConnect) {
        return hudNetworkManager.connectGatt(address, autoConnect);
    }

    public boolean disconnectGatt() {
        return hudNetworkManager.disconnectGatt();
    }

    public boolean closeGatt() {
        return hudNetworkManager.closeGatt();
    }

    public boolean isGattDisconnectedOrDisconnecting() {
        return hudNetworkManager.isGattDisconnectedOrDisconnecting();
    }

    public void resetPacket() {
        hudNetworkManager.resetPacket();
    }

    public void registerGattStateChangeListener(HudNetworkManager.OnGattStateChangeListener listener) {
        hudNetworkManager.registerGattStateChangeListener(listener);
    }

    public void registerOnPacketReceiveListener(HudNetwork.OnPacketReceiveListener listener, HudPacketFilter filter) {
        hudNetworkManager.registerOnPacketReceiveListener(listener, filter);
    }

    public void unregisterOnPacketReceiveListener(HudNetwork.OnPacketReceiveListener listener) {
        hudNetworkManager.unregisterOnPacketReceiveListener(listener);
    }

    /**
     * Report Bluetooth adapter on/off to the gatt state listeners (onActionStateChange).
     */
    public void registerActionStateChange() {
        if (!mActionStateRegistered) {
            // The registration stays in place until onDestroy, whatever screen asked for it.
            registerReceiver(mActionStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            mActionStateRegistered = true;
        }
    }

    /**
     * Built at construction, before onCreate, but it only uses hudNetworkManager when a broadcast
     * arrives, and by then the manager exists.
     */
    private final BroadcastReceiver mActionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra falls back to ERROR, which matches neither branch. The in-between
            // TURNING_ON and TURNING_OFF states are ignored as well, so listeners only hear about
            // finished transitions.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                hudNetworkManager.notifyActionStateChange(true);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                hudNetworkManager.notifyActionStateChange(false);
            }
        }
    };
}
