/*
 * Lets the user view and manage the Bluetooth sound devices known to the HUD, by sending command
 * packets and reacting to event packets over the application's hudNetworkManager. onCreate
 * registers a packet filter, builds two list views backed by mPairedList and mFoundList, then
 * sends a scan command. Found-device, pairing, unpairing and custom text events arrive in
 * onPacketReceived, which moves devices between the two lists and refreshes both adapters. Tapping
 * a found device asks the HUD to pair it, and a paired row's info button asks it to unpair. The
 * connected device's name is kept in mConnectedDevice and returned to the calling activity when
 * the user goes back.
 */
package com.obdetia.xgps190.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cydevia.network.packet.HudNetwork;
import com.cydevia.network.packet.HudPacket;
import com.cydevia.network.packet.HudPacketFilter;
import com.cydevia.network.packet.command.BluetoothDisableCommandPacket;
import com.cydevia.network.packet.command.BluetoothEnableCommandPacket;
import com.cydevia.network.packet.command.BluetoothPairingCommandPacket;
import com.cydevia.network.packet.command.BluetoothScanCommandPacket;
import com.cydevia.network.packet.command.BluetoothUnPairingCommandPacket;
import com.cydevia.network.packet.command.CustomCommandPacket;
import com.cydevia.network.packet.event.BluetoothConnectionEventPacket;
import com.cydevia.network.packet.event.BluetoothDeviceFoundEventPacket;
import com.cydevia.network.packet.event.BluetoothDeviceListEventPacket;
import com.cydevia.network.packet.event.BluetoothPairingEventPacket;
import com.cydevia.network.packet.event.BluetoothSoundDevice;
import com.cydevia.network.packet.event.BluetoothStatusEventPacket;
import com.cydevia.network.packet.event.CustomEventPacket;
import com.obdetia.xgps190.R;
import com.obdetia.xgps190.XGPSApplication;
import com.obdetia.xgps190.common.XHUD;
import com.obdetia.xgps190.cydevia.network.HudNetworkManager;
import com.obdetia.xgps190.utils.DLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class HudBluetoothSettingActivity extends AppCompatActivity implements View.OnClickListener,
        HudNetworkManager.OnGattStateChangeListener,
        HudNetwork.OnPacketReceiveListener {

    protected static final String TAG = "hud DualActivity";
    /**
     * Extra key under which onBackPressed puts the connected device's name in the result intent.
     */
    public static final String KEY_CONNECTED_DEVICE = "connected_device";


    protected static final String BLUETOOTH_KEY_ADDRESS = "address";
    protected static final String BLUETOOTH_KEY_ISPAIRED = "ispaired";


    protected static final String PAIRED = "paired";
    protected static final String UNPAIRED = "unpaired";

    private ListView mBtListView;
    private HashMap<String, String> btList;
    private SimpleAdapter mBtListAdapter;

    private XGPSApplication mXgpsApplication = null;
    private Context mContext;
    private Button mbBack_btn;

    /**
     * Name, not address, of the device reported as connected. Found-device events and custom
     * messages set it; unpair and disconnect messages clear it. Null means there is no result to
     * return on back.
     */
    private String mConnectedDevice = null;

    private TextView mEventTxt;

    private LinearLayout mPairedLayout;
    private ListView mPairedListView;
    private DeviceListAdapter mPairedListAdapter;
    private ListView mFoundListView;
    private DeviceListAdapter mFoundListAdapter;

    private ProgressBar mScanDeviceProgress;
    private ProgressBar mWaitPairingProgress;

    private int mSelectList = -1;

    /**
     * These two lists are the same objects the adapters hold, so any add or remove here must be
     * followed by notifyDataSetChanged on the matching adapter for the rows to change.
     */
    private ArrayList<BluetoothSoundDevice> mPairedList = new ArrayList<>();
    private ArrayList<BluetoothSoundDevice> mFoundList = new ArrayList<>();

    /**
     * With a known device name the activity finishes with RESULT_OK and that name; otherwise
     * default back handling runs. The exit animation is set after either branch, so both leave
     * with the slide-to-right transition.
     */
    @Override
    public void onBackPressed() {
        // 상위 액티비티 데이터 전달
        DLog.v("onBackPressed : " + mConnectedDevice);
        if (mConnectedDevice != null) {
            Bundle bundle = new Bundle();
            bundle.putString(KEY_CONNECTED_DEVICE, mConnectedDevice);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            super.onBackPressed();
        }
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * searchBTDevices must run after initView, because it notifies the adapters and shows the scan
     * progress bar that initView creates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

        mContext = this;
        mXgpsApplication = (XGPSApplication) getApplication();

        loadSetting();
        initSetting();
        initView();
        searchBTDevices();
    }


    /**
     * Pending setting edits are written, and the listener is removed so HUD packets stop reaching
     * this activity once it is destroyed.
     */
    @Override
    protected void onDestroy() {
        saveSetting();
        mXgpsApplication.hudNetworkManager.unregisterOnPacketReceiveListener(this);
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        v.getId();
    }


    private void loadSetting() {
        SharedPreferences settings = mXgpsApplication.settings;
    }

    /**
     * commit writes the application's shared editor synchronously.
     */
    private void saveSetting() {
        mXgpsApplication.editor.commit();
    }


    /**
     * Only packet classes added to this filter are delivered to onPacketReceived, so any new event
     * type handled there must also be added here.
     */
    private void initSetting() {
        // 이벤트 설정
        HudPacketFilter filter = new HudPacketFilter();
        filter.addFilter(CustomEventPacket.class);

        filter.addFilter(BluetoothConnectionEventPacket.class);
        filter.addFilter(BluetoothDeviceFoundEventPacket.class);
        filter.addFilter(BluetoothPairingEventPacket.class);
        filter.addFilter(BluetoothStatusEventPacket.class);
        filter.addFilter(BluetoothDeviceListEventPacket.class);

        mXgpsApplication.hudNetworkManager.registerOnPacketReceiveListener(this, filter);
    }

    /**
     * The action bar's custom title view is set up before the content view. Its about and setup
     * buttons are hidden because this screen uses only the title.
     */
    private void initView() {
        // Set up the action bar.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // Show only the custom title view
        actionBar.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.title_layout);
        actionBar.setElevation(0);
        actionBar.setBackgroundDrawable(new
                ColorDrawable(ContextCompat.getColor(this, R.color.background_color)));

        TextView mTitleTextView = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title);
        mTitleTextView.setText(R.string.bluetooth_setting_title);
        getSupportActionBar().getCustomView().findViewById(R.id.navigation_about).setVisibility(View.GONE);
        getSupportActionBar().getCustomView().findViewById(R.id.navigation_setup).setVisibility(View.GONE);

        setContentView(R.layout.activity_hudbluetooth_setting);
        mPairedLayout = (LinearLayout) findViewById(R.id.ll_paired_layout);
        mPairedListView = (ListView) findViewById(R.id.lv_paired_device);
        // The adapter keeps a reference to mPairedList itself rather than a copy, which is why
        // list changes elsewhere appear after a notify.
        mPairedListAdapter = new DeviceListAdapter(mPairedList);
        mPairedListView.setAdapter(mPairedListAdapter);
        mFoundListView = (ListView) findViewById(R.id.lv_found_device);
        mFoundListAdapter = new DeviceListAdapter(mFoundList);
        mFoundListView.setAdapter(mFoundListAdapter);
        // Only the found list reacts to row taps. Paired rows act through their info button in
        // getView.
        mFoundListView.setOnItemClickListener(mBtFoundListClickListener);

        mScanDeviceProgress = (ProgressBar) findViewById(R.id.pb_scan_device);
        mWaitPairingProgress = (ProgressBar) findViewById(R.id.pb_wait_pairing);
    }


    /**
     * Both lists are emptied before the scan command, so this scan's results are not mixed with
     * stale rows. The spinner stays visible until a DISCOVERY_FINISHED or DISCOVERY_ERROR status
     * arrives.
     */
    private void searchBTDevices() {
        mPairedList.clear();
        mFoundList.clear();
        mPairedListAdapter.notifyDataSetChanged();
        mFoundListAdapter.notifyDataSetChanged();

        BluetoothScanCommandPacket packet = new BluetoothScanCommandPacket();
        packet.setEnable(true);
        mXgpsApplication.hudNetworkManager.sendPacket(packet);

        mScanDeviceProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Requests pairing by address with key certification turned off. The outcome comes back as a
     * BluetoothConnectionEventPacket with PAIRING_FINISHED.
     */
    private void setPairing(String address) {
        BluetoothPairingCommandPacket packet = new BluetoothPairingCommandPacket();
        packet.setKeyCertification(false);
        packet.setAddress(address);
        mXgpsApplication.hudNetworkManager.sendPacket(packet);
    }

    /**
     * The outcome comes back as a BluetoothConnectionEventPacket with UNPAIRED, which moves the
     * device back to the found list.
     */
    private void setUnPairing(String address) {
        BluetoothUnPairingCommandPacket packet = new BluetoothUnPairingCommandPacket();
        packet.setAddress(address);
        mXgpsApplication.hudNetworkManager.sendPacket(packet);
    }

    /**
     * Sends a free-text command to the HUD. Text replies arrive as CustomEventPacket and are
     * handled by handleCustomCommand.
     */
    private void setCustomCommand(String cmd) {
        CustomCommandPacket packet = new CustomCommandPacket();
        packet.setCustomCommand(cmd);
        mXgpsApplication.hudNetworkManager.sendPacket(packet);
    }

    /**
     * Used together with setBluetoothEnableCommand in the discovery-error dialog to switch the
     * HUD's Bluetooth off and, one second later, on again.
     */
    private void setBluetoothDisableCommand() {
        BluetoothDisableCommandPacket packet = new BluetoothDisableCommandPacket();
        mXgpsApplication.hudNetworkManager.sendPacket(packet);
    }

    private void setBluetoothEnableCommand() {
        BluetoothEnableCommandPacket packet = new BluetoothEnableCommandPacket();
        mXgpsApplication.hudNetworkManager.sendPacket(packet);
    }

    private void handleCustomCommand(String command) {
        // Matched with contains, so the message may carry a suffix; replace strips the prefix and
        // colon and leaves the device name. For "<CMD_CONNECTED_DEVICE>:Speaker", deviceName becomes
        // "Speaker". Devices are matched by name, not address.
        if (command.contains(XHUD.CMD_CONNECTED_DEVICE)) {
            String deviceName = command.replace(XHUD.CMD_CONNECTED_DEVICE + ":", "");

            Iterator<BluetoothSoundDevice> it = mPairedList.iterator();
            while (it.hasNext()) {
                BluetoothSoundDevice btSoundDevice = it.next();
                if (btSoundDevice.getName().equals(deviceName)) {
                    btSoundDevice.setConnected(true);
                    mConnectedDevice = btSoundDevice.getName();
                    // Stops at the first name match, so with two paired devices sharing a name,
                    // only the earlier one in the list is marked.
                    break;
                }
            }

            mPairedListAdapter.notifyDataSetChanged();

        } else if (command.equals(XHUD.CMD_CONNECTED)) {
            Iterator<BluetoothSoundDevice> it = mPairedList.iterator();
            while (it.hasNext()) {
                BluetoothSoundDevice btSoundDevice = it.next();
                btSoundDevice.setConnected(true);
                mConnectedDevice = btSoundDevice.getName();
            }

            mPairedListAdapter.notifyDataSetChanged();
        } else if (command.equals(XHUD.CMD_DISCONNECTED)) {
            Iterator<BluetoothSoundDevice> it = mPairedList.iterator();
            while (it.hasNext()) {
                BluetoothSoundDevice btSoundDevice = it.next();
                btSoundDevice.setConnected(false);
                mConnectedDevice = null;
            }

            mPairedListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPacketReceived(HudPacket packet) {
        if (packet instanceof CustomEventPacket) {
            CustomEventPacket recvPacket = (CustomEventPacket) packet;
            String message = recvPacket.getCustomEvent();
            DLog.v("**** custom message(activity) : " + message);
            handleCustomCommand(message);
        } else if (packet instanceof BluetoothConnectionEventPacket) {
            BluetoothConnectionEventPacket recvPacket = (BluetoothConnectionEventPacket) packet;
            BluetoothSoundDevice soundDevice = recvPacket.getSoundDevice();
            // The device is matched to the found list by address. Only when it is there is it
            // moved to the paired list and the paired section shown.
            if (recvPacket.getEvent() == BluetoothConnectionEventPacket.Event.PAIRING_FINISHED) {
                Log.e(TAG, "PAIRING_FINISHED BluetoothConnectionEventPacket : " + recvPacket.getSoundDevice().toString());
                int findPos = -1;
                for (int j = 0; j < mFoundList.size(); j++) {
                    if (soundDevice.getAddress().equals(mFoundList.get(j).getAddress())) {
                        findPos = j;
                        break;
                    }
                }
                // If the address is not in the found list, both lists stay unchanged, but the
                // spinner is still hidden and the follow-up commands are still sent.
                if (findPos >= 0) {
                    mPairedList.add(soundDevice);
                    mFoundList.remove(findPos);
                    mPairedLayout.setVisibility(View.VISIBLE);
                }
                mPairedListAdapter.notifyDataSetChanged();
                mFoundListAdapter.notifyDataSetChanged();
                mWaitPairingProgress.setVisibility(View.GONE);

                // Asks the HUD for its paired state and connected device. A reply starting with
                // CMD_CONNECTED_DEVICE lets handleCustomCommand mark the new row as connected.
                setCustomCommand(XHUD.CMD_PAIRED);
                setCustomCommand(XHUD.CMD_CONNECTED_DEVICE);
            } else if (recvPacket.getEvent() == BluetoothConnectionEventPacket.Event.UNPAIRED) {
                int findPos = -1;
                for (int j = 0; j < mPairedList.size(); j++) {
                    if (soundDevice.getAddress().equals(mPairedList.get(j).getAddress())) {
                        findPos = j;
                        break;
                    }
                }
                if (findPos >= 0) {
                    mPairedList.remove(findPos);
                    mConnectedDevice = null;
                    mFoundList.add(soundDevice);
                }
                // The paired section is hidden once its last device is gone.
                if (mPairedList.size() == 0) {
                    mPairedLayout.setVisibility(View.GONE);
                }
                mPairedListAdapter.notifyDataSetChanged();
                mFoundListAdapter.notifyDataSetChanged();
                mWaitPairingProgress.setVisibility(View.GONE);
            }
        } else if (packet instanceof BluetoothDeviceFoundEventPacket) {
            BluetoothDeviceFoundEventPacket recvPacket = (BluetoothDeviceFoundEventPacket) packet;
            BluetoothSoundDevice soundDevice = recvPacket.getSoundDevice();
            // The device's own paired flag decides which list it joins. A paired and connected
            // device also sets the name returned on back.
            if (soundDevice.isPaired()) {
                mPairedList.add(soundDevice);
                if (soundDevice.isConnected()) {
                    mConnectedDevice = soundDevice.getName();
                }
            } else {
                mFoundList.add(soundDevice);
            }

            // This branch only shows the paired section and never hides it; hiding happens in the
            // UNPAIRED branch.
            if (mPairedList.size() > 0) {
                mPairedLayout.setVisibility(View.VISIBLE);
            }

            mPairedListAdapter.notifyDataSetChanged();
            mFoundListAdapter.notifyDataSetChanged();
        } else if (packet instanceof BluetoothPairingEventPacket) {
            // Pairing events are only logged. List changes wait for the PAIRING_FINISHED
            // connection event.
            BluetoothPairingEventPacket recvPacket = (BluetoothPairingEventPacket) packet;

            Log.e(TAG, "BluetoothPairingEventPacket address : " + recvPacket.getAddress() + ", type : " + recvPacket.getType());
        } else if (packet instanceof BluetoothStatusEventPacket) {
            BluetoothStatusEventPacket recvPacket = (BluetoothStatusEventPacket) packet;

            Log.e(TAG, "BluetoothStatusEventPacket : " + recvPacket.getStatus());

            // The end of discovery only hides the scan spinner. Results already arrived as
            // separate found-device events.
            if (recvPacket.getStatus() == BluetoothStatusEventPacket.Status.DISCOVERY_FINISHED) {
                if (mScanDeviceProgress.getVisibility() == View.VISIBLE) {
                    mScanDeviceProgress.setVisibility(View.GONE);
                }
            } else if (recvPacket.getStatus() == BluetoothStatusEventPacket.Status.DISCOVERY_ERROR) {
                if (mScanDeviceProgress.getVisibility() == View.VISIBLE) {
                    mScanDeviceProgress.setVisibility(View.GONE);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.discovery_fail);


                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setBluetoothDisableCommand();
                        // The handler uses the main looper, so enabling Bluetooth again and
                        // leaving the screen run on the UI thread one second (1000 ms) after the
                        // disable command.
                        Handler mHandler = new Handler(Looper.getMainLooper());

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setBluetoothEnableCommand();
                                onBackPressed();
                            }
                        }, 1000);

                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();

            }
        } else if (packet instanceof BluetoothDeviceListEventPacket) {
            // The device list event is logged only and does not change either list.
            BluetoothDeviceListEventPacket recvPacket = (BluetoothDeviceListEventPacket) packet;
            Log.e(TAG, "BluetoothDeviceListEventPacket : " + recvPacket.getDeviceList());
        }
    }

    /**
     * The three connection-state callbacks below are empty, so the activity takes no action on
     * these changes.
     */
    @Override
    public void onActionStateChange(boolean enable) {

    }

    @Override
    public void onConnectionStateChange(boolean connected, int status) {

    }

    @Override
    public void onGattUnsupportUART() {

    }


    /**
     * Serves both lists from the same row layout, showing a live list given by reference. Paired
     * rows show a control area with an unpair button, and found rows hide it.
     */
    private class DeviceListAdapter extends BaseAdapter {
        ArrayList<BluetoothSoundDevice> deviceList;

        public DeviceListAdapter(ArrayList<BluetoothSoundDevice> deviceList) {
            this.deviceList = deviceList;
        }

        @Override
        public int getCount() {
            // A null or empty list reports zero rows, so the view shows nothing rather than
            // failing.
            if (deviceList == null || deviceList.size() == 0) {
                return 0;
            }

            return deviceList.size();
        }

        @Override
        public Object getItem(int position) {
            if (deviceList == null) {
                return null;
            }

            // position must lie in the list's range. ArrayList.get throws for any other index.
            return deviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the row position, so it does not stay tied to a device when the list
            // changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated and their child views looked up once, then reused through the
            // holder stored in the tag when the ListView recycles a row.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.found_bluetooth_cell, null);
                holder = new ViewHolder();
                holder.tvDeviceName = (TextView) convertView.findViewById(R.id.tv_device_name);
                holder.tvConnectionStatus = (TextView) convertView.findViewById(R.id.tv_connection_status);
                holder.controlLayout = (RelativeLayout) convertView.findViewById(R.id.layout_control);
                holder.btnInfo = (ImageButton) convertView.findViewById(R.id.btn_info);
                // The icon tint is applied only at inflation, and recycled rows keep it.
                holder.btnInfo.setColorFilter(getResources().getColor(R.color.xhud_bluetooth_text_color), PorterDuff.Mode.MULTIPLY);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final BluetoothSoundDevice item = deviceList.get(position);
            // The listener is set again on every bind because a recycled row may now show another
            // device. The final item gives each listener the device for this position.
            holder.btnInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.unpair_message);

                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Sends the CMD_UNPAIR text and then the unpair command for this
                            // address. The spinner stays visible until the UNPAIRED event hides
                            // it.
                            setCustomCommand(XHUD.CMD_UNPAIR);
                            setUnPairing(item.getAddress());
                            mWaitPairingProgress.setVisibility(View.VISIBLE);
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });
            holder.tvDeviceName.setText(item.getName());
            // The status text is cleared explicitly, or a recycled row could keep showing
            // "connected" for an unconnected device.
            if (item.isConnected()) {
                holder.tvConnectionStatus.setText(R.string.connected);
            } else {
                holder.tvConnectionStatus.setText("");
            }

            // The control area, and with it the unpair button, is visible only for paired devices.
            if (item.isPaired()) {
                holder.controlLayout.setVisibility(View.VISIBLE);
            } else {
                holder.controlLayout.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class ViewHolder {
            public TextView tvDeviceName;
            public TextView tvConnectionStatus;
            public RelativeLayout controlLayout;
            public ImageButton btnInfo;
        }
    }

    /**
     * Tapping a found device requests pairing by address. The size check skips any position beyond
     * the current found list, and the spinner stays visible until PAIRING_FINISHED.
     */
    private ListView.OnItemClickListener mBtFoundListClickListener = new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position < mFoundList.size()) {
                BluetoothSoundDevice device = mFoundList.get(position);
                setPairing(device.getAddress());
                mWaitPairingProgress.setVisibility(View.VISIBLE);
            }
        }
    };
}
