/*
 * Lets the user pick the HUD from a BLE scan. onCreate builds the list and starts a scan,
 * scanLeDevice starts or stops it, and mStopScanTask ends it after SCAN_PERIOD. Scan callbacks
 * pass each new address to addDevice on the UI thread. A tap stops scanning and returns that
 * device's address, and mDevices backs the list adapter.
 */
package com.obdetia.xgps190.cydevia.network;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdetia.xgps190.R;
import com.obdetia.xgps190.utils.DLog;

import java.util.ArrayList;

/**
 * Scans for BLE devices and lets the user pick the HUD. The chosen address goes back as a String
 * under {@link BluetoothDevice#EXTRA_DEVICE} with RESULT_OK; cancel gives RESULT_CANCELED.
 */
public class HudDeviceListActivity extends Activity {
    /**
     * Ten seconds in milliseconds; mStopScanTask ends each scan after this long.
     */
    private static final long SCAN_PERIOD = 10000;

    private BluetoothLeScanner mScanner = null;
    private boolean mScanning = false;
    private final Handler mHandler = new Handler();

    private final ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
    private ArrayAdapter<BluetoothDevice> mDeviceAdapter;
    private ProgressBar mScanProgress;
    private TextView mEmptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hud_device_list);
        // This is set first so that every exit other than a tapped device reports RESULT_CANCELED,
        // including the early finish when Bluetooth is off.
        setResult(RESULT_CANCELED);

        mScanProgress = (ProgressBar) findViewById(R.id.pb_hud_device_scan);
        mEmptyView = (TextView) findViewById(R.id.tv_hud_device_empty);
        // text1 is passed as the field id so the adapter fills it; getView then replaces it with
        // the device name, or the unknown label when the name is null, and puts the address in
        // text2.
        mDeviceAdapter = new ArrayAdapter<BluetoothDevice>(this, android.R.layout.simple_list_item_2, android.R.id.text1, mDevices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                BluetoothDevice device = getItem(position);
                String name = device.getName();
                ((TextView) view.findViewById(android.R.id.text1)).setText(name != null ? name : getString(R.string.hud_device_list_unknown));
                ((TextView) view.findViewById(android.R.id.text2)).setText(device.getAddress());
                return view;
            }
        };
        ListView listView = (ListView) findViewById(R.id.lv_hud_device);
        listView.setAdapter(mDeviceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Scanning stops before the activity finishes. The result carries the address
                // string, not the BluetoothDevice.
                scanLeDevice(false);
                Intent result = new Intent();
                result.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevices.get(position).getAddress());
                setResult(RESULT_OK, result);
                finish();
            }
        });
        findViewById(R.id.btn_hud_device_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanLeDevice(true);
            }
        });
        findViewById(R.id.btn_hud_device_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter or with Bluetooth off, the activity closes at once and mScanner stays
        // null, which makes every later scanLeDevice call return early.
        if (adapter == null || !adapter.isEnabled()) {
            finish();
            return;
        }
        mScanner = adapter.getBluetoothLeScanner();
        scanLeDevice(true);
    }

    @Override
    protected void onDestroy() {
        scanLeDevice(false);
        super.onDestroy();
    }

    private void scanLeDevice(boolean enable) {
        // Returning when the request already matches the current state lets onDestroy, the timer
        // and the scan button call this at any time. For example, a second tap on scan during a
        // running scan neither clears the list nor restarts the timer.
        if (mScanner == null || enable == mScanning) {
            return;
        }
        mScanning = enable;
        // A pending stop from an earlier scan is dropped, so a restarted scan gets its full ten
        // seconds.
        mHandler.removeCallbacks(mStopScanTask);
        if (enable) {
            mDevices.clear();
            mDeviceAdapter.notifyDataSetChanged();
            mEmptyView.setText(R.string.hud_device_list_scanning);
            mEmptyView.setVisibility(View.VISIBLE);
            mScanProgress.setVisibility(View.VISIBLE);
            mHandler.postDelayed(mStopScanTask, SCAN_PERIOD);
            mScanner.startScan(mScanCallback);
        } else {
            mScanner.stopScan(mScanCallback);
            mScanProgress.setVisibility(View.GONE);
            mEmptyView.setText(R.string.hud_device_list_empty);
            // After a scan, the empty text changes from the scanning message to the no-devices
            // message and shows only when nothing was found.
            mEmptyView.setVisibility(mDevices.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private final Runnable mStopScanTask = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false);
        }
    };

    private void addDevice(BluetoothDevice device) {
        // The same device can be reported more than once, so an address already in the list is
        // skipped.
        for (BluetoothDevice known : mDevices) {
            if (known.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        DLog.v("HudDeviceListActivity found " + device.getName() + " " + device.getAddress());
        mDevices.add(device);
        mDeviceAdapter.notifyDataSetChanged();
        mEmptyView.setVisibility(View.GONE);
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // The list and its adapter are changed only on the UI thread, so the result is handed
            // over with runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addDevice(result.getDevice());
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan is only logged; the progress bar stays until the timer stops the scan.
            DLog.w("HudDeviceListActivity scan failed : " + errorCode);
        }
    };
}
