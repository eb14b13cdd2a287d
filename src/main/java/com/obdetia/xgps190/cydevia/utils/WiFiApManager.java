/*
 * Wraps Android's Wi-Fi and connectivity services to set up, start and watch a Wi-Fi hotspot,
 * reaching hidden platform methods through reflection. The constructor registers a receiver for
 * network-state and tether-state broadcasts and records the current tethered interface;
 * releaseResource undoes the registration and cancels the retry watchdog. On API 26 and later the
 * hotspot is started with ConnectivityManager.startTethering, and a callback sets
 * mIsWifiApEnabled. Below that, setWifiApConfiguration fills mSsid, mPassword and mAllowKeyIdx,
 * which setConfiguration and setWifiApEnabled write into the platform configuration. A listener
 * set through setOnWifiStateChanged hears Wi-Fi connection changes and hotspot on/off transitions.
 */
package com.obdetia.xgps190.cydevia.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

public class WiFiApManager {
    protected static final String TAG = "hud WiFiApManager";

    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;
    private Context mContext;
    private Handler mHandler;
    private static final int WHAT_WIFIAP_REQUEST_DIALOG = 0;
    private static final int WHAT_WIFIAP_ENABLED = 1;
    private String mSsid = null;
    private String mPassword = null;
    /**
     * Index of the single WifiConfiguration.KeyMgmt bit set in the hotspot configuration; it stays
     * 0 until setWifiApConfiguration finds an entry containing "WPA2".
     */
    private int mAllowKeyIdx;
    /**
     * Written only by the API 26+ path: true or false from the tethering callback, and false right
     * after stopTethering.
     */
    private boolean mIsWifiApEnabled = false;

    private WifiManager.LocalOnlyHotspotReservation mLocalOnlyHotspotReservation;

