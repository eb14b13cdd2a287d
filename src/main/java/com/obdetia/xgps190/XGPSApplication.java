/*
 * Application-wide state for the app. It keeps a private preferences file holding the paired BLE
 * device address and name, product name and version, and in-memory flags for HUD and TBT
 * connection, mode, download state and the Wi-Fi station address. It binds to HudNetworkService,
 * hands the bound service out through hudNetworkManager, and reports bind and disconnect events to
 * one registered listener. Because settings and editor are null until onCreate runs, the
 * preference getters and setters only work after onCreate. Callers register the listener with
 * setOnHudNetworkServiceChanged, bind with restartHudNetworkService, and release with
 * closeHudNetworkService.
 */
package com.obdetia.xgps190;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import com.obdetia.xgps190.cydevia.network.HudNetworkService;
import com.obdetia.xgps190.cydevia.utils.WiFiDirectManager;
import com.obdetia.xgps190.utils.DLog;

import java.util.HashSet;

/**
 * Registered as its own activity lifecycle listener in onCreate; only the created and destroyed
 * events change any state.
 */
public class XGPSApplication extends android.app.Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Name of the private preferences file that every preference getter and setter below reads and
     * writes through settings and editor.
     */
    private static final String PREFERENCES_NAME = "cydevia_setting";

    /**
     * Set to true on first launch by initializeSettings and never cleared in this class.
     */
    public static final String KEY_INIT_PREFERENCE="cydevia_init_pref";
    public static final String KEY_BLE_DEVICE_ADDRESS_PREFERENCE="cydevia_ble_device_address_pref";
    public static final String KEY_BLE_DEVICE_NAME_PREFERENCE="cydevia_ble_device_name_pref";
    public static final String KEY_PRODUCT_VERSION_PREFERENCE="cydevia_product_version_pref";
    public static final String KEY_PRODUCT_NAME_PREFERENCE="cydevia_ble_product_name_pref";
    public static final String KEY_CYDEVIA_MODE_PREFERENCE="cydevia_mode_pref";
    public static final String KEY_OREO_HOTSPOT_SSID_PREFERENCE="cydevia_oreo_hotspot_ssid_pref";
    public static final String KEY_OREO_HOTSPOT_PASSWORD_PREFERENCE="cydevia_oreo_hotspot_password_pref";

    public static final String KEY_DOWNLOAD_PRODUCT_NAME_PREFERENCE="cydevia_download_product_name_pref";
    public static final String KEY_DOWNLOAD_BLE_VERSION_PREFERENCE="cydevia_download_ble_version_pref";
    public static final String KEY_DOWNLOAD_SYSTEM_VERSION_PREFERENCE="cydevia_download_system_version_pref";

    public static final int DEFAULT_KEEP_ALIVE_TIMEOUT = 10*1000;
    public static final float MAX_KEYSTONE = 0.1f;
    public static final int DEFAULT_KIVICCAST_SCALE = 50;

    /**
     * Static handle to the Application instance, assigned last in onCreate, so it stays null until
     * onCreate has finished.
     */
    public static XGPSApplication applicationContext;

    /**
     * Assigned in onServiceConnected once a binding completes and null before that;
     * closeHudNetworkService checks it to decide whether an unbind is due.
     */
    public HudNetworkService hudNetworkManager = null;
    public WiFiDirectManager wifiDirectManager = null;

    public SharedPreferences settings = null;
    public SharedPreferences.Editor editor = null;

    /**
     * Holds each activity from its onActivityCreated callback to its onActivityDestroyed callback;
     * adding the same activity twice leaves one entry.
     */
    private HashSet<Activity> aliveActivitySet = new HashSet<Activity>();

    private String mWifiSTAAddress;

    private boolean mIsDownload;


    // listener
    private OnHudNetworkServiceChanged hudNetworkServiceChangedListener = null;
    /**
     * Receives true when the service binds and false when a bound connection is lost.
     */
    public interface OnHudNetworkServiceChanged {
        void onHudNetworkServiceChanged(boolean bConnect);
    }

    /**
     * These flags live only in memory, unlike the preference-backed values, so they return to
     * false and 0 whenever the process restarts.
     */
    private boolean mIsHudConnect = false;
    private boolean mIsTBTConnected = false;
    private int hudMode = 0;


    @Override
    public void onCreate() {
        super.onCreate();

        wifiDirectManager = new WiFiDirectManager();
        // The editor is created once and shared by every setter, so each commit also writes any
        // other pending puts.
        settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        editor = settings. edit();

        // Every activity created after this point passes through onActivityCreated and
        // onActivityDestroyed below.
        registerActivityLifecycleCallbacks(this);
        // Must come after settings and editor are assigned, since it reads and writes through
        // both.
        initializeSettings();

        applicationContext = this;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DLog.v("onConfigurationChanged in Applications");
    }

    /**
     * Works from any Context because getApplicationContext returns this app's Application object,
     * which is an instance of this class.
     */
    public static XGPSApplication get(Context context) {
        return (XGPSApplication) context.getApplicationContext();
    }

    public void setHudConnect(boolean bResult) {
        mIsHudConnect = bResult;
    }

    public boolean isHudConnect() {
        return mIsHudConnect;
    }

    private void initializeSettings(){
        // Writes and commits only when the flag is absent or false, so later launches perform no
        // write here.
        if(settings.getBoolean(KEY_INIT_PREFERENCE, false) == false) {
            editor.putBoolean(KEY_INIT_PREFERENCE, true);
            editor.commit();
        }
    }

    /**
     * Both values go into one commit, so the address and the name are stored together.
     */
    public void setGattInfo(String deviceAddress, String deviceName) {
        editor.putString(KEY_BLE_DEVICE_ADDRESS_PREFERENCE, deviceAddress);
        editor.putString(KEY_BLE_DEVICE_NAME_PREFERENCE, deviceName);
        editor.commit();
    }

    public void setHudVersion(String strVer) {
        editor.putString(KEY_PRODUCT_VERSION_PREFERENCE, strVer);
        editor.commit();
    }

    public void setProductName(String strDeviceName) {
        editor.putString(KEY_PRODUCT_NAME_PREFERENCE, strDeviceName);
        editor.commit();
    }

    public String getProductName() {
        // Falls back to "CYDEVIA-HUD" when no product name has been stored.
        return settings.getString(KEY_PRODUCT_NAME_PREFERENCE, "CYDEVIA-HUD");
    }

    public boolean isTBTConnected() {
        return mIsTBTConnected;
    }

    public void setTBTConnected(boolean bTBTConnected) {
        mIsTBTConnected = bTBTConnected;
    }

    public int getHUDMode() {
        return hudMode;
    }

    public void setHUDMode(int nMode) {
        hudMode = nMode;
    }

    /**
     * Returns 1 when v1 is lower than v2 at the first differing dot-separated part, otherwise -1,
     * including when they are equal. Example: ("1.2.3", "1.3.0") gives 1, and ("1.2", "1.2") gives
     * -1. Every part must be numeric or parseInt throws NumberFormatException. The longer
     * version's parts are walked and a missing part counts as 0, so ("1.2", "1.2.1") gives 1.
     */
    public int compareVer(String v1, String v2) {
        int ret = -1;
        // split takes a regex, so the dot sits in a character class; a blank input still yields
        // one empty part, which parseInt rejects.
        String[] sver1 = v1.trim().split("[.]");
        String[] sver2 = v2.trim().split("[.]");

        for (int i = 0; i < Math.max(sver1.length, sver2.length); i++) {
            int part1 = i < sver1.length ? Integer.parseInt(sver1[i]) : 0;
            int part2 = i < sver2.length ? Integer.parseInt(sver2[i]) : 0;
            if (part1 < part2) {
                ret = 1; //upper version
                break;
            } else if (part1 > part2) {
                ret = -1; //lower version
                break;
            } else {
                ret = -1; // same version, but the system is maximum -1.
                continue;
            }
        }
        return ret;
    }

    /**
     * This getter and the two below return null until setHudVersion or setGattInfo has stored a
     * value.
     */
    public String getHudVersion() {
        return settings.getString(KEY_PRODUCT_VERSION_PREFERENCE, null);
    }

    public String getDeviceAddress() {
        return settings.getString(KEY_BLE_DEVICE_ADDRESS_PREFERENCE, null);
    }

    public String getDeviceName() {
        return settings.getString(KEY_BLE_DEVICE_NAME_PREFERENCE, null);
    }

    public void setDownload(boolean isDownload) {
        mIsDownload = isDownload;
    }

    public boolean getIsDownload() {
        return mIsDownload;
    }

    public String getWifiSTAAddress() {
        return mWifiSTAAddress;
    }

    public void setWifiSTAAddress(String address) { mWifiSTAAddress = address; }

    /**
     * The previous binding is released only after the new one is made, so the service, and the
     * HUD link it holds, stays up across the restart.
     */
    public void restartHudNetworkService() {
        // Captured before startHudNetworkService overwrites the field with a new connection
        // object.
        ServiceConnection previousConnection = hudNetworkServiceConnection;
        startHudNetworkService();
        // Null on the first call, so nothing is unbound then.
        if (previousConnection != null)
            unbindService(previousConnection);
    }

    /**
     * Unbinds only after onServiceConnected has set hudNetworkManager, and only once per binding.
     */
    public void closeHudNetworkService() {
        if (hudNetworkManager != null && hudNetworkServiceConnection != null) {
            Log.e("hud", "unbindService hudNetworkService");
            unbindService(hudNetworkServiceConnection);
            // Clearing the field makes a second call do nothing instead of unbinding the same
            // connection twice.
            hudNetworkServiceConnection = null;
        }
    }

    public void setOnHudNetworkServiceChanged(OnHudNetworkServiceChanged hudNetworkServiceChanged){
        this.hudNetworkServiceChangedListener = hudNetworkServiceChanged;
    }

    public Messenger castMessenger = null;

    /**
     * Replaced with a new object on each startHudNetworkService call and cleared by
     * closeHudNetworkService.
     */
    ServiceConnection hudNetworkServiceConnection = null;

    private void startHudNetworkService() {
        hudNetworkServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to HudNetworkService.hudNetworkBinder, so a binder of any
                // other type throws ClassCastException here.
                HudNetworkService.hudNetworkBinder binder = (HudNetworkService.hudNetworkBinder) service;
                hudNetworkManager = binder.getService();
                Log.e("hud", "hudNetworkServiceConnection onServiceConnected");
                // The listener is called with no null check here and in onServiceDisconnected, so
                // setOnHudNetworkServiceChanged has to run before the binding starts.
                hudNetworkServiceChangedListener.onHudNetworkServiceChanged(true);

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Android calls this when a bound connection is lost, not on unbindService, so
                // closeHudNetworkService does not trigger a false notification.
                hudNetworkServiceChangedListener.onHudNetworkServiceChanged(false);
                Log.e("hud", "hudNetworkServiceConnection onServiceDisconnected");
            }
        };
        Intent hudNetworkServiceIntent = new Intent(getApplicationContext(), HudNetworkService.class);
        // BIND_AUTO_CREATE creates the service if it is not running and keeps it alive while this
        // binding exists.
        bindService(hudNetworkServiceIntent, hudNetworkServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        aliveActivitySet.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        aliveActivitySet.remove(activity);
    }

    /**
     * Required by ActivityLifecycleCallbacks; the paused, resumed, save-state, started and stopped
     * events change no state.
     */
    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }
}
