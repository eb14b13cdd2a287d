// HUD stand-in (tests and launcher only): a BLE peripheral with a UART GATT service that decodes the app's HudPackets and answers as a HUD.
package com.obdetia.xgps190.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.cydevia.network.packet.HudNetwork;
import com.cydevia.network.packet.HudPacket;
import com.cydevia.network.packet.command.BluetoothDisableCommandPacket;
import com.cydevia.network.packet.command.BluetoothEnableCommandPacket;
import com.cydevia.network.packet.command.BluetoothPairingCommandPacket;
import com.cydevia.network.packet.command.BluetoothScanCommandPacket;
import com.cydevia.network.packet.command.BluetoothUnPairingCommandPacket;
import com.cydevia.network.packet.command.CustomCommandPacket;
import com.cydevia.network.packet.command.CydeviaModeCommandPacket;
import com.cydevia.network.packet.command.DisplayBrightnessCommandPacket;
import com.cydevia.network.packet.command.DisplayTimeCommandPacket;
import com.cydevia.network.packet.command.FullScreenCommandPacket;
import com.cydevia.network.packet.command.HudDisconnectCommandPacket;
import com.cydevia.network.packet.command.HudHotspotBasebandCommandPacket;
import com.cydevia.network.packet.command.KeepAliveCommandPacket;
import com.cydevia.network.packet.command.KeyStoneCommandPacket;
import com.cydevia.network.packet.command.SoftwareUpdateCancelCommandPacket;
import com.cydevia.network.packet.command.SoftwareUpdateCommandPacket;
import com.cydevia.network.packet.command.SystemTimeCommandPacket;
import com.cydevia.network.packet.command.UartConnectionCheckCommandPacket;
import com.cydevia.network.packet.command.WifiSTAModeCommandPacket;
import com.cydevia.network.packet.event.BluetoothConnectionEventPacket;
import com.cydevia.network.packet.event.BluetoothDeviceFoundEventPacket;
import com.cydevia.network.packet.event.BluetoothDeviceListEventPacket;
import com.cydevia.network.packet.event.BluetoothPairingEventPacket;
import com.cydevia.network.packet.event.BluetoothSoundDevice;
import com.cydevia.network.packet.event.BluetoothStatusEventPacket;
import com.cydevia.network.packet.event.CustomEventPacket;
import com.cydevia.network.packet.event.HudVersionEventPacket;
import com.cydevia.network.packet.event.SoftwareUpdateEventPacket;
import com.cydevia.network.packet.event.UartConnectionEventPacket;
import com.cydevia.network.packet.event.WifiSTAStatusEventPacket;
import com.obdetia.xgps190.common.XHUD;
import com.obdetia.xgps190.cydevia.network.HudNetworkManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The HUD as the app sees it: advertised to BLE scans under {@link #NAME}, it accepts GATT
 * connections, offers the UART service, decodes each written frame with the app's packet classes
 * and answers from its own simulated state (display settings, Bluetooth audio devices, Wi-Fi
 * networks around it, update announcement). Replies and timers run on the main looper.
 * <p>
 * Use: {@code HudStandIn.install(application)} once Robolectric's application exists, with the
 * app's HudNetworkService hosted ({@code ServiceHost.host(HudNetworkService.class, new
 * Intent(app, HudNetworkService.class))}); then
 * {@link #get()} for the state, {@link #getReceived()} for the decoded commands,
 * {@link #setPoweredOn(boolean)} to drop or bring back the HUD.
 */
public class HudStandIn {
    public static final String NAME = "XHUD-5A1C";
    public static final String ADDRESS = "C4:7F:51:00:5A:1C";
    public static final String PRODUCT = "XHUD";
    public static final String SYSTEM_VERSION = "1.2.0";
    public static final String BLE_VERSION = "1.0.3";
    public static final String APP_VERSION = "2.1.0(21)";

    /** The HUD sends a connection event this often while the link is up. */
    public static final long HEARTBEAT_PERIOD = 5000;
    /** Without a keep-alive for this long the HUD drops the link. */
    public static final long KEEP_ALIVE_TIMEOUT = 15000;
    public static final long WIFI_SCAN_PERIOD = 5000;
    private static final int[] ZOOM_RANGES = {2, 5, 10, 20, 40};

    private static HudStandIn sInstance;

    /** A Bluetooth device around the HUD. */
    public static class AudioDevice {
        public final String name;
        public final String address;
        public boolean paired;
        public boolean connected;

        AudioDevice(String name, String address, boolean paired) {
            this.name = name;
            this.address = address;
            this.paired = paired;
            this.connected = paired;
        }

        BluetoothSoundDevice toSoundDevice() {
            return new BluetoothSoundDevice(name, address, connected, paired);
        }
    }

    /** A Wi-Fi network around the HUD. */
    public static class AccessPoint {
        public final String ssid;
        public final int level;
        public final String security;
        public final String password;

        AccessPoint(String ssid, int level, String security, String password) {
            this.ssid = ssid;
            this.level = level;
            this.security = security;
            this.password = password;
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice mDevice;
    private final List<HudPacket> mReceived = new ArrayList<HudPacket>();
    private final HudReceiver mReceiver = new HudReceiver();

    private boolean mPoweredOn = true;
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;
    private BluetoothGattCharacteristic mTx;
    private boolean mNotifyEnabled;
    private boolean mLinkChecked;
    private long mLastKeepAlive;

    // display
    public String graphicsMode = XHUD.CMD_AHRS;
    public String ahrsColour = XHUD.CMD_AHRS_GREEN;
    public boolean zeroAdjustment;
    public int zoomIndex = 2;
    public boolean reverse;
    public boolean backlight = true;
    public float keyStone;
    public boolean fullScreen;
    public boolean displayTime;
    public long clockOffset;
    public String timeZoneId = TimeZone.getDefault().getID();
    public int mode = CydeviaModeCommandPacket.ANDROID_HUD_MODE;
    /** The HUD's cast receiver while a cast mode (2 or 4) is on. */
    public volatile CastReceiverStandIn cast;
    public boolean phoneConnected;

    // Bluetooth
    public boolean bluetoothEnabled = true;
    /** A stuck radio: discovery fails until Bluetooth is turned off and on. */
    public boolean discoveryBroken;
    private boolean mDiscovering;
    private final Object mDiscoveryToken = new Object();
    public final List<AudioDevice> audioDevices = new ArrayList<AudioDevice>();
    private AudioDevice mLastConnected;

    // Wi-Fi
    public final List<AccessPoint> accessPoints = new ArrayList<AccessPoint>();
    public String connectedWifi;
    private boolean mWifiScanning;
    public boolean hotspotEnabled;
    public boolean hotspot5G;
    public String staSsid;

    // software update
    public long announcedUpdateSize = -1;
    public int updateType;
    /** Wi-Fi Direct on, waiting for the phone to send the announced image. */
    public boolean p2pListening;

    private HudStandIn(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);
        mDevice = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(mDevice);
        shadowDevice.setName(NAME);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                attach(gatt);
            }
        });
        ShadowBluetoothLeScanner shadowScanner = Shadow.extract(adapter.getBluetoothLeScanner());
        shadowScanner.addScanResult(new ScanResult(mDevice, ScanRecord.parseFromBytes(advertisement()), -58, SystemClock.elapsedRealtimeNanos()));

        audioDevices.add(new AudioDevice("XGPS190-3F2A1C", "00:1B:DC:3F:2A:1C", true));
        audioDevices.add(new AudioDevice("Headset H1", "5C:F3:70:11:22:33", false));
        audioDevices.add(new AudioDevice("Speaker S2", "5C:F3:70:44:55:66", false));
        mLastConnected = audioDevices.get(0);
        accessPoints.add(new AccessPoint("Hangar-WiFi", 78, "WPA2", "hangar2024"));
        accessPoints.add(new AccessPoint("FBO Guest", 55, null, null));
        accessPoints.add(new AccessPoint("Tower-Ops", 31, "WPA2", "ops-secret"));
    }

    /**
     * Put the HUD in range of the app: advertised, connectable. Replaces a previous install.
     */
    public static HudStandIn install(Context context) {
        sInstance = new HudStandIn(context);
        return sInstance;
    }

    public static HudStandIn get() {
        return sInstance;
    }

    /** Commands decoded so far, oldest first. */
    public static List<HudPacket> getReceived() {
        synchronized (sInstance.mReceived) {
            return new ArrayList<HudPacket>(sInstance.mReceived);
        }
    }

    /** The last decoded command of the given class, or null. */
    public static <T extends HudPacket> T lastReceived(Class<T> packetClass) {
        List<HudPacket> received = getReceived();
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getClass() == packetClass) {
                return packetClass.cast(received.get(i));
            }
        }
        return null;
    }

    /** Whether the app has checked the link and is being answered. */
    public boolean isLinkUp() {
        return mGatt != null && mLinkChecked;
    }

    /**
     * Turn the HUD off (it drops the link) or on (it accepts a pending connection).
     */
    public void setPoweredOn(boolean on) {
        mPoweredOn = on;
        if (mGatt == null) {
            return;
        }
        ShadowBluetoothGatt shadowGatt = Shadow.extract(mGatt);
        if (!on && shadowGatt.isConnected()) {
            dropLink();
        } else if (on && !shadowGatt.isConnected() && !shadowGatt.isClosed()) {
            shadowGatt.notifyConnection(ADDRESS);
        }
    }

    // ------------------------------------------------------------------ GATT

    private static byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] name = NAME.getBytes();
        out.write(name.length + 1);
        out.write(ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE);
        out.write(name, 0, name.length);
        // complete list of 128-bit service UUIDs, little endian
        out.write(17);
        out.write(ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE);
        java.nio.ByteBuffer uuid = java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(HudNetworkManager.UART_SERVICE_UUID.getLeastSignificantBits());
        uuid.putLong(HudNetworkManager.UART_SERVICE_UUID.getMostSignificantBits());
        out.write(uuid.array(), 0, 16);
        return out.toByteArray();
    }

    private void attach(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(HudNetworkManager.UART_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(HudNetworkManager.UART_RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(HudNetworkManager.UART_TX_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(HudNetworkManager.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(tx);

        mGatt = gatt;
        mTx = tx;
        mAppCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new LinkCallback(gatt, mAppCallback));
        resetLink();
        if (mPoweredOn) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPoweredOn && !shadowGatt.isClosed() && !shadowGatt.isConnected()) {
                        shadowGatt.notifyConnection(ADDRESS);
                    }
                }
            }, 200);
        }
    }

    private void resetLink() {
        mNotifyEnabled = false;
        mLinkChecked = false;
        mWifiScanning = false;
        mDiscovering = false;
        phoneConnected = false;
        mReceiver.resetPacket();
        mHandler.removeCallbacksAndMessages(null);
    }

    private void dropLink() {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(mGatt);
        resetLink();
        shadowGatt.notifyDisconnection(ADDRESS);
    }

    /** Forwards the stack's callbacks to the app and hands the app's writes to the HUD. */
    private class LinkCallback extends BluetoothGattCallback {
        private final BluetoothGatt mOwnGatt;
        private final BluetoothGattCallback mApp;

        LinkCallback(BluetoothGatt gatt, BluetoothGattCallback app) {
            mOwnGatt = gatt;
            mApp = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && mOwnGatt == mGatt) {
                resetLink();
            }
            mApp.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mApp.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (mOwnGatt == mGatt && HudNetworkManager.CCCD_UUID.equals(descriptor.getUuid())) {
                mNotifyEnabled = java.util.Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            mApp.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (mOwnGatt == mGatt && HudNetworkManager.UART_RX_UUID.equals(characteristic.getUuid())) {
                mReceiver.feed(characteristic.getValue().clone());
            }
            mApp.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    /** The HUD's end of the UART: frames written by the app are commands. */
    private class HudReceiver extends HudNetwork {
        void feed(byte[] chunk) {
            onDataReceived(chunk);
        }

        @Override
        protected HudPacket parseFrame(byte[] frame) {
            return HudPacket.parseCommand(frame);
        }

        @Override
        protected void deliverPacket(HudPacket packet) {
            synchronized (mReceived) {
                mReceived.add(packet);
            }
            handle(packet);
        }
    }

    private void send(HudPacket event, long delay) {
        send(event, delay, null);
    }

    /** Notify the event after delay; a token lets a later request cancel what is still pending. */
    private void send(final HudPacket event, long delay, Object token) {
        final BluetoothGatt gatt = mGatt;
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                ShadowBluetoothGatt shadowGatt = gatt == null ? null : (ShadowBluetoothGatt) Shadow.extract(gatt);
                if (gatt != mGatt || !mNotifyEnabled || shadowGatt.isClosed() || !shadowGatt.isConnected()) {
                    return;
                }
                for (byte[] chunk : HudNetwork.split(event.toBytes(), HudNetworkManager.CHUNK_SIZE)) {
                    mTx.setValue(chunk);
                    mAppCallback.onCharacteristicChanged(gatt, mTx, chunk);
                }
            }
        }, token, SystemClock.uptimeMillis() + delay);
    }

    private void sendCustom(String text, long delay) {
        CustomEventPacket packet = new CustomEventPacket();
        packet.setCustomEvent(text);
        send(packet, delay);
    }

    // ------------------------------------------------------------------ HUD behaviour

    private final Runnable mHeartbeat = new Runnable() {
        @Override
        public void run() {
            if (!mLinkChecked) {
                return;
            }
            if (SystemClock.uptimeMillis() - mLastKeepAlive > KEEP_ALIVE_TIMEOUT) {
                dropLink();
                return;
            }
            send(new UartConnectionEventPacket(), 0);
            mHandler.postDelayed(this, HEARTBEAT_PERIOD);
        }
    };

    private void handle(HudPacket packet) {
        if (packet instanceof UartConnectionCheckCommandPacket) {
            mLinkChecked = true;
            mLastKeepAlive = SystemClock.uptimeMillis();
            send(new UartConnectionEventPacket(), 20);
            HudVersionEventPacket version = new HudVersionEventPacket();
            version.setHudVersion(PRODUCT + "&" + SYSTEM_VERSION + "&" + BLE_VERSION);
            send(version, 40);
            mHandler.removeCallbacks(mHeartbeat);
            mHandler.postDelayed(mHeartbeat, HEARTBEAT_PERIOD);
        } else if (packet instanceof KeepAliveCommandPacket) {
            mLastKeepAlive = SystemClock.uptimeMillis();
        } else if (packet instanceof HudDisconnectCommandPacket) {
            phoneConnected = false;
            mLinkChecked = false;
            mHandler.removeCallbacks(mHeartbeat);
        } else if (packet instanceof SystemTimeCommandPacket) {
            SystemTimeCommandPacket time = (SystemTimeCommandPacket) packet;
            clockOffset = time.getTimeInMillis() - System.currentTimeMillis();
            timeZoneId = time.getTimeZoneId();
        } else if (packet instanceof DisplayTimeCommandPacket) {
            displayTime = ((DisplayTimeCommandPacket) packet).isEnable();
        } else if (packet instanceof FullScreenCommandPacket) {
            fullScreen = ((FullScreenCommandPacket) packet).isFullScreen();
        } else if (packet instanceof DisplayBrightnessCommandPacket) {
            backlight = ((DisplayBrightnessCommandPacket) packet).isBacklightEnabled();
        } else if (packet instanceof KeyStoneCommandPacket) {
            keyStone = Math.max(-0.1f, Math.min(0.1f, ((KeyStoneCommandPacket) packet).getKeyStone()));
        } else if (packet instanceof CydeviaModeCommandPacket) {
            mode = ((CydeviaModeCommandPacket) packet).getMode();
            boolean casting = mode == CydeviaModeCommandPacket.ANDROID_KIVICCAST_MODE
                    || mode == CydeviaModeCommandPacket.ANDROID_KIVICCAST_STA_MODE;
            if (casting && cast == null) {
                cast = CastReceiverStandIn.join();
            } else if (!casting && cast != null) {
                cast.leave();
                cast = null;
            }
        } else if (packet instanceof HudHotspotBasebandCommandPacket) {
            HudHotspotBasebandCommandPacket hotspot = (HudHotspotBasebandCommandPacket) packet;
            hotspotEnabled = hotspot.isForceEnable() || hotspotEnabled;
            hotspot5G = hotspot.is5G();
        } else if (packet instanceof WifiSTAModeCommandPacket) {
            joinStation((WifiSTAModeCommandPacket) packet);
        } else if (packet instanceof SoftwareUpdateCommandPacket) {
            SoftwareUpdateCommandPacket update = (SoftwareUpdateCommandPacket) packet;
            announcedUpdateSize = update.getSize();
            updateType = update.getType();
            p2pListening = announcedUpdateSize > 0;
            if (p2pListening) {
                send(new SoftwareUpdateEventPacket(), 300);
            }
        } else if (packet instanceof SoftwareUpdateCancelCommandPacket) {
            announcedUpdateSize = -1;
            p2pListening = false;
        } else if (packet instanceof BluetoothScanCommandPacket) {
            scanBluetooth(((BluetoothScanCommandPacket) packet).isEnable());
        } else if (packet instanceof BluetoothPairingCommandPacket) {
            pair(((BluetoothPairingCommandPacket) packet).getAddress());
        } else if (packet instanceof BluetoothUnPairingCommandPacket) {
            unpair(((BluetoothUnPairingCommandPacket) packet).getAddress());
        } else if (packet instanceof BluetoothDisableCommandPacket) {
            setBluetooth(false);
        } else if (packet instanceof BluetoothEnableCommandPacket) {
            setBluetooth(true);
        } else if (packet instanceof CustomCommandPacket) {
            handleCustom(((CustomCommandPacket) packet).getCustomCommand());
        }
    }

    private void handleCustom(String command) {
        if (command == null) {
            return;
        }
        if (command.equals(XHUD.CMD_CONNECTED_DEVICE)) {
            sendCustom(XHUD.CMD_CONNECTED_DEVICE + ":" + connectedDeviceName(), 20);
        } else if (command.equals(XHUD.CMD_HUD_CONNECTED)) {
            phoneConnected = true;
            sendCustom(graphicsMode, 20);
            sendCustom(reverse ? XHUD.CMD_REVERSE_ON : XHUD.CMD_REVERSE_OFF, 30);
            sendCustom(zeroAdjustment ? XHUD.CMD_ZERO_ON : XHUD.CMD_ZERO_OFF, 40);
            sendCustom(XHUD.CMD_CONNECTED_WIFI + ":" + (connectedWifi == null ? "" : connectedWifi), 50);
        } else if (command.equals(XHUD.CMD_AHRS) || command.equals(XHUD.CMD_TRAFFIC)) {
            graphicsMode = command;
            sendCustom(command, 20);
        } else if (command.equals(XHUD.CMD_AHRS_GREEN) || command.equals(XHUD.CMD_AHRS_YELLOW)) {
            ahrsColour = command;
        } else if (command.equals(XHUD.CMD_ZERO_ON) || command.equals(XHUD.CMD_ZERO_OFF)) {
            zeroAdjustment = command.equals(XHUD.CMD_ZERO_ON);
            sendCustom(command, 20);
        } else if (command.equals(XHUD.CMD_ZOOM_IN) || command.equals(XHUD.CMD_ZOOM_OUT)) {
            zoomIndex = Math.max(0, Math.min(ZOOM_RANGES.length - 1, zoomIndex + (command.equals(XHUD.CMD_ZOOM_IN) ? -1 : 1)));
            sendCustom(XHUD.CMD_ZOOM_LEVEL + ZOOM_RANGES[zoomIndex], 20);
        } else if (command.equals(XHUD.CMD_REVERSE_ON) || command.equals(XHUD.CMD_REVERSE_OFF)) {
            reverse = command.equals(XHUD.CMD_REVERSE_ON);
            sendCustom(command, 20);
        } else if (command.equals(XHUD.CMD_WIFI_SCAN)) {
            mWifiScanning = true;
            mHandler.removeCallbacks(mWifiScan);
            mHandler.postDelayed(mWifiScan, 1500);
        } else if (command.equals(XHUD.CMD_WIFI_SCAN_STOP)) {
            mWifiScanning = false;
            mHandler.removeCallbacks(mWifiScan);
        } else if (command.startsWith(XHUD.CMD_CONNECT_WIFI)) {
            connectWifi(command.substring(XHUD.CMD_CONNECT_WIFI.length()));
        } else if (command.equals(XHUD.CMD_DISCONNECT_WIFI)) {
            connectedWifi = null;
            staSsid = null;
            sendCustom(XHUD.CMD_CONNECTED_WIFI + ":", 20);
        } else if (command.equals(XHUD.CMD_BT_TURN_OFF) || command.equals(XHUD.CMD_BT_TURN_ON)) {
            setBluetooth(command.equals(XHUD.CMD_BT_TURN_ON));
        } else if (command.equals(XHUD.CMD_VERSION)) {
            HudVersionEventPacket version = new HudVersionEventPacket();
            version.setHudVersion(PRODUCT + "&" + SYSTEM_VERSION + "&" + BLE_VERSION);
            send(version, 20);
            sendCustom(APP_VERSION, 30);
        }
        // UNPAIR announces a BluetoothUnPairingCommandPacket, PAIRED follows a finished pairing:
        // the packets themselves carry the work.
    }

    // ------------------------------------------------------------------ Wi-Fi

    private AccessPoint findAccessPoint(String ssid) {
        for (AccessPoint ap : accessPoints) {
            if (ap.ssid.equals(ssid)) {
                return ap;
            }
        }
        return null;
    }

    private String describe(AccessPoint ap) {
        StringBuilder entry = new StringBuilder(ap.ssid).append('(').append(ap.level);
        if (ap.security != null) {
            entry.append(',').append(ap.security);
        }
        if (ap.ssid.equals(connectedWifi)) {
            entry.append(",Con");
        }
        return entry.append(')').toString();
    }

    private final Runnable mWifiScan = new Runnable() {
        @Override
        public void run() {
            if (!mWifiScanning) {
                return;
            }
            StringBuilder reply = new StringBuilder(XHUD.CMD_SSID);
            for (AccessPoint ap : accessPoints) {
                reply.append(describe(ap)).append('|');
            }
            sendCustom(reply.append('L').toString(), 0);
            mHandler.postDelayed(this, WIFI_SCAN_PERIOD);
        }
    };

    /** argument: "ssid" or "ssid|password", with or without a leading ':'. */
    private void connectWifi(String argument) {
        if (argument.startsWith(":")) {
            argument = argument.substring(1);
        }
        int bar = argument.indexOf('|');
        String ssid = bar < 0 ? argument : argument.substring(0, bar);
        String password = bar < 0 ? null : argument.substring(bar + 1);
        AccessPoint ap = findAccessPoint(ssid);
        if (ap == null || (ap.password != null && !ap.password.equals(password))) {
            sendCustom(XHUD.CMD_WIFI_CONNECT_TIMEOUT, 5000);
            return;
        }
        connectedWifi = ap.ssid;
        sendCustom(XHUD.CMD_SSID + describe(ap) + "|R", 2000);
        sendCustom(XHUD.CMD_CONNECTED_WIFI + ":" + ap.ssid, 2020);
    }

    /** Join the phone's (or any) access point: WPA2 needs a passphrase of 8 to 63 characters. */
    private void joinStation(WifiSTAModeCommandPacket station) {
        WifiSTAStatusEventPacket status = new WifiSTAStatusEventPacket();
        String password = station.getPassword() == null ? "" : station.getPassword();
        boolean ok = station.getSsid() != null && station.getSsid().length() > 0
                && (station.getSecurity() == 0 || (password.length() >= 8 && password.length() <= 63));
        if (ok) {
            staSsid = station.getSsid();
            connectedWifi = staSsid;
            status.setStatus(WifiSTAStatusEventPacket.STATUS_CONNECTED);
            status.setAddress(System.getProperty("hud.sta.address", "127.0.0.1"));
            sendCustom(XHUD.CMD_CONNECTED_WIFI + ":" + staSsid, 2020);
        } else {
            status.setStatus(WifiSTAStatusEventPacket.STATUS_DISCONNECTED);
        }
        send(status, 2000);
    }

    // ------------------------------------------------------------------ Bluetooth

    private String connectedDeviceName() {
        if (mLastConnected != null && mLastConnected.connected) {
            return mLastConnected.name;
        }
        for (AudioDevice device : audioDevices) {
            if (device.connected) {
                return device.name;
            }
        }
        return "";
    }

    private AudioDevice findAudioDevice(String address) {
        for (AudioDevice device : audioDevices) {
            if (device.address.equals(address)) {
                return device;
            }
        }
        return null;
    }

    private void sendStatus(BluetoothStatusEventPacket.Status value, long delay) {
        BluetoothStatusEventPacket status = new BluetoothStatusEventPacket();
        status.setStatus(value);
        send(status, delay);
    }

    private void sendConnection(AudioDevice device, BluetoothConnectionEventPacket.Event value, long delay) {
        BluetoothConnectionEventPacket event = new BluetoothConnectionEventPacket();
        event.setSoundDevice(device.toSoundDevice());
        event.setEvent(value);
        send(event, delay);
    }

    private void scanBluetooth(boolean enable) {
        // a new request restarts discovery: what the previous one had still to report is dropped
        mHandler.removeCallbacksAndMessages(mDiscoveryToken);
        if (!enable) {
            if (mDiscovering) {
                mDiscovering = false;
                sendStatus(BluetoothStatusEventPacket.Status.DISCOVERY_FINISHED, 20);
            }
            return;
        }
        if (!bluetoothEnabled || discoveryBroken) {
            sendStatus(BluetoothStatusEventPacket.Status.DISCOVERY_ERROR, 500);
            return;
        }
        mDiscovering = true;
        sendStatus(BluetoothStatusEventPacket.Status.DISCOVERY_STARTED, 20);
        BluetoothDeviceListEventPacket list = new BluetoothDeviceListEventPacket();
        list.setBluetoothEnabled(bluetoothEnabled);
        long delay = 40;
        for (AudioDevice device : audioDevices) {
            if (device.paired) {
                list.add(device.toSoundDevice());
            }
        }
        send(list, delay, mDiscoveryToken);
        for (AudioDevice device : audioDevices) {
            delay += device.paired ? 20 : 800;
            BluetoothDeviceFoundEventPacket found = new BluetoothDeviceFoundEventPacket();
            found.setSoundDevice(device.toSoundDevice());
            send(found, delay, mDiscoveryToken);
        }
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (mDiscovering) {
                    mDiscovering = false;
                    sendStatus(BluetoothStatusEventPacket.Status.DISCOVERY_FINISHED, 0);
                }
            }
        }, mDiscoveryToken, SystemClock.uptimeMillis() + delay + 1000);
    }

    private void pair(String address) {
        final AudioDevice device = findAudioDevice(address);
        if (device == null || !bluetoothEnabled) {
            if (device != null) {
                sendConnection(device, BluetoothConnectionEventPacket.Event.PAIRING_ERROR, 500);
            }
            return;
        }
        BluetoothPairingEventPacket request = new BluetoothPairingEventPacket();
        request.setAddress(address);
        request.setType(BluetoothDevice.PAIRING_VARIANT_CONSENT);
        send(request, 20);
        sendConnection(device, BluetoothConnectionEventPacket.Event.PAIRING_STARTED, 40);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                device.paired = true;
                device.connected = true;
                mLastConnected = device;
                sendConnection(device, BluetoothConnectionEventPacket.Event.PAIRING_FINISHED, 0);
            }
        }, 1500);
    }

    private void unpair(String address) {
        AudioDevice device = findAudioDevice(address);
        if (device == null || !device.paired) {
            return;
        }
        boolean wasConnected = device.connected;
        device.paired = false;
        device.connected = false;
        sendConnection(device, BluetoothConnectionEventPacket.Event.UNPAIRED, 500);
        if (wasConnected) {
            sendCustom(XHUD.CMD_DISCONNECTED, 520);
        }
    }

    private void setBluetooth(boolean enable) {
        if (enable == bluetoothEnabled) {
            return;
        }
        bluetoothEnabled = enable;
        mDiscovering = false;
        boolean changed = false;
        for (AudioDevice device : audioDevices) {
            if (device.paired && device.connected != enable) {
                device.connected = enable;
                changed = true;
            }
        }
        if (!enable) {
            // turning the radio off clears a stuck discovery
            discoveryBroken = false;
        }
        sendStatus(enable ? BluetoothStatusEventPacket.Status.ENABLED : BluetoothStatusEventPacket.Status.DISABLED, 20);
        if (changed) {
            sendCustom(enable ? XHUD.CMD_CONNECTED : XHUD.CMD_DISCONNECTED, enable ? 1000 : 40);
        }
    }
}
