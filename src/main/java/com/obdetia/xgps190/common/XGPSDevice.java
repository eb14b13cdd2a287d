/*
 * Finds paired Bluetooth devices whose names contain XGPS150 through XGPS190 and reports them to
 * the listener from the constructor: several matches go to getSeveralDevices, otherwise getDevice
 * gets the single match or null. retryToConnect rescans the paired list later and calls getDevice
 * once for each match, leaving mSelectedDevice on the last one. Without a Bluetooth adapter the
 * constructor returns before any callback.
 */
package com.obdetia.xgps190.common;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.preference.PreferenceActivity;

import com.obdetia.xgps190.utils.DLog;

import java.util.ArrayList;
import java.util.Set;

public class XGPSDevice extends PreferenceActivity {
    public interface ConnectionListner {
        void getDevice(BluetoothDevice _device);

        void getSeveralDevices(ArrayList<BluetoothDevice> _deviceList);
    }

    private BluetoothAdapter bluetoothAdapter = null;
    private ArrayList<BluetoothDevice> mDeviceList = new ArrayList<BluetoothDevice>();
    private ConnectionListner mConnectionListener = null;
    public BluetoothDevice mSelectedDevice = null;

    @SuppressLint("NewApi")
    public XGPSDevice(ConnectionListner connectionListener) {
        this.mConnectionListener = connectionListener;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            return;
        }

        mDeviceList.clear();
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        if (bondedDevices.size() > 0) {
            for (BluetoothDevice device : bondedDevices) {
                DLog.v("bonded device name : " + device.getName() + ", address : " + device.getAddress());
                // getName() is null while a bonded device's name is not known
                if (device.getName() != null && device.getName().matches(".*XGPS1[5-9]0.*")) {
                    mDeviceList.add(device);
                }
            }

            // With several matches mSelectedDevice stays null and the whole list is handed over
            // instead.
            if (mDeviceList.size() > 1) {
                connectionListener.getSeveralDevices(mDeviceList);
                return;
            } else if (mDeviceList.size() != 0) {
                mSelectedDevice = mDeviceList.get(0);
            }
        }
        // Reached with no paired devices, no match, or exactly one match; the first two cases pass
        // null.
        connectionListener.getDevice(mSelectedDevice);
    }

    public void retryToConnect() {
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        DLog.v("bonded device count : " + bondedDevices.size());
        if (bondedDevices.size() > 0) {
            for (BluetoothDevice device : bondedDevices) {
                DLog.v("bonded device name : " + device.getName() + ", address : " + device.getAddress());
                if (device.getName() != null && device.getName().matches(".*XGPS1[5-9]0.*")) {
                    // mDeviceList is not updated here, so it still holds the constructor's scan.
                    mSelectedDevice = device;
                    mConnectionListener.getDevice(device);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
