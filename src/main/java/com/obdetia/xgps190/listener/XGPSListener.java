/*
 * Callback contract for a Bluetooth GPS session, reporting connection progress, exceptions and
 * device updates to an implementor.
 */
package com.obdetia.xgps190.listener;

import android.bluetooth.BluetoothDevice;

import com.obdetia.xgps190.data.AhrsInfo;
import com.obdetia.xgps190.data.ShortTrafficInfo;

public interface XGPSListener {
    void connecting(BluetoothDevice device);
    /**
     * Reports the connection outcome together with an RFCOMM version number.
     */
    void connected(boolean connected, int rfcommVersion);
    void throwException(Exception e);
    /**
     * Most update callbacks carry no payload; only traffic and AHRS updates pass their data as
     * arguments.
     */
    void updateSatellitesInfo();
    void updateSatellitesInfoADSB();
    void updateLocationInfo();
    void updateTrafficInfo(ShortTrafficInfo info);
    void updateGPSVoltage();
    void updateADSBStatus(boolean isReceived);
    void updateSettings(boolean ok, boolean fromAutoSend);
    void updateLEDBrightnessInfo();
    void updateCalibrationInfo();
    void updateFirmwareInfo();
    void updateConfidenceInfo();
    void updateAhrsInfo(AhrsInfo info);
    void getAck(boolean ack);
}