    /**
     * Reads the current hotspot configuration through the hidden getter, overwrites SSID, key and
     * key management with the stored fields, and writes it back through the hidden setter. Any
     * reflection failure is only logged.
     */
    public void setConfiguration() {
        try {
            Method getWifiApConfiguration = WifiManager.class.getMethod("getWifiApConfiguration");
            WifiConfiguration tempCon = (WifiConfiguration) getWifiApConfiguration.invoke(mWifiManager);
            tempCon.SSID = getSsid();
            tempCon.preSharedKey = getPassword();
            // Clearing first leaves exactly one key-management bit set, with none left over from
            // the previous configuration.
            tempCon.allowedKeyManagement.clear();
            tempCon.allowedKeyManagement.set(getAllowKeyIdx());

            Method setWifiApConfiguration = WifiManager.class.getMethod("setWifiApConfiguration", WifiConfiguration.class);
            setWifiApConfiguration.invoke(mWifiManager, tempCon);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    Handler checkApEnableHandler;
    /**
     * Watchdog posted 3 s after each enable request. If the AP is still off, it turns station
     * Wi-Fi off and calls setWifiApEnabled(true) again, which reposts this runnable. It therefore
     * repeats every 3 s until the AP reports enabled or setWifiApEnabled(false) or
     * releaseResource cancels it.
     */
    private Runnable wifiApEnableStatus = new Runnable() {
        public void run() {
            Log.e(TAG, "isWifiApEnabled() : " + isWifiApEnabled());
            if (!isWifiApEnabled()) {
                mWifiManager.setWifiEnabled(false);
                setWifiApEnabled(true);
            }
        }
    };

    public WiFiApManager(Context ctx) {
        this(ctx, null);
    }

    public WiFiApManager(Context ctx, Handler handler) {
        mContext = ctx;
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Bound to the main looper, so the watchdog runs on the main thread whichever thread
        // builds this object.
        checkApEnableHandler = new Handler(Looper.getMainLooper());
        mHandler = handler;
        Log.i(TAG, "mWifiManager Ap : " + mWifiManager.isWifiEnabled());

        //////// Register Receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(TETHER_STATE_CHANGED_ACTION);
        mContext.registerReceiver(broadcastReceiver, filter);
        // Sets the baseline for the receiver. If the hotspot is already up on "ap0" at
        // construction, the first tether broadcast that still reports "ap0" fires no event.
        activeTetherInterfaceName = getTetheringInterfaceName();
    }

    /**
     * The enable branch builds a class for the hidden OnStartTetheringCallback type through
     * CallbackMaker, creates an instance with its int constructor, and passes it to the hidden
     * startTethering. The disable branch calls stopTethering directly.
     */
    private void OreoTurnOnHotspot(boolean enable) {
        if (enable) {
            MyOnStartTetheringCallback mStartTetheringCallback = new MyOnStartTetheringCallback() {

                @Override
                public void onTetheringStarted() {
                    mIsWifiApEnabled = true;
                }

                @Override
                public void onTetheringFailed() {
                    mIsWifiApEnabled = false;
                }
            };

            Class<?> mOnStartTetheringCallbackClass = new CallbackMaker(mContext, mStartTetheringCallback).getCallBackClass();
            Object tetheringCallback = null;
            try {
                // If creating the instance fails, tetheringCallback stays null and is still passed
                // to startTethering below.
                tetheringCallback = mOnStartTetheringCallbackClass.getDeclaredConstructor(int.class).newInstance(0);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

            try {
                Class<?> mStatringCallbackclass;
                try {
                    mStatringCallbackclass = Class.forName("android.net.ConnectivityManager$OnStartTetheringCallback");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    mStatringCallbackclass = null;
                }
                // startTethering is looked up with the hidden callback type as its third parameter
                // type, so its signature must match exactly.
                Method startTethering = ConnectivityManager.class.getDeclaredMethod("startTethering",
                        int.class, boolean.class, mStatringCallbackclass);

                if (startTethering != null)
                    startTethering.invoke(mConnectivityManager, 0, false, tetheringCallback);
                else
                    Log.e(TAG, "startTetheringMethod is null");
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        } else {
            try {
                Method stopTethering = ConnectivityManager.class.getDeclaredMethod("stopTethering", int.class);
                stopTethering.invoke(mConnectivityManager, 0);
                // The flag is cleared as soon as stopTethering returns, without waiting for any
                // confirmation.
                mIsWifiApEnabled = false;
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }
    }

    /**
     * On API 26 and later this returns at once and leaves the stored SSID and password as they
     * were. Otherwise it reads the platform configuration, picks the key-management index, settles
     * the SSID and key, and saves them through setConfiguration. It returns true even when
     * reflection fails.
     */
    public boolean setWifiApConfiguration(String ssid) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return true;
        }
        try {
            Method getWifiApConfiguration = WifiManager.class.getMethod("getWifiApConfiguration");
            WifiConfiguration tempCon = (WifiConfiguration) getWifiApConfiguration.invoke(mWifiManager);
            // Takes the first KeyMgmt name containing "WPA2". If none matches, the index keeps its
            // previous value.
            for (int i = 0; i < WifiConfiguration.KeyMgmt.strings.length; i++) {
                if (WifiConfiguration.KeyMgmt.strings[i].contains("WPA2")) {
                    setAllowKeyIdx(i);
                    break;
                }
            }

            // The existing configuration is kept only when it has an SSID and a non-empty key.
            // Otherwise only the missing fields are filled: the SSID from the argument or a
            // built-in name, and the key with a random one, which the system's hotspot settings
            // show to the user.
            if (tempCon.SSID != null && tempCon.preSharedKey != null &&
                    !tempCon.preSharedKey.isEmpty()) {
                Log.e(TAG, "SSID : " + tempCon.SSID);
                setSsid(tempCon.SSID);
                setPassword(tempCon.preSharedKey);
            } else {
                if (tempCon.SSID == null || tempCon.SSID.isEmpty()) {
                    if (ssid != null)
                        tempCon.SSID = ssid;
                    else
                        tempCon.SSID = "kivicHUD2016";
                }

                if (tempCon.preSharedKey == null || tempCon.preSharedKey.isEmpty()) {
                    // A UUID string has 36 characters. Removing its 4 hyphens leaves a
                    // 32-character hex key, well within the WPA2 passphrase length of 8 to 63.
                    tempCon.preSharedKey = UUID.randomUUID().toString().replace("-", "");
                }
                setSsid(tempCon.SSID);
                setPassword(tempCon.preSharedKey);
            }
            setConfiguration();

        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return true;
    }

    /**
     * Reads the hidden isWifiApEnabled result through toString and parseBoolean. Any reflection
     * failure gives false, so the watchdog keeps retrying.
     */
    public boolean isWifiApEnabled() {
        try {
            Method isWifiApEnabled = WifiManager.class.getMethod("isWifiApEnabled");
            return Boolean.parseBoolean(isWifiApEnabled.invoke(mWifiManager).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns false only when the pre-API-26 reflection call fails. The API 26+ path returns true
     * even when tethering later fails.
     */
    public boolean setWifiApEnabled(boolean enable) {
        if (!enable) {
            checkApEnableHandler.removeCallbacks(wifiApEnableStatus);
        } else {
            // Removing before posting keeps at most one watchdog pending, however often enable is
            // called.
            checkApEnableHandler.removeCallbacks(wifiApEnableStatus);
            checkApEnableHandler.postDelayed(wifiApEnableStatus, 3000);
        }

        // On API 26+ the hotspot is started through startTethering, and mIsWifiApEnabled is set
        // later by the callback. A repeat enable returns early once the callback has reported
        // success and the AP is still up, but the watchdog above has already been rescheduled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (enable) {
                if (mIsWifiApEnabled && isWifiApEnabled())
                    return true;
                OreoTurnOnHotspot(true);
            } else {
                OreoTurnOnHotspot(false);
            }
        } else {
            try {
                Log.d(TAG, "wifi Ap state : " + getWifiApState());
                Method getWifiApConfiguration = WifiManager.class.getMethod("getWifiApConfiguration");
                WifiConfiguration tempCon = (WifiConfiguration) getWifiApConfiguration.invoke(mWifiManager);
                // These are the stored fields. Both are null until setWifiApConfiguration or the
                // setters have run.
                tempCon.SSID = getSsid();
                tempCon.preSharedKey = getPassword();

                Method setWifiApEnabled = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                setWifiApEnabled.invoke(mWifiManager, tempCon, enable);
            } catch (Exception e) {
                Log.e(TAG, "", e);
                return false;
            }
        }
        return true;
    }

    /**
     * The result is compared against the WIFI_AP_STATE_* constants below. On failure it returns
     * WIFI_AP_STATE_FAILED (14) rather than throwing.
     */
    public int getWifiApState() {
        try {
            Method getWifiApState = WifiManager.class.getMethod("getWifiApState");
            return (Integer) getWifiApState.invoke(mWifiManager);
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return WIFI_AP_STATE_FAILED;
        }
    }

    /**
     * Calling this twice makes unregisterReceiver throw IllegalArgumentException, because the
     * receiver is no longer registered.
     */
    public void releaseResource() {
        onWifiStateChanged = null;
        mContext.unregisterReceiver(broadcastReceiver);
        checkApEnableHandler.removeCallbacks(wifiApEnableStatus);

    }


    public static final int WIFI_AP_STATE_DISABLING = 10;
    public static final int WIFI_AP_STATE_DISABLED = 11;
    public static final int WIFI_AP_STATE_ENABLING = 12;
    public static final int WIFI_AP_STATE_ENABLED = 13;
    public static final int WIFI_AP_STATE_FAILED = 14;
    public interface OnWifiStateChanged {
        public void onWifiConnectionChanged(boolean isAcitved);

        public void onHotspotStateChanged(boolean isActivated);
    }

    OnWifiStateChanged onWifiStateChanged = null;

    public void setOnWifiStateChanged(OnWifiStateChanged onWifiStateChanged) {
        this.onWifiStateChanged = onWifiStateChanged;
    }


    /**
     * Returns the first entry of the hidden getTetheredIfaces list, or null when the list is empty
     * or the call fails.
     */
    public String getTetheringInterfaceName() {
        String tetheringInterfaceName = null;
        Method getTetherInterfacesMethod = null;
        try {

            getTetherInterfacesMethod = ConnectivityManager.class.getMethod("getTetheredIfaces");
            String[] ifs = (String[]) getTetherInterfacesMethod.invoke(mConnectivityManager);
            if (ifs != null && ifs.length > 0) {
                tetheringInterfaceName = ifs[0];
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
        return tetheringInterfaceName;
    }

    public static final String TETHER_STATE_CHANGED_ACTION = "android.net.conn.TETHER_STATE_CHANGED";
    String activeTetherInterfaceName = null;

    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("WifiManagerWrapper", "Got broadcast : " + intent);
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // The connection flag comes from the NetworkInfo carried in the broadcast extra.
                if (onWifiStateChanged != null)
                    onWifiStateChanged.onWifiConnectionChanged(networkInfo.isConnected());
            } else if (TETHER_STATE_CHANGED_ACTION.equals(action)) {
                // Only transitions are reported. For example, null to "ap0" fires on, "ap0" to
                // "ap0" fires nothing, and "ap0" to none fires off once. Switching from "wlan0" to
                // "ap0" fires on again with no off between them.
                String tetheringInterfaceName = getTetheringInterfaceName();

                if (TextUtils.isEmpty(tetheringInterfaceName)) {
                    if (!TextUtils.isEmpty(activeTetherInterfaceName)) {
                        activeTetherInterfaceName = null;
                        if (onWifiStateChanged != null)
                            onWifiStateChanged.onHotspotStateChanged(false);
                    }
                } else {
                    if (!tetheringInterfaceName.equals(activeTetherInterfaceName)) {
                        activeTetherInterfaceName = tetheringInterfaceName;
                        if (onWifiStateChanged != null)
                            onWifiStateChanged.onHotspotStateChanged(true);
                    }

                }


            }
        }
    };

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    /**
     * Returns false when the system reports no Wi-Fi NetworkInfo at all.
     */
    public boolean isWifiConnected() {
        NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null) {
            return networkInfo.isConnected();
        }
        return false;
    }

    /**
     * Walks every interface and keeps overwriting the result, so it returns the last non-loopback
     * address, IPv4 or IPv6, on an interface whose display name contains wlan0, eth0 or ap0. It
     * returns null when none matches or enumeration fails.
     */
    public InetAddress getIpAddress() {
        InetAddress inetAddress = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress address = enumIpAddr.nextElement();
                    if (!address.isLoopbackAddress()) {
                        if ((intf.getDisplayName().contains("wlan0")) || (intf.getDisplayName().contains("eth0")) || (intf.getDisplayName().contains("ap0"))) {
                            inetAddress = address;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, ex.toString());
        }
        return inetAddress;
    }

    public String getSsid() {
        return mSsid;
    }

    public void setSsid(String mSsid) {
        this.mSsid = mSsid;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    public int getAllowKeyIdx() {
        return mAllowKeyIdx;
    }

    public void setAllowKeyIdx(int mAllowKeyIdx) {
        this.mAllowKeyIdx = mAllowKeyIdx;
    }

}
