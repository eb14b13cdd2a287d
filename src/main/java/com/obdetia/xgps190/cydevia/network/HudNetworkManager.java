/*
 * Runs the phone's side of the HUD link over BLE GATT. connectGatt opens the link. The GATT
 * callbacks, posted to the main handler, then move it from connected to service discovery, to
 * enabling TX notifications, and to onUartReady, which stores the RX characteristic and tells the
 * listeners. sendPacket queues a frame's chunks and writeNext sends them one at a time, with each
 * completed write starting the next. mGatt and mConnectionState change under this object's lock;
 * the write queue, mWriting, mUartReady and mRxCharacteristic change under mWriteQueue's lock.
 */
package com.obdetia.xgps190.cydevia.network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.cydevia.network.packet.HudNetwork;
import com.cydevia.network.packet.HudPacket;
import com.obdetia.xgps190.utils.DLog;

import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The HUD link over BLE GATT: a UART service whose RX characteristic takes the phone's frames in
 * chunks of {@link #CHUNK_SIZE} bytes, one write at a time, and whose TX characteristic notifies
 * the HUD's frames, which {@link HudNetwork} reassembles. The link counts as connected once the
 * UART service is found and its notifications are on. Listener callbacks run on the main thread.
 */
public class HudNetworkManager extends HudNetwork {
    /**
     * onConnectionStateChange reports connected true only once the UART link is ready, not when
     * GATT first connects.
     */
    public interface OnGattStateChangeListener {
        void onConnectionStateChange(boolean connected, int status);

        void onGattUnsupportUART();

        void onActionStateChange(boolean enabled);
    }

    public static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UART_RX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UART_TX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it turns on TX notifications from the HUD.
     */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * A 20-byte chunk fits one write at the default ATT MTU of 23, which leaves 23 minus 3 header
     * bytes for data.
     */
    public static final int CHUNK_SIZE = 20;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * While a disconnect is pending, connectGatt closes the old link and opens a new one instead
     * of reporting ALREADY_CONNECTED.
     */
    private static final int STATE_DISCONNECTING = 3;

    private final Context mContext;
    private final CopyOnWriteArrayList<OnGattStateChangeListener> mGattStateListeners = new CopyOnWriteArrayList<OnGattStateChangeListener>();

    private BluetoothGatt mGatt = null;
    private BluetoothGattCharacteristic mRxCharacteristic = null;
    private int mConnectionState = STATE_DISCONNECTED;
    private boolean mUartReady = false;

    private final LinkedList<byte[]> mWriteQueue = new LinkedList<byte[]>();
    /**
     * True while a chunk write is in flight or a retry is pending; sendPacket starts writing only
     * when it is false, so only one chain of writes runs.
     */
    private boolean mWriting = false;

    public HudNetworkManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public void registerGattStateChangeListener(OnGattStateChangeListener listener) {
        mGattStateListeners.addIfAbsent(listener);
    }

    public void unregisterGattStateChangeListener(OnGattStateChangeListener listener) {
        mGattStateListeners.remove(listener);
    }

    /**
     * The checks run in this order: no adapter, adapter off, bad address, then an existing link. A
     * link that is connecting or connected is left alone, while a disconnected or disconnecting
     * one is closed first. SUCCESS only means the attempt has started; the outcome arrives through
     * the listeners.
     */
    public synchronized HudError connectGatt(String address, boolean autoConnect) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return HudError.BLUETOOTH_NOT_SUPPORTED;
        }
        if (!adapter.isEnabled()) {
            return HudError.BLUETOOTH_DISABLED;
        }
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return HudError.INVALID_ADDRESS;
        }
        if (mGatt != null) {
            if (mConnectionState == STATE_CONNECTING || mConnectionState == STATE_CONNECTED) {
                return HudError.ALREADY_CONNECTED;
            }
            closeGatt();
        }

        BluetoothDevice device = adapter.getRemoteDevice(address);
        BluetoothGatt gatt;
        // From Android 6.0 the LE transport is requested explicitly, so a dual-mode device is
        // reached over BLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(mContext, autoConnect, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(mContext, autoConnect, mGattCallback);
        }
        if (gatt == null) {
            return HudError.GATT_CONNECT_FAILED;
        }
        mGatt = gatt;
        mConnectionState = STATE_CONNECTING;
        DLog.i("HudNetworkManager connectGatt " + address + ", autoConnect : " + autoConnect);
        return HudError.SUCCESS;
    }

    public synchronized boolean disconnectGatt() {
        if (mGatt == null) {
            return false;
        }
        // mGatt is kept, so the coming disconnect callback still matches it and listeners hear
        // connected false; queued chunks are dropped at once.
        mConnectionState = STATE_DISCONNECTING;
        setUartReady(null);
        mGatt.disconnect();
        return true;
    }

    public synchronized boolean closeGatt() {
        if (mGatt == null) {
            return false;
        }
        setUartReady(null);
        // Once mGatt is cleared, callbacks compared against it ignore the closed object.
        mGatt.close();
        mGatt = null;
        mConnectionState = STATE_DISCONNECTED;
        return true;
    }

    public synchronized boolean isGattDisconnectedOrDisconnecting() {
        return mGatt == null || mConnectionState == STATE_DISCONNECTED || mConnectionState == STATE_DISCONNECTING;
    }

    /**
     * Queue the packet's frame for the HUD.
     *
     * @return false when the UART link is not up or the packet cannot be serialized
     */
    public boolean sendPacket(HudPacket packet) {
        byte[] frame = packet.toBytes();
        if (frame == null) {
            DLog.w("HudNetworkManager can't serialize " + packet);
            return false;
        }
        synchronized (mWriteQueue) {
            if (!mUartReady) {
                return false;
            }
            // All of the frame's chunks are queued under one lock, so frames sent from different
            // threads do not interleave.
            mWriteQueue.addAll(split(frame, CHUNK_SIZE));
            if (!mWriting) {
                writeNext();
            }
        }
        return true;
    }

    @Override
    public void resetPacket() {
        // Besides HudNetwork's own reset, pending chunks are dropped, so a new connection starts
        // with an empty write queue.
        super.resetPacket();
        synchronized (mWriteQueue) {
            mWriteQueue.clear();
            mWriting = false;
        }
    }

    private void writeNext() {
        synchronized (mWriteQueue) {
            // peek leaves the chunk at the head until the stack accepts it, so a retry sends the
            // same bytes again.
            byte[] chunk = mWriteQueue.peek();
            BluetoothGatt gatt = mGatt;
            // An empty queue, a link that is not ready or a missing GATT object ends the chain
            // with mWriting false, so the next sendPacket starts a new one.
            if (chunk == null || !mUartReady || gatt == null) {
                mWriting = false;
                return;
            }
            mRxCharacteristic.setValue(chunk);
            mRxCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            mWriting = true;
            // An accepted chunk is removed, and onCharacteristicWrite continues the chain once the
            // write completes.
            if (gatt.writeCharacteristic(mRxCharacteristic)) {
                mWriteQueue.poll();
            } else {
                // the stack is busy: try the same chunk again shortly
                mMainHandler.postDelayed(mWriteNextTask, 50);
            }
        }
    }

    private final Runnable mWriteNextTask = new Runnable() {
        @Override
        public void run() {
            synchronized (mWriteQueue) {
                // This is cleared first so that writeNext can run; writeNext sets it again if it
                // sends another chunk.
                mWriting = false;
                writeNext();
            }
        }
    };

    private void setUartReady(BluetoothGattCharacteristic rxCharacteristic) {
        synchronized (mWriteQueue) {
            mRxCharacteristic = rxCharacteristic;
            mUartReady = rxCharacteristic != null;
            // Whether the link comes up or goes down, queued chunks and the in-flight flag are
            // reset, so bytes meant for an earlier link are not sent on a new one.
            mWriteQueue.clear();
            mWriting = false;
        }
    }

    /**
     * Tell the listeners that the Bluetooth adapter was turned on or off.
     */
    void notifyActionStateChange(boolean enabled) {
        for (OnGattStateChangeListener listener : mGattStateListeners) {
            listener.onActionStateChange(enabled);
        }
    }

    private void notifyConnectionStateChange(boolean connected, int status) {
        for (OnGattStateChangeListener listener : mGattStateListeners) {
            listener.onConnectionStateChange(connected, status);
        }
    }

    private void notifyUnsupportUART() {
        for (OnGattStateChangeListener listener : mGattStateListeners) {
            listener.onGattUnsupportUART();
        }
    }

    private void onUartReady(BluetoothGatt gatt, int status) {
        synchronized (this) {
            // A late callback for a closed or replaced link, or one that arrives after a
            // disconnect, is dropped.
            if (gatt != mGatt || mConnectionState != STATE_CONNECTED) {
                return;
            }
            // onServicesDiscovered already checked the service and its RX characteristic, so both
            // are present here.
            setUartReady(gatt.getService(UART_SERVICE_UUID).getCharacteristic(UART_RX_UUID));
        }
        DLog.i("HudNetworkManager UART ready");
        notifyConnectionStateChange(true, status);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // Each connection change is moved to the main handler, so state changes and listener
            // calls run there in arrival order.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    DLog.v("HudNetworkManager onConnectionStateChange status : " + status + ", newState : " + newState);
                    synchronized (HudNetworkManager.this) {
                        if (gatt != mGatt) {
                            return;
                        }
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            mConnectionState = STATE_CONNECTED;
                            // A new connection drops any half-received frame and leftover chunks
                            // before discovery; listeners hear connected true only later, from
                            // onUartReady.
                            resetPacket();
                            if (!gatt.discoverServices()) {
                                notifyUnsupportUART();
                            }
                            return;
                        }
                        if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                            return;
                        }
                        // mGatt stays set after a disconnect, so the next connectGatt closes it
                        // before opening a new link.
                        mConnectionState = STATE_DISCONNECTED;
                        setUartReady(null);
                    }
                    notifyConnectionStateChange(false, status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mGatt) {
                        return;
                    }
                    BluetoothGattService service = gatt.getService(UART_SERVICE_UUID);
                    BluetoothGattCharacteristic tx = service == null ? null : service.getCharacteristic(UART_TX_UUID);
                    // Both TX and RX must exist and local notification on TX must be enabled;
                    // otherwise listeners are told the HUD has no UART.
                    if (tx == null || service.getCharacteristic(UART_RX_UUID) == null
                            || !gatt.setCharacteristicNotification(tx, true)) {
                        DLog.w("HudNetworkManager no UART service");
                        notifyUnsupportUART();
                        return;
                    }
                    BluetoothGattDescriptor cccd = tx.getDescriptor(CCCD_UUID);
                    // Without a configuration descriptor there is nothing to write, so the link
                    // counts as ready at once.
                    if (cccd == null) {
                        onUartReady(gatt, BluetoothGatt.GATT_SUCCESS);
                        return;
                    }
                    // The link becomes ready only when onDescriptorWrite reports that this write
                    // succeeded.
                    cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!gatt.writeDescriptor(cccd)) {
                        notifyUnsupportUART();
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            if (!CCCD_UUID.equals(descriptor.getUuid())) {
                return;
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        onUartReady(gatt, status);
                    } else if (gatt == mGatt) {
                        notifyUnsupportUART();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Whatever the status, each completed write clears mWriting and sends the next chunk
            // on the main thread.
            mMainHandler.post(mWriteNextTask);
        }

        // Android 13 added this form, which hands over the value directly; older releases call the
        // two-argument form below.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (gatt == mGatt && UART_TX_UUID.equals(characteristic.getUuid())) {
                // The bytes are copied before HudNetwork reassembles them, so the reassembly works
                // on its own array.
                onDataReceived(value.clone());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value lives in the characteristic, which the next notification overwrites, so it
            // is copied at once.
            byte[] value = characteristic.getValue();
            if (gatt == mGatt && UART_TX_UUID.equals(characteristic.getUuid()) && value != null) {
                onDataReceived(value.clone());
            }
        }
    };
}
