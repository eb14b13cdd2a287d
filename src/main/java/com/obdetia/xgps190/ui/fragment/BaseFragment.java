/*
 * Base for the app's screens. It holds the host Activity and a FrameLayout wrapper, and defines
 * empty hooks for device events such as connection, GPS, satellites, traffic, ADS-B and AHRS,
 * which subclasses override as needed. On a configuration change it swaps the wrapper's content
 * for a fresh initializeUI view, so a subclass must create mFrameLayout in onCreateView and return
 * a non-null view from initializeUI.
 */
package com.obdetia.xgps190.ui.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;

import com.obdetia.xgps190.data.AhrsInfo;
import com.obdetia.xgps190.data.ShortTrafficInfo;
import com.obdetia.xgps190.utils.DLog;

public class BaseFragment extends Fragment {

    /**
     * May be set through setActivity before attachment; onAttach fills it from getActivity only
     * while it is still null, so an earlier value is kept.
     */
    protected Activity mActivity;
    protected FrameLayout mFrameLayout;
    /**
     * True between onAttach and onDetach.
     */
    public boolean isAttached = false;
    public void setActivity(Activity activity) {
        mActivity = activity;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(mActivity == null) {
            mActivity = getActivity();
        }
        isAttached = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only logs when the stored Activity differs from the current one; nothing is reloaded.
        if(mActivity != getActivity()) {
            DLog.v("onResume need to reload");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DLog.v("onConfigurationChanged : " + mActivity);
        // Returns before calling super when no Activity is stored. Otherwise it rebuilds the
        // content in place rather than recreating the fragment.
        if(mActivity == null)return;
        super.onConfigurationChanged(newConfig);
        mFrameLayout.removeAllViews();
        View fragment_view =initializeUI();
        mFrameLayout.addView(fragment_view);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isAttached = false;
    }

    /**
     * The default returns null; subclasses that rely on onConfigurationChanged override it.
     */
    protected View initializeUI() {
        return null;
    }

    public void connected(boolean connected, int serviceMode) {

    }

    public void zeroAdjustment(boolean enable) {

    }

    public void updateLocationFromMobile(float latitude, float longitude) {

    }

    public void onBackPressed() {

    }

    public void updateConfidenceInfo() {

    }

    public void updateFirmwareInfo() {

    }

    public void updateLocationInfo() {

    }

    public void updateSatellitesInfoADSB() {

    }

    public void updateGPSVoltage() { }

    public void updateSatellitesInfo() {

    }

    public void updateLEDBrightnessInfo() {

    }

    public void zoomTrafficMap(boolean isZoomIn) {

    }

    public void updateCalibrationInfo() {

    }

    public void updateTrafficInfo(ShortTrafficInfo trafficInfo) {

    }

    public void updateADSBStatus(boolean isReceived) {

    }

    public void connecting(BluetoothDevice bluetoothDevice) {

    }

    public void updateAhrsInfo(AhrsInfo ahrsInfo) {

    }

    public void getAck(boolean isRecieved) {

    }

    /**
     * Empty hooks; AdsbFragment starts its timers in onShowing and stops them in onHiding.
     */
    public void onShowing() {

    }

    public void onHiding() {

    }

}
