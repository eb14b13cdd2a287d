/*
 * Shows the Wi-Fi networks a HUD device can see and lets the user connect it to one, using text
 * commands and events sent over the HUD packet link. onCreate registers for CustomEventPacket
 * events, builds the list UI and sends a scan command. Replies go from onPacketReceived to
 * handleCustomCommand and then to parseWiFiList, which buffers SSID entries in mScannedList until
 * a batch ends and then merges them into mAvailableList, the list WifiListAdapter draws. Tapping a
 * row sends a connect command, asking first for a password if the network is secured. Back sends a
 * scan-stop command and returns the connected SSID, if one is known, as the activity result.
 */
package com.obdetia.xgps190.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydevia.network.packet.HudNetwork;
import com.cydevia.network.packet.HudPacket;
import com.cydevia.network.packet.HudPacketFilter;
import com.cydevia.network.packet.command.CustomCommandPacket;
import com.cydevia.network.packet.event.CustomEventPacket;
import com.obdetia.xgps190.R;
import com.obdetia.xgps190.XGPSApplication;
import com.obdetia.xgps190.common.XHUD;
import com.obdetia.xgps190.cydevia.network.HudNetworkManager;
import com.obdetia.xgps190.utils.DLog;

import java.util.ArrayList;

public class HudWifiSettingActivity extends AppCompatActivity implements View.OnClickListener,
        HudNetworkManager.OnGattStateChangeListener, HudNetwork.OnPacketReceiveListener {

    /**
     * Extra key under which onBackPressed returns the SSID the HUD is connected to.
     */
    public static final String KEY_CONNECTED_WIFI = "connected_wifi";
    private XGPSApplication mXgpsApplication = null;
    private Context mContext;
    /**
     * Stays null until a connection is confirmed by a CMD_CONNECTED_WIFI event or an
     * "R"-terminated batch; onBackPressed only returns a result when it is set.
     */
    private String mConnectedWifi = null;

    private ProgressBar mScanDeviceProgress;
    private ProgressBar mWaitPairingProgress;
    private ListView mScannedListView;
    private WifiListAdapter mScannedListAdapter;

    /**
     * Buffer for entries parsed from a batch that may span several event messages; it is cleared
     * once an "L" or "R" token ends the batch.
     */
    private ArrayList<WifiSignal> mScannedList = new ArrayList<>();
    /**
     * Backs the adapter directly, so every change must be followed by notifyDataSetChanged; a
     * connected network is kept at index 0.
     */
    private ArrayList<WifiSignal> mAvailableList = new ArrayList<>();

    private HandlerThread handlerThread;
    private Handler parseHandler;


    @Override
    public void onBackPressed() {
        DLog.v("onBackPressed : " + mConnectedWifi);
        // Stops the device-side scan whether or not a network was chosen.
        setCustomCommand(XHUD.CMD_WIFI_SCAN_STOP);
        // With a known connection the caller receives RESULT_OK and the SSID; otherwise the
        // default back handling closes the activity without setting that result.
        if (mConnectedWifi != null) {
            Bundle bundle = new Bundle();
            bundle.putString(KEY_CONNECTED_WIFI, mConnectedWifi);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            super.onBackPressed();
        }
        // Runs after finish so the exit plays as a slide back to the right, mirroring the entry
        // animation in onCreate.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        mContext = this;
        mXgpsApplication = (XGPSApplication) getApplication();

        // Listeners are registered before the scan command goes out so that its replies reach
        // onPacketReceived, and initView must run before scanWifiSignal because that method uses
        // the adapter and the progress bar.
        initSetting();
        initView();

        scanWifiSignal();
        handlerThread = new HandlerThread("Wifi List Parsing Thread");
        handlerThread.start();

        // The handler runs on the background looper but posts all work back to the UI thread,
        // because parseWiFiList and notifyDataSetChanged touch views and the adapter's list. what
        // 0 carries a string to parse and what 1 only refreshes the list.
        parseHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                final String command = (String) msg.obj;
                final int what = msg.what;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (what == 0) {
                            parseWiFiList(command);
                        } else if (what == 1){
                            DLog.v("handleMessage what = 1 ");
                            mScannedListAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the parsing thread's looper and then detaches both listeners so no events arrive
        // for a destroyed activity.
        handlerThread.quit();
        mXgpsApplication.hudNetworkManager.unregisterOnPacketReceiveListener(this);
        mXgpsApplication.hudNetworkManager.hudNetworkManager.unregisterGattStateChangeListener(this);
    }

    @Override
    public void onClick(View v) {

    }

    private void initSetting() {
        // The filter limits delivery to CustomEventPacket, which is the only type onPacketReceived
        // handles.
        HudPacketFilter filter = new HudPacketFilter();
        filter.addFilter(CustomEventPacket.class);
        mXgpsApplication.hudNetworkManager.registerOnPacketReceiveListener(this, filter);
        mXgpsApplication.hudNetworkManager.registerGattStateChangeListener(this);
    }

    private void initView() {
        // Replaces the action bar with a custom title view and hides its about and setup buttons,
        // which this screen does not use.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.title_layout);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.background_color)));
        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.title)).setText(R.string.wifi_setting_title);
        getSupportActionBar().getCustomView().findViewById(R.id.navigation_about).setVisibility(View.GONE);
        getSupportActionBar().getCustomView().findViewById(R.id.navigation_setup).setVisibility(View.GONE);

        setContentView(R.layout.activity_hudwifi_setting);
        mScannedListView = (ListView) findViewById(R.id.lv_available_device);
        // The adapter holds a reference to mAvailableList rather than a copy, so list edits
        // elsewhere show up after a notify.
        mScannedListAdapter = new WifiListAdapter(mAvailableList);
        mScannedListView.setAdapter(mScannedListAdapter);
        mScannedListView.setOnItemClickListener(mWifiListClickListener);
        mScanDeviceProgress = (ProgressBar) findViewById(R.id.pb_scan_device);
        mWaitPairingProgress = (ProgressBar) findViewById(R.id.pb_wait_pairing);

    }

    private void scanWifiSignal() {
        // Empties the shown list before a new scan; the spinner stays visible until parseWiFiList
        // receives an "L"-terminated batch.
        mAvailableList.clear();
        mScannedListAdapter.notifyDataSetChanged();
        setCustomCommand(XHUD.CMD_WIFI_SCAN);
        mScanDeviceProgress.setVisibility(View.VISIBLE);
    }

    private void setCustomCommand(String command) {
        // Every command to the device travels as the text of a CustomCommandPacket.
        CustomCommandPacket packet = new CustomCommandPacket();
        packet.setCustomCommand(command);
        mXgpsApplication.hudNetworkManager.sendPacket(packet);
    }

    private void handleCustomCommand(String message) {
        // Checks use contains and the first match wins, so their order decides which branch
        // handles a message that matches several prefixes.
        if (message.contains(XHUD.CMD_CONNECTED_WIFI)) {
            // For example "<CMD_CONNECTED_WIFI>:Home" becomes "Home", which is then looked up by
            // exact SSID.
            String connectedWifi = message.replace(XHUD.CMD_CONNECTED_WIFI + ":", "");
            for (WifiSignal wifiSignal : mAvailableList) {
                if (wifiSignal.getSsid().equals(connectedWifi)) {
                    wifiSignal.setConnected(true);
                    mConnectedWifi = wifiSignal.getSsid();
                    // Moves the match to the top; the break right after editing the list keeps the
                    // for-each loop from iterating a modified list and throwing
                    // ConcurrentModificationException.
                    mAvailableList.remove(wifiSignal);
                    mAvailableList.add(0, wifiSignal);
                    break;
                }
            }
            mScannedListAdapter.notifyDataSetChanged();
        } else if (message.contains(XHUD.CMD_WIFI_CONNECT_TIMEOUT)) {
            // A connect attempt timed out, so only the waiting spinner is hidden.
            mWaitPairingProgress.setVisibility(View.GONE);
        } else if (message.contains(XHUD.CMD_SSID)) {
            parseWiFiList(message);
        }
    }

    /**
     * Parses one batch message. After the CMD_SSID prefix is removed, the text is split on "|"
     * into entries shaped like name(level[,security][,Con]), plus an optional terminating token.
     * "L" ends a scan listing, and "R" ends a reply to a connection change.
     */
    private void parseWiFiList(final String command) {
        String[] splitWifiList = command.replace(XHUD.CMD_SSID, "").split("\\|");
        DLog.v("parseWifiList : " + splitWifiList.length);
        boolean isLastMessage = false;
        boolean isChangeConnection = false;
        for (String data : splitWifiList) {
            if (data.equals("L")) {
                isLastMessage = true;
            } else if (data.equals("R")) {
                isLastMessage = true;
                isChangeConnection = true;
            } else {
                WifiSignal wifiSignal = new WifiSignal();
                // Everything before the first "(" is the SSID. For example "Home(-45,WPA2,Con)"
                // gives ssid "Home" and array ["-45","WPA2","Con"].
                wifiSignal.setSsid(data.split("\\(")[0]);
                String[] array = data.split("\\(")[1].replaceAll("\\)", "").split(",");
                int level = 0;
                try {
                    // A level that is not numeric is logged and left at 0.
                    level = Integer.parseInt(array[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                wifiSignal.setLevel(level);
                if (array.length > 1) {
                    // With exactly two fields the second is either "Con" or a security label.
                    // "Cafe(-70,Con)" is an open, connected network, while "Lab(-60,WPA2)" is a
                    // secured one.
                    if (array[1].equals("Con")) {
                        wifiSignal.setConnected(true);
                    } else {
                        wifiSignal.setHasSecurity(true);
                        wifiSignal.setSecurity(array[1]);
                        if ((array.length > 2) && (array[2].equals("Con"))) {
                            wifiSignal.setConnected(true);
                        }
                    }
                }
                mScannedList.add(wifiSignal);
            }
        }
        DLog.v("mScannedList : " + mScannedList.size() + ", isLastMessage : " + isLastMessage + ", isChangeConnection : " + isChangeConnection);
        // With no terminating token the entries stay buffered for the next message, and the list
        // on screen is left unchanged.
        if (!isLastMessage) {
            return;
        }

        if (isChangeConnection) {
            // In an "R" batch the first buffered entry names the newly connected network. The head
            // of the shown list is assumed to be the old connection and is unmarked before the new
            // one is moved to index 0.
            WifiSignal wifiSignal = mScannedList.get(0);
            if (mAvailableList.size() > 0)
                mAvailableList.get(0).setConnected(false);
            for (WifiSignal ws : mAvailableList) {
                if (wifiSignal.getSsid().equals(ws.getSsid())) {
                    mConnectedWifi = ws.getSsid();
                    mAvailableList.remove(ws);
                    ws.setConnected(true);
                    mAvailableList.add(0, ws);
                    break;
                }
            }
            mScannedListAdapter.notifyDataSetChanged();
            // The connection change is complete, so the spinner shown by the row click is hidden.
            mWaitPairingProgress.setVisibility(View.GONE);
            mScannedList.clear();
        } else {
            mScanDeviceProgress.setVisibility(View.GONE);
            // Merges a completed scan. contains compares by SSID only, so networks already shown
            // are skipped, connected ones go to the front and others are appended.
            for (WifiSignal wifiSignal : mScannedList) {
                if (!mAvailableList.contains(wifiSignal)) {
                    if (wifiSignal.getConnected()) {
                        mAvailableList.add(0, wifiSignal);
                    } else {
                        mAvailableList.add(wifiSignal);
                    }
                }
            }
            DLog.v("mAvailableList : " + mAvailableList.size());
            mScannedList.clear();
            mScannedListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActionStateChange(boolean state) {

    }

    @Override
    public void onConnectionStateChange(boolean connected, int status) {

    }

    @Override
    public void onGattUnsupportUART() {

    }

    @Override
    public void onPacketReceived(HudPacket hudPacket) {
        // Only custom events carry the Wi-Fi protocol text; other packet types are ignored.
        if (hudPacket instanceof CustomEventPacket) {
            String message = ((CustomEventPacket) hudPacket).getCustomEvent();
            DLog.v("**** custom message(WIFI) : " + message);
            handleCustomCommand(message);
        }
    }


    private AdapterView.OnItemClickListener mWifiListClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The bounds check ignores clicks on positions the list no longer holds.
            if (position < mAvailableList.size()) {
                final WifiSignal wifiSignal = mAvailableList.get(position);
                // A secured network needs a password, so a dialog with a text field collects it
                // before any command is sent.
                if (wifiSignal.getHasSecurity()) {
                    final EditText edittext = new EditText(mContext);
                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

                    alert.setTitle(R.string.app_name);
                    alert.setMessage(String.format(getResources().getString(R.string.enter_wifi_password), wifiSignal.getSsid()));
                    alert.setView(edittext);

                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Sends the SSID and password separated by "|" and shows the spinner
                            // until a timeout or an "R" batch hides it.
                            setCustomCommand(XHUD.CMD_CONNECT_WIFI + wifiSignal.getSsid() + "|" + edittext.getText().toString());
                            mWaitPairingProgress.setVisibility(View.VISIBLE);
                            dialog.dismiss();
                        }
                    });

                    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });

                    alert.show();

                } else {
                    // An open network is joined with the bare SSID and no password field.
                    setCustomCommand(XHUD.CMD_CONNECT_WIFI + mAvailableList.get(position).getSsid());
                    mWaitPairingProgress.setVisibility(View.VISIBLE);
                }
            }
        }
    };



    /**
     * One network entry from a scan. security stays "" for open networks, which is also what the
     * list shows as their status.
     */
    private class WifiSignal {
        private String ssid = "";
        private int level = 0;
        private boolean isConnected = false;
        private boolean hasSecurity = false;
        private String security = "";

        String getSsid() {
            return ssid;
        }

        void setSsid(String ssid) {
            this.ssid = ssid;
        }

        int getLevel() {
            return level;
        }

        void setLevel(int level) {
            this.level = level;
        }

        boolean getConnected() {
            return isConnected;
        }

        void setConnected(boolean connected) {
            isConnected = connected;
        }

        boolean getHasSecurity() {
            return hasSecurity;
        }

        void setHasSecurity(boolean hasSecurity) {
            this.hasSecurity = hasSecurity;
        }

        String getSecurity() {
            return security;
        }

        void setSecurity(String security) {
            this.security = security;
        }

        /**
         * Identity is by SSID alone, so the merge in parseWiFiList treats rescans of the same
         * network as duplicates even if level or security differ.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof WifiSignal && ssid.equals(((WifiSignal) o).ssid);
        }

        @Override
        public int hashCode() {
            return ssid.hashCode();
        }
    }

    private class WifiListAdapter extends BaseAdapter {
        ArrayList<WifiSignal> wifiList;

        public WifiListAdapter(ArrayList<WifiSignal> wifiList) {
            this.wifiList = wifiList;
        }

        @Override
        public int getCount() {
            // Reports 0 for both a null and an empty list.
            if (wifiList == null || wifiList.size() == 0) {
                return 0;
            } else {
                return wifiList.size();
            }
        }

        @Override
        public Object getItem(int position) {
            if (wifiList == null) {
                return null;
            } else {
                return wifiList.get(position);
            }
        }

        @Override
        public long getItemId(int position) { return position; }

        /**
         * Uses the ViewHolder pattern: a row is inflated and its child views looked up only once,
         * and recycled rows reuse the holder stored in the tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.found_bluetooth_cell, null);
                viewHolder = new ViewHolder();
                viewHolder.wirelessIcon = (ImageView) convertView.findViewById(R.id.iv_wireless_icon);

                viewHolder.tvDeviceName = (TextView) convertView.findViewById(R.id.tv_device_name);
                viewHolder.tvConnectionStatus = (TextView) convertView.findViewById(R.id.tv_connection_status);
                viewHolder.controlLayout = (RelativeLayout) convertView.findViewById(R.id.layout_control);
                viewHolder.btnInfo = (ImageButton) convertView.findViewById(R.id.btn_info);
                // The shared cell layout's control area is hidden and its icon set to the Wi-Fi
                // logo once, at inflation, because these never change per row.
                viewHolder.controlLayout.setVisibility(View.GONE);
                viewHolder.wirelessIcon.setImageResource(R.drawable.wifi_logo);

                viewHolder.divider = convertView.findViewById(R.id.divider);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            final WifiSignal wifiSignal = wifiList.get(position);
            // The divider shows only under a connected first row, separating the current network
            // from the rest.
            if (position == 0 && wifiSignal.getConnected()) {
                viewHolder.divider.setVisibility(View.VISIBLE);
            } else {
                viewHolder.divider.setVisibility(View.GONE);
            }

            // The listener is reset on each bind because recycled rows may hold one from an
            // earlier position. Confirming the dialog only shows the waiting spinner.
            viewHolder.btnInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
                    alertBuilder.setTitle(R.string.app_name);
                    alertBuilder.setMessage(R.string.unpair_message);

                    alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mWaitPairingProgress.setVisibility(View.VISIBLE);
                            dialog.dismiss();
                        }
                    });

                    alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertBuilder.show();
                }
            });

            viewHolder.tvDeviceName.setText(wifiSignal.getSsid());
            // A connected row shows the connected label and any other row shows its security
            // label, which is blank for open networks.
            if (wifiSignal.getConnected()) {
                viewHolder.tvConnectionStatus.setText(R.string.connected);
            } else {
                viewHolder.tvConnectionStatus.setText(wifiSignal.getSecurity());
            }

            return convertView;
        }

        /**
         * Holds the row's child views so getView does not search for them each time a row is
         * bound.
         */
        private class ViewHolder {
            ImageView wirelessIcon;
            TextView tvDeviceName;
            TextView tvConnectionStatus;
            RelativeLayout controlLayout;
            ImageButton btnInfo;
            View divider;
        }
    }
}
