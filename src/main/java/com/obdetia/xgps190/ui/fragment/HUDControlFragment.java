/*
 * Runs a control screen for a head-up display reached over Bluetooth LE: buttons, toggles and seek
 * bars become command packets sent through the application's hudNetworkManager, and packets from
 * the HUD come back through onPacketReceived. When the network service reports itself available,
 * setupPacketReceiver registers the listeners and connectBLE reconnects to a saved address. After
 * GATT connects, a UART check packet is sent; the first UartConnectionEventPacket applies the
 * stored settings and marks the HUD connected, and later ones re-arm a heartbeat timer whose
 * expiry marks it disconnected. Screen mirroring switches the HUD into cast mode 2 or 4, gets
 * screen-capture permission and messages the bound CydeviaCastService, while WifiConnectThread may
 * join the phone to the HUD's hotspot. The chosen aviation mode, the last mode packet, the capture
 * grant and the Wi-Fi thread are shared across these paths.
 */
package com.obdetia.xgps190.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cydevia.cast.CydeviaCastService;
import com.cydevia.network.packet.HudNetwork;
import com.cydevia.network.packet.HudPacket;
import com.cydevia.network.packet.HudPacketFilter;
import com.cydevia.network.packet.command.CustomCommandPacket;
import com.cydevia.network.packet.command.DisplayBrightnessCommandPacket;
import com.cydevia.network.packet.command.DisplayTimeCommandPacket;
import com.cydevia.network.packet.command.FullScreenCommandPacket;
import com.cydevia.network.packet.command.HudDisconnectCommandPacket;
import com.cydevia.network.packet.command.HudHotspotBasebandCommandPacket;
import com.cydevia.network.packet.command.KeepAliveCommandPacket;
import com.cydevia.network.packet.command.KeyStoneCommandPacket;
import com.cydevia.network.packet.command.CydeviaModeCommandPacket;
import com.cydevia.network.packet.command.SystemTimeCommandPacket;
import com.cydevia.network.packet.command.UartConnectionCheckCommandPacket;
import com.cydevia.network.packet.command.WifiSTAModeCommandPacket;
import com.cydevia.network.packet.event.CustomEventPacket;
import com.cydevia.network.packet.event.HudVersionEventPacket;
import com.cydevia.network.packet.event.UartConnectionEventPacket;
import com.cydevia.network.packet.event.WifiSTAStatusEventPacket;
import com.obdetia.xgps190.R;
import com.obdetia.xgps190.XGPSApplication;
import com.obdetia.xgps190.common.CommonValue;
import com.obdetia.xgps190.common.XHUD;
import com.obdetia.xgps190.cydevia.IPacketHandle;
import com.obdetia.xgps190.cydevia.network.HudDeviceListActivity;
import com.obdetia.xgps190.cydevia.network.HudError;
import com.obdetia.xgps190.cydevia.network.HudNetworkManager;
import com.obdetia.xgps190.ui.activity.HudBluetoothSettingActivity;
import com.obdetia.xgps190.ui.activity.HudWifiSettingActivity;
import com.obdetia.xgps190.ui.activity.MainActivity;
import com.obdetia.xgps190.ui.activity.SoftwareUpdateActivity;
import com.obdetia.xgps190.ui.dialog.HotspotLoginDialog;
import com.obdetia.xgps190.utils.DLog;
import com.obdetia.xgps190.utils.SharedPrefHelper;
import com.uncopt.android.widget.text.justify.JustifiedTextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as its own click, GATT-state, packet and seek-bar listener, so every callback below runs
 * against the same fields and views.
 */
public class HUDControlFragment extends BaseFragment
		implements View.OnClickListener, HudNetworkManager.OnGattStateChangeListener,
		HudNetwork.OnPacketReceiveListener, SeekBar.OnSeekBarChangeListener {
	private static String TAG = "HUDControl";
	/**
	 * Cached instance handed out by newInstance; the constructor also writes it, so the most
	 * recently constructed fragment is the one returned, and reset() clears it so the next
	 * newInstance builds a fresh fragment.
	 */
	private static HUDControlFragment hudControlFragment = null;
	
	private TextView mNotSupportedView;
	private JustifiedTextView mHudInfoTextView;
	private ViewPager hudImageViewPager;
	private RadioButton mPage1;
	private RadioButton mPage2;
	private RadioButton mPage3;
	private Button mInfoButton;
	private ToggleButton mConnectButton;
	private LinearLayout mBluetoothSettings;
	private LinearLayout mWifiSettings;
	private TextView mConnectedDevice;
	private TextView mConnectedWifi;
	private RadioGroup mAviationGroup;
	private RadioGroup mMirroringGroup;
	private RadioButton mAhrsButton;
	private RadioButton mTrafficButton;
	private RadioButton mEfbButton;
	private RadioButton mLocalNetworkButton;
	private RadioButton mGreenButton;
	private RadioButton mYellowButton;
	private ToggleButton mZeroAdjustButton;
	private Button mZoomInButton;
	private Button mZoomOutButton;
	private ToggleButton mScreenOnOffButton;
	private SeekBar mMinBrightness;
	private SeekBar mKeystone;
	private ToggleButton mScreenRotateButton;
	
	/**
	 * Aviation modes kept in mCurrentAviationMode; -1 means nothing chosen yet. Because the
	 * fragment instance is reused, the value outlives view recreation and initializeUI re-checks
	 * the matching radio button from it.
	 */
	private static final int MODE_NONE = -1;
	private static final int MODE_AHRS = 0;
	private static final int MODE_TRAFFIC = 1;
	private static final int MODE_EFB_APP = 2;
	private static final int MODE_LOCAL_NETWORK = 3;
	private int mCurrentAviationMode = MODE_NONE;

	public static void reset() {
		hudControlFragment = null;
	}

	public static HUDControlFragment newInstance() {
		if (hudControlFragment == null)
			hudControlFragment = new HUDControlFragment();
		return hudControlFragment;
	}

	public HUDControlFragment() {
		hudControlFragment = this;
	}

	// bluetooth
	private static final int REQUEST_SELECT_DEVICE = 1;
	/**
	 * Request codes 1 to 5 sent with startActivityForResult; each must stay distinct because
	 * onActivityResult tells the replies apart only by this number.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_XHUD_BLUETOOTH_DEVICE = 3;

	// image
	private int[] mHudResourceImages = { R.drawable.xhud10001, R.drawable.xhud10002, R.drawable.xhud10003 };


	private XGPSApplication mXgpsApplication = null;
	/**
	 * Selects which control set setEnableControls switches: every control on connection changes,
	 * the HUD-drawn graphics controls on mirroring changes, and the colour/zero versus zoom split
	 * on AHRS/traffic changes.
	 */
	private static final int MODE_CONNECTION_CHANGED = 0;
	private static final int MODE_MIRRORING_CHANGED = 1;
	private static final int MODE_XHUD_GRAPHICS_CHANGED = 2;



	/**
	 * Created by startCydeviaCast in onCreateView and used again to unbind in onDestroyView.
	 */
	private ServiceConnection castServiceConnection = null;
	private static final int REQUEST_MEDIA_PROJECTION = 4;
	private static final int REQUEST_XHUD_WIFI= 5;
	/**
	 * Screen-capture grant returned for REQUEST_MEDIA_PROJECTION; while intentResultData is null,
	 * setCast sends nothing and ensureMediaProjectionPermission asks the user again.
	 */
	private int intentResultCode = 0;
	private Intent intentResultData = null;

	private boolean mIsGotConnectionEvent = false;
	/**
	 * Set true when connectBLE starts an attempt and cleared by onConnectionStateChange; the 3 s
	 * check in connectBLE reads it to tell whether any GATT state callback arrived.
	 */
	private boolean mGattCallbackCheck = false;

	/**
	 * Created in onCreateView on the UI thread, so the heartbeat runnable posted to it touches
	 * views on that thread.
	 */
	private Handler mHUDCheckHandler;

	/**
	 * Maps an incoming packet's exact class to its handler; setupPacketReceiver also turns the
	 * keys into the packet filter.
	 */
	private HashMap<Class, IPacketHandle> hudPacketHandler = new HashMap<Class, IPacketHandle>();

	/**
	 * Last mode packet sent by the cast methods; getCydeviaCastMode reads its mode to decide
	 * whether a cast has to be stopped.
	 */
	private CydeviaModeCommandPacket mCydeviaModeCommandPacket;

    private WifiConnectThread wifiConnectThread;

	/**
	 * Heartbeat monitoring for BLE device.
	 */
	private Runnable mHudHeartBeatTask = new Runnable() {
		@Override
		public void run() {
			updateHudStatus(false);
		}
	};

	/**
	 * Builds the view and wires every listener, then brings enabled states, radio checks and the
	 * keystone bar in line with the application's connection flag and the mode kept on this
	 * instance.
	 */
	@Override
	protected View initializeUI() {
		LayoutInflater li = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.fragment_hudcontrol, null);

		mNotSupportedView = (TextView) v.findViewById(R.id.tv_not_supported);
		mHudInfoTextView = (JustifiedTextView) v.findViewById(R.id.tv_hudinformation);
		mHudInfoTextView.setMovementMethod(LinkMovementMethod.getInstance());
		mPage1 = (RadioButton) v.findViewById(R.id.page1);
		mPage2 = (RadioButton) v.findViewById(R.id.page2);
		mPage3 = (RadioButton) v.findViewById(R.id.page3);

		hudImageViewPager = (ViewPager) v.findViewById(R.id.xhud_pager);
		ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(mActivity);
		hudImageViewPager.setAdapter(pagerAdapter);
		hudImageViewPager.addOnPageChangeListener(mHudImageIndicatorListener);

		mInfoButton = (Button) v.findViewById(R.id.btn_xhud_update);
		mInfoButton.setOnClickListener(this);

		mConnectButton = (ToggleButton) v.findViewById(R.id.btn_connect_hud);
		mConnectButton.setOnClickListener(this);

		mBluetoothSettings = (LinearLayout) v.findViewById(R.id.ll_btsetting);
		mBluetoothSettings.setOnClickListener(this);

		mWifiSettings = (LinearLayout) v.findViewById(R.id.ll_wifisetting);
		mWifiSettings.setOnClickListener(this);

		mConnectedDevice = (TextView) v.findViewById(R.id.tv_connected_device);
		mConnectedWifi = (TextView) v.findViewById(R.id.tv_connected_wifi);

		mAviationGroup = (RadioGroup) v.findViewById(R.id.rg_aviation);
		mMirroringGroup = (RadioGroup) v.findViewById(R.id.rg_mirroring);

		mAhrsButton = (RadioButton) v.findViewById(R.id.btn_ahrs);
		mAhrsButton.setOnClickListener(this);

		mTrafficButton = (RadioButton) v.findViewById(R.id.btn_traffic);
		mTrafficButton.setOnClickListener(this);

		mEfbButton = (RadioButton) v.findViewById(R.id.btn_efb);
		mEfbButton.setOnClickListener(this);

		mLocalNetworkButton = (RadioButton) v.findViewById(R.id.btn_local_network);
		mLocalNetworkButton.setOnClickListener(this);

		mGreenButton = (RadioButton) v.findViewById(R.id.btn_green);
		mGreenButton.setOnClickListener(this);

		mYellowButton = (RadioButton) v.findViewById(R.id.btn_yellow);
		mYellowButton.setOnClickListener(this);

		mZeroAdjustButton = (ToggleButton) v.findViewById(R.id.tbtn_zero_adj);
		mZeroAdjustButton.setOnClickListener(this);

		mZoomOutButton = (Button) v.findViewById(R.id.btn_zoom_out);
		mZoomOutButton.setOnClickListener(this);

		mZoomInButton = (Button) v.findViewById(R.id.btn_zoom_in);
		mZoomInButton.setOnClickListener(this);

		mScreenOnOffButton = (ToggleButton) v.findViewById(R.id.tbtn_screen_on_off);
		mScreenOnOffButton.setOnClickListener(this);

		mMinBrightness = (SeekBar) v.findViewById(R.id.sb_brightness);
		mMinBrightness.setOnSeekBarChangeListener(this);
		mKeystone = (SeekBar) v.findViewById(R.id.sb_keystone);
		mKeystone.setOnSeekBarChangeListener(this);

		mScreenRotateButton = (ToggleButton) v.findViewById(R.id.tbtn_screen_reverse);
		mScreenRotateButton.setOnClickListener(this);

		setEnableControls(mXgpsApplication.isHudConnect(), MODE_CONNECTION_CHANGED);

		mConnectButton.setChecked(mXgpsApplication.isHudConnect());
		// Below API 21 the screen-capture API used for mirroring does not exist, so a notice is
		// shown instead.
		if (Build.VERSION.SDK_INT < 21) {
			mNotSupportedView.setVisibility(View.VISIBLE);
		}

		// Both groups are cleared first so only the restored mode's button ends up checked; EFB
		// and local network restore the check only, leaving the graphics controls as the
		// connection state set them.
		mAviationGroup.clearCheck();
		mMirroringGroup.clearCheck();

		if (mCurrentAviationMode != MODE_NONE) {
			switch (mCurrentAviationMode) {
				case MODE_AHRS:
					mAhrsButton.setChecked(true);
					setEnableControls(true, MODE_XHUD_GRAPHICS_CHANGED);
					break;
				case MODE_TRAFFIC:
					mTrafficButton.setChecked(true);
					setEnableControls(false, MODE_XHUD_GRAPHICS_CHANGED);
					break;
				case MODE_EFB_APP:
					mEfbButton.setChecked(true);
					break;
				case MODE_LOCAL_NETWORK:
					mLocalNetworkButton.setChecked(true);
					break;
			}
		}

		// A negative stored keystone means the screen is reversed. With M as MAX_KEYSTONE, a
		// stored -0.25M gives M - 0.25M = 0.75M, so the bar shows 75% of its max, which is the
		// inverse of the reversed formula in onProgressChanged.
		float keyston = SharedPrefHelper.getFloat(getActivity(), CommonValue.PREF_KEY_KEYSTON_VALUE, 0);
		if (keyston < 0)
			keyston = XGPSApplication.MAX_KEYSTONE - keyston * -1;
		mKeystone.setProgress((int) (keyston * mKeystone.getMax() / XGPSApplication.MAX_KEYSTONE));

		return v;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The application and the handler must exist before initializeUI reads the connection flag
		// and before any service or heartbeat callback can run.
		mXgpsApplication = (XGPSApplication) mActivity.getApplication();
		mHUDCheckHandler = new Handler();
		mGattCallbackCheck = false;

		mFrameLayout = new FrameLayout(mActivity);

		View view = initializeUI();
		mFrameLayout.addView(view);

		// The availability listener is set before the restart, so a report produced by the restart
		// finds it in place and can run setupPacketReceiver.
		mXgpsApplication.setOnHudNetworkServiceChanged(hudNetworkServiceChanged);
		mXgpsApplication.restartHudNetworkService();
		startCydeviaCast();

		return mFrameLayout;
	}

	@Override
	public void onDestroyView() {
		// The heartbeat is cancelled so it cannot touch the destroyed views; the Wi-Fi thread only
		// leaves its loop once it next checks its flag, up to one 2 s sleep later.
		mHUDCheckHandler.removeCallbacks(mHudHeartBeatTask);
		if (wifiConnectThread != null)
			wifiConnectThread.setRunning(false);

		// The binding made in onCreateView is released whether or not the mirroring service has
		// connected yet.
		if (castServiceConnection != null)
			mActivity.unbindService(castServiceConnection);
		mGattCallbackCheck = false;
		super.onDestroyView();
	}

	/**
	 * Connecting only opens the device picker, and only while GATT is idle; the chosen device is
	 * handled in onActivityResult. Disconnecting tells the HUD first, waits 100 ms on the calling
	 * thread so the packet can go out before GATT is torn down, then clears the stored device
	 * info, updates the UI and stops any mirroring.
	 */
	private void setHudConnect(boolean bConnect) {
		if (bConnect) {
			if (mXgpsApplication.hudNetworkManager.isGattDisconnectedOrDisconnecting()) {
				Intent newActivity = new Intent(mActivity, HudDeviceListActivity.class);
				newActivity.putExtra("bluetooth_type", 0);
				startActivityForResult(newActivity, REQUEST_SELECT_DEVICE);
			}
		} else {
			HudDisconnectCommandPacket hudDisconnectCommandPacket = new HudDisconnectCommandPacket();
			mXgpsApplication.hudNetworkManager.sendPacket(hudDisconnectCommandPacket);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			boolean result = mXgpsApplication.hudNetworkManager.disconnectGatt();
			DLog.d("invoked closeGatt() result : " + result);
			mXgpsApplication.setGattInfo(null, null);
			updateHudStatus(false);


			setCast(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// AHRS switches the HUD to its own graphics: colours and zero adjust are enabled, zoom
			// is disabled, and any mirroring check is cleared.
			case R.id.btn_ahrs:
				setCustomCommand(XHUD.CMD_AHRS);
				// Switching to AHRS stops a running Wi-Fi or AP cast. applyCydeviaCast(false) acts
				// only when the cast mode is 2 or 4.
				applyCydeviaCast(false, null, null);
				mCurrentAviationMode = MODE_AHRS;

				mAhrsButton.setChecked(true);
				mMirroringGroup.clearCheck();

				setEnableControls(true, MODE_XHUD_GRAPHICS_CHANGED);
				break;
			// The toggle has already flipped when the click arrives, so its new checked state says
			// whether to connect or disconnect.
			case R.id.btn_connect_hud: {
				synchronized (this) {
					setHudConnect(((ToggleButton) v).isChecked());
				}
				break;
			}
			case R.id.btn_efb:
				mMirroringGroup.clearCheck();

				// The EFB button is checked only once changeEFBMode reports success, which can
				// come later, from the dialog, when the phone lacks 5 GHz support.
				changeEFBMode(new ResultListener() {
					@Override
					public void onSuccess(boolean success) {
						if (success) {
							mEfbButton.setChecked(true);

							mCurrentAviationMode = MODE_EFB_APP;
							mAviationGroup.clearCheck();

							showMirroringGuide();
						} else {
							mEfbButton.setChecked(false);
						}
					}
				});

				break;
			case R.id.btn_green:
				setCustomCommand(XHUD.CMD_AHRS_GREEN);
				mGreenButton.setChecked(true);
				break;
			case R.id.btn_local_network:
				// Bluetooth on the HUD is turned off, and the mode recorded, only once the hotspot
				// dialog gives a name. applyCydeviaCast(false) turns it back on when the cast ends.
				localNetworkMode();
				break;
			case R.id.btn_traffic:
				// Traffic is the reverse of AHRS for graphics controls: zoom is enabled and
				// colours and zero adjust are disabled.
				setCustomCommand(XHUD.CMD_TRAFFIC);
				applyCydeviaCast(false, null, null);

				mCurrentAviationMode = MODE_TRAFFIC;
				mTrafficButton.setChecked(true);
				mMirroringGroup.clearCheck();

				setEnableControls(false, MODE_XHUD_GRAPHICS_CHANGED);
				break;
			case R.id.btn_xhud_update:
				startActivity(new Intent(mActivity, SoftwareUpdateActivity.class));
				break;
			case R.id.btn_yellow:
				setCustomCommand(XHUD.CMD_AHRS_YELLOW);
				mYellowButton.setChecked(true);
				break;
			case R.id.btn_zoom_in:
				setCustomCommand(XHUD.CMD_ZOOM_IN);
				break;
			case R.id.btn_zoom_out:
				setCustomCommand(XHUD.CMD_ZOOM_OUT);
				break;
			case R.id.ll_btsetting:
				// A non-empty Wi-Fi name means the HUD is reported as on Wi-Fi, so the user is
				// asked whether to disconnect it instead of being taken to Bluetooth settings.
				if (mConnectedWifi.getText().length() > 0) {
					AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
					adb.setTitle(R.string.confirm)
						.setMessage(R.string.disconnect_wifi)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								setCustomCommand(XHUD.CMD_DISCONNECT_WIFI);
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.show();
				} else {
					setBluetoothReceiver();
				}
				break;
			case R.id.ll_wifisetting:
				// While EFB mirroring runs, it is stopped before the Wi-Fi settings open;
				// applyCydeviaCast(false) also asks the HUD to turn Bluetooth back on.
				mConnectedDevice.setText("");

				if (mCurrentAviationMode == MODE_EFB_APP) {
					applyCydeviaCast(false, null, null);
					Toast.makeText(mActivity, R.string.disconnect_mirroring, Toast.LENGTH_SHORT).show();
				}
				Intent newActivity = new Intent(mActivity, HudWifiSettingActivity.class);
				startActivityForResult(newActivity, REQUEST_XHUD_WIFI);
				break;
			case R.id.tbtn_screen_on_off:
				setBrightnessEnable(((ToggleButton) v).isChecked());
				break;
			case R.id.tbtn_screen_reverse:
				// Reversal mirrors the bar and flips the keystone's sign while keeping its size.
				// With max 100, progress 30 becomes 70 and the keystone -M*(1-0.7) = -0.3M;
				// turning reversal off again turns 70 back into 30 and sends +0.3M.
				if (((ToggleButton) v).isChecked()) {
					setCustomCommand(XHUD.CMD_REVERSE_ON);
					mKeystone.setProgress(mKeystone.getMax() - mKeystone.getProgress());
					setKeystone(-1 * XGPSApplication.MAX_KEYSTONE
							* (1 - (float) mKeystone.getProgress() / mKeystone.getMax()));
				} else {
					setCustomCommand(XHUD.CMD_REVERSE_OFF);
					mKeystone.setProgress(mKeystone.getMax() - mKeystone.getProgress());
					setKeystone(XGPSApplication.MAX_KEYSTONE * ((float) mKeystone.getProgress() / mKeystone.getMax()));
				}
				break;
			case R.id.tbtn_zero_adj:
				if (((ToggleButton) v).isChecked())
					setCustomCommand(XHUD.CMD_ZERO_ON);
				else
					setCustomCommand(XHUD.CMD_ZERO_OFF);
				break;
		}
	}

	/**
	 * The settings screen returns the connected device name under REQUEST_XHUD_BLUETOOTH_DEVICE,
	 * and onActivityResult shows it.
	 */
	private void setBluetoothReceiver() {
		Intent newActivity = new Intent(mActivity, HudBluetoothSettingActivity.class);
		startActivityForResult(newActivity, REQUEST_XHUD_BLUETOOTH_DEVICE);
	}

	private void showMirroringGuide() {
		// The checkbox writes the preference on every toggle, so only the checkbox's last state
		// before the dialog closes decides whether the guide appears again.
		boolean mirroringGuideShow = SharedPrefHelper.getBool(mActivity, CommonValue.PREF_KEY_MIRRORING_GUIDE_SHOW, false);
		if (mirroringGuideShow)
			return;

		View checkBoxView = View.inflate(mActivity, R.layout.checkbox, null);
		CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPrefHelper.setBool(mActivity, CommonValue.PREF_KEY_MIRRORING_GUIDE_SHOW, isChecked);
			}
		});
		checkBox.setText(R.string.dont_show_again);

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.mirroring_title);
		builder.setMessage(
				String.format(getResources().getString(R.string.mirroring_message), mXgpsApplication.getDeviceName()));
		builder.setView(checkBoxView);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Display primary instrument settings dialog.
	 */
	@Override
	public void onShowing() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return;

		if (mXgpsApplication == null || mXgpsApplication.hudNetworkManager == null) {
			return;
		}

		if (mXgpsApplication.isHudConnect()) {
			setCustomCommand(XHUD.CMD_CONNECTED_DEVICE);
		}

		boolean bShow = SharedPrefHelper.getBool(mActivity, CommonValue.PREF_KEY_PRIMARY_INSTRUMENT, false);
		if (bShow)
			return;

		View checkBoxView = View.inflate(mActivity, R.layout.checkbox, null);
		CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPrefHelper.setBool(mActivity, CommonValue.PREF_KEY_PRIMARY_INSTRUMENT, isChecked);
			}
		});
		checkBox.setText(R.string.dont_show_again);

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(R.string.no_primary_instrument);
		builder.setView(checkBoxView);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.show();

		TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
		if (messageView != null) {
			// TextView.setTextSize(float) takes scaled pixels, so this is 30sp.
			messageView.setTextSize(30);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Enabling Bluetooth is only requested here; REQUEST_ENABLE_BT is ignored in
		// onActivityResult, and reconnection goes on below whatever the user answers.
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
		}

		if (mXgpsApplication.hudNetworkManager == null) {
			return;
		}

		// With a saved address and an idle GATT, the toggle and controls are switched on before
		// the link exists; connectBLE(false) starts the 3 s check that turns them back off if no
		// GATT callback comes.
		if (mXgpsApplication.getDeviceAddress() != null && mXgpsApplication.hudNetworkManager.isGattDisconnectedOrDisconnecting()) {
			mConnectButton.setChecked(true);
			setEnableControls(true, MODE_CONNECTION_CHANGED);
			connectBLE(false);
		}
    }

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void changeEFBMode(final ResultListener result) {
		final String ssid = mXgpsApplication.getDeviceName();
		String pwd = "87654321";
		if (ssid != null) {
			WifiManager wifi = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			boolean is5GHzBandSupported = wifi.is5GHzBandSupported();
			if (is5GHzBandSupported) {
				applyCydeviaCastAp(true, ssid, pwd);
				result.onSuccess(true);
			} else {
				// 듀얼 지원 안하는 단말은 Mirroring Quailty 메시지를 표시한다.
				AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
				dialog.setTitle(R.string.mirroring_title);
				dialog.setMessage(R.string.mirroring_quaility);
				dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int id) {
						applyCydeviaCastAp(true, ssid, pwd);
						result.onSuccess(true);
						dialogInterface.dismiss();
					}
				});

				dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int id) {
						result.onSuccess(false);
						dialogInterface.dismiss();
					}
				});
				AlertDialog alertDialog = dialog.create();
				alertDialog.show();
			}
		} else {
			result.onSuccess(false);
		}
	}

	/**
	 * An empty SSID from the dialog, or a cancelled dialog, does nothing. Otherwise the HUD's
	 * Bluetooth is turned off, the credentials are saved to preferences and a station-mode cast
	 * starts.
	 */
	private void localNetworkMode() {
		HotspotLoginDialog dialog = new HotspotLoginDialog(mActivity, R.style.Dialog);
		dialog.setDialogResult(new HotspotLoginDialog.OnDialogResult() {
			@Override
			public void finish(String ssid, String password) {
				DLog.e("get result : " + ssid);
				if (!TextUtils.isEmpty(ssid)) {
					setCustomCommand(XHUD.CMD_BT_TURN_OFF);
					mCurrentAviationMode = MODE_LOCAL_NETWORK;
					SharedPrefHelper.setString(mActivity, XHUD.PREF_KEY_SSID, ssid);
					SharedPrefHelper.setString(mActivity, XHUD.PREF_KEY_PASSWORD, password);
					applyCydeviaCast(true, ssid, password);
				}
			}
		});
		dialog.show();
	}

	/**
	 * Falls back to ANDROID_HUD_MODE until a mode packet has been sent, so stopping a cast before
	 * any start does nothing. Mode 2 is set by the hotspot cast and mode 4 by the station cast.
	 */
	private int getCydeviaCastMode() {
		if (mCydeviaModeCommandPacket != null)
			return mCydeviaModeCommandPacket.getMode();
		return CydeviaModeCommandPacket.ANDROID_HUD_MODE;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void applyCydeviaCastAp(boolean bCast, String ssid, String ssidPassword) {
		DLog.v("applyCydeviaCastAp : " + bCast);

		if (bCast) {
			WifiManager wifi = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			HudHotspotBasebandCommandPacket commandPacket = new HudHotspotBasebandCommandPacket();
			commandPacket.set5G(wifi.is5GHzBandSupported());
			commandPacket.setForceEnable(true);
			mXgpsApplication.hudNetworkManager.sendPacket(commandPacket);

			// On the first use this opens the system capture prompt and the cast itself starts
			// later, in onActivityResult; afterwards the stored grant starts the cast at once.
			ensureMediaProjectionPermission();

			mCydeviaModeCommandPacket = new CydeviaModeCommandPacket();
			mCydeviaModeCommandPacket.setMode(2);
			mXgpsApplication.hudNetworkManager.sendPacket(mCydeviaModeCommandPacket);

			setEnableControls(false, MODE_MIRRORING_CHANGED);

			// Any earlier thread is told to stop before a new one starts, so only one thread keeps
			// steering the phone's Wi-Fi.
			if (wifiConnectThread != null)
				wifiConnectThread.setRunning(false);
			wifiConnectThread = new WifiConnectThread();
			wifiConnectThread.setSsidInfo(ssid, ssidPassword);
			wifiConnectThread.setRunning(true);
			wifiConnectThread.start();
		} else {
			if (getCydeviaCastMode() == 4
					|| getCydeviaCastMode() == 2) {
				setCast(false);

				if (wifiConnectThread != null)
					wifiConnectThread.setRunning(false);

				mCydeviaModeCommandPacket = new CydeviaModeCommandPacket();
				mCydeviaModeCommandPacket.setMode(CydeviaModeCommandPacket.ANDROID_HUD_MODE);
				mXgpsApplication.hudNetworkManager.sendPacket(mCydeviaModeCommandPacket);
				setEnableControls(true, MODE_MIRRORING_CHANGED);
			}
		}
	}

	/**
	 * Every call first stops the Wi-Fi thread, on both paths. Starting sends the HUD the network
	 * to join, with security 2 when a password is given and 0 when it is empty; ssidPassword must
	 * not be null here since its length is read. Stopping acts only in mode 2 or 4, then restores
	 * ANDROID_HUD_MODE, re-enables the graphics controls and asks the HUD to turn Bluetooth on
	 * again.
	 */
	private void applyCydeviaCast(boolean bCast, String ssid, String ssidPassword) {
		DLog.v("applyCydeviaCast : " + bCast);

		if (wifiConnectThread != null)
			wifiConnectThread.setRunning(false);

		if (bCast) {
			WifiSTAModeCommandPacket netConfigCommandPacket = new WifiSTAModeCommandPacket();
			netConfigCommandPacket.setSsid(ssid);
			netConfigCommandPacket.setPassword(ssidPassword);
			if (ssidPassword.length() > 0)
				netConfigCommandPacket.setSecurity(2);
			else
				netConfigCommandPacket.setSecurity(0);
			mXgpsApplication.hudNetworkManager.sendPacket(netConfigCommandPacket);

			ensureMediaProjectionPermission();

			mCydeviaModeCommandPacket = new CydeviaModeCommandPacket();
			mCydeviaModeCommandPacket.setMode(4);
			mXgpsApplication.hudNetworkManager.sendPacket(mCydeviaModeCommandPacket);

			setEnableControls(false, MODE_MIRRORING_CHANGED);
		} else {
			if (getCydeviaCastMode() == 4
					|| getCydeviaCastMode() == 2) {
				setCast(false);

				mCydeviaModeCommandPacket = new CydeviaModeCommandPacket();
				mCydeviaModeCommandPacket.setMode(CydeviaModeCommandPacket.ANDROID_HUD_MODE);
				mXgpsApplication.hudNetworkManager.sendPacket(mCydeviaModeCommandPacket);

				setEnableControls(true, MODE_MIRRORING_CHANGED);

				setCustomCommand(XHUD.CMD_BT_TURN_ON);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void checkConnection(int networkId) {
		NetworkRequest.Builder builder = new NetworkRequest.Builder();
		builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		NetworkRequest networkRequest = builder.build();
		final ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		ConnectivityManager.NetworkCallback nc = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				DLog.v("onAvailable : " + network);
				connectivityManager.reportNetworkConnectivity(network, true);
				connectivityManager.unregisterNetworkCallback(this);
			}

			@Override
			public void onLosing(Network network, int maxMsToLive) {
				DLog.v("onLosing : " + network);
			}

			@Override
			public void onLost(Network network) {
				DLog.v("onLost : " + network);
			}

			@Override
			public void onUnavailable() {
				DLog.v("onUnavailable : ");
			}

		};
		connectivityManager.requestNetwork(networkRequest, nc);
	}

	/**
	 * One page per image in mHudResourceImages. instantiateItem returns the inflated view itself,
	 * which isViewFromObject compares and destroyItem removes; both cast it to LinearLayout, so
	 * pager_item's root must be one.
	 */
	private class ImagePagerAdapter extends PagerAdapter {
		LayoutInflater mLayoutInflater;

		public ImagePagerAdapter(Context c) {
			mLayoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mHudResourceImages.length;
		}

		@Override
		public boolean isViewFromObject(View v, Object obj) {
			return v == ((LinearLayout) obj);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = mLayoutInflater.inflate(R.layout.pager_item, container, false);
			ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
			imageView.setImageResource(mHudResourceImages[position]);

			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((LinearLayout) object);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void ensureMediaProjectionPermission() {
		if (intentResultData == null) {
			MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) mActivity
					.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
		} else {
			setCast(true);
		}
	}

	/**
	 * Binds the cast service and keeps its Messenger on the application, where setCast reads it;
	 * the Messenger stays null until the connection is made and returns to null if the service
	 * drops.
	 */
	private void startCydeviaCast() {
		castServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				mXgpsApplication.castMessenger = new Messenger(service);
			}

			@Override
			public void onServiceDisconnected(final ComponentName name) {
				mXgpsApplication.castMessenger = null;
			}
		};
		Intent intent = new Intent(mActivity.getApplicationContext(), CydeviaCastService.class);
		mActivity.bindService(intent, castServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Does nothing without the service Messenger or a capture grant, so a cast requested too early
	 * is silently skipped. A start passes the grant, a notification that opens MainActivity and a
	 * portrait scale of 50; a stop sends only the disconnect request.
	 */
	private void setCast(boolean bCast) {
		DLog.e("setCast " + bCast);
		if (mXgpsApplication.castMessenger == null)
			return;
		if (intentResultData == null)
			return;

		Message msg = Message.obtain();
		if (bCast) {
			Bundle bundle = new Bundle();
			bundle.putInt(CydeviaCastService.EXTRA_RESULT_CODE, intentResultCode);
			bundle.putParcelable(CydeviaCastService.EXTRA_RESULT_DATA, intentResultData);
			bundle.putParcelable(CydeviaCastService.EXTRA_NOTIFICATION_HANDLING_INTENT, new Intent(mActivity, MainActivity.class));
			bundle.putString(CydeviaCastService.EXTRA_NOTIFICATION_CONTENTS_TITLE, getResources().getString(R.string.external_graphics_mode));
			bundle.putInt(CydeviaCastService.EXTRA_NOTIFICATION_ICON, R.mipmap.ic_launcher);
			bundle.putFloat(CydeviaCastService.EXTRA_PORTRAIT_SCALE, 50.0f);
			msg.what = CydeviaCastService.REQUEST_CONNECT_CAST;
			msg.setData(bundle);
		} else {
			msg.what = CydeviaCastService.REQUEST_DISCONNECT_CAST;
		}

		try {
			mXgpsApplication.castMessenger.send(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupPacketReceiver() {
		// Cleared first because every availability report calls this again, and the map and filter
		// are rebuilt from scratch each time.
		hudPacketHandler.clear();
		hudPacketHandler.put(WifiSTAStatusEventPacket.class, new IPacketHandle<WifiSTAStatusEventPacket>() {
			@Override
			public void onPacketReceived(WifiSTAStatusEventPacket recvPacket, Context context) {
				DLog.e("status : " + recvPacket.getStatus() + ", address : " + recvPacket.getAddress());

				// connected access point
				if (recvPacket.getAddress() != null && recvPacket.getStatus() == WifiSTAStatusEventPacket.STATUS_CONNECTED) {
					Toast.makeText(mActivity.getApplicationContext(), R.string.connected_hotspot, Toast.LENGTH_SHORT).show();
				}
			}
		});

		hudPacketHandler.put(HudVersionEventPacket.class, new IPacketHandle<HudVersionEventPacket>() {
			@Override
			public void onPacketReceived(final HudVersionEventPacket recvPacket, Context context) {
				mXgpsApplication.setHudVersion(recvPacket.getHudVersion());
				String hudVersion = recvPacket.getHudVersion();
				// The version string is split on "&" and its first field taken as the product
				// name; a string without "&" yields the whole string.
				String[] values = hudVersion.split("&");
				DLog.v("HUDControl HudVersionEventPacket " + values);
				mXgpsApplication.setProductName(values[0]);
			}
		});

		hudPacketHandler.put(UartConnectionEventPacket.class, new IPacketHandle<UartConnectionEventPacket>() {
			@Override
			public void onPacketReceived(UartConnectionEventPacket recvPacket, Context context) {
				// While marked connected, each event pushes the 12 s heartbeat back and answers
				// with a keep-alive; the first event after a new link runs applyHUDSettings and
				// marks the HUD connected, or drops GATT if a required packet fails.
				mIsGotConnectionEvent = true;
				if (mXgpsApplication.isHudConnect()) {
					mHUDCheckHandler.removeCallbacks(mHudHeartBeatTask);
					mHUDCheckHandler.postDelayed(mHudHeartBeatTask, 12 * 1000);

					KeepAliveCommandPacket keepAlivePacket = new KeepAliveCommandPacket();
					mXgpsApplication.hudNetworkManager.sendPacket(keepAlivePacket);
				} else {
					// first connection event: apply settings, disconnect if the HUD does not accept them
					if (applyHUDSettings())
						updateHudStatus(true);
					else {
						mXgpsApplication.hudNetworkManager.disconnectGatt();
						updateHudStatus(false);
					}
				}
			}
		});

		HudPacketFilter filter = new HudPacketFilter();
		for (Class packetClass : hudPacketHandler.keySet()) {
			filter.addFilter(packetClass);
		}

		// Custom events have no entry in the map; onPacketReceived handles them itself, so they
		// need their own filter entry.
		filter.addFilter(CustomEventPacket.class);
		mXgpsApplication.hudNetworkManager.registerGattStateChangeListener(this);
		mXgpsApplication.hudNetworkManager.registerOnPacketReceiveListener(this, filter);
	}

	/**
	 * Sends the phone's time and time zone, turns the clock display on, resends the stored
	 * keystone, sets full screen and puts the HUD in ANDROID_HUD_MODE. Returns false as soon as
	 * the time, display-time or mode packet fails to send; the keystone and full-screen results
	 * are not checked.
	 */
	private boolean applyHUDSettings() {
		DLog.v("applyHUDSettings");
		final HudNetworkManager hudNetworkManager = mXgpsApplication.hudNetworkManager.hudNetworkManager;

		SharedPreferences settings = mXgpsApplication.settings;
		Calendar calendar = Calendar.getInstance();
		SystemTimeCommandPacket systemTimeCommandPacket = new SystemTimeCommandPacket();
		systemTimeCommandPacket.setTimeInMillis(calendar.getTimeInMillis());
		systemTimeCommandPacket.setTimeZoneId(calendar.getTimeZone().getID());
		if (!hudNetworkManager.sendPacket(systemTimeCommandPacket)) {
			return false;
		}

		DisplayTimeCommandPacket dtcPacket = new DisplayTimeCommandPacket();
		dtcPacket.setEnable(true);
		if (!hudNetworkManager.sendPacket(dtcPacket)) {
			return false;
		}

		// Resending the stored value also writes it back to preferences through setKeystone.
		float keyston = SharedPrefHelper.getFloat(getActivity(), CommonValue.PREF_KEY_KEYSTON_VALUE, 0);
		DLog.v("applyHUDSettings keystone : " + keyston);
		setKeystone(keyston);

		FullScreenCommandPacket fullScreenCommandPacket = new FullScreenCommandPacket();
		fullScreenCommandPacket.setFullScreen(true);
		hudNetworkManager.sendPacket(fullScreenCommandPacket);

		CydeviaModeCommandPacket commandPacket = new CydeviaModeCommandPacket();
		commandPacket.setMode(CydeviaModeCommandPacket.ANDROID_HUD_MODE);
		if (!hudNetworkManager.sendPacket(commandPacket)) {
			return false;
		}

		return true;
	}

	/**
	 * Returns false only when connectGatt fails at once. Success only means the attempt started:
	 * if a direct connect gets no state callback within 3 s, setHudConnect(false) tears the link
	 * down; an auto-connect waits for the HUD to come back.
	 */
	private boolean connectBLE(final boolean autoConnect) {
		DLog.i("connectBLE " + autoConnect + ", address : " + mXgpsApplication.getDeviceAddress());
		HudError hudError = mXgpsApplication.hudNetworkManager.connectGatt(mXgpsApplication.getDeviceAddress(), autoConnect);
		if (hudError != HudError.SUCCESS) {

			try {
				// The device-name lookup sits in its own try because getRemoteDevice throws on a
				// malformed address, and this is only a log line.
				DLog.w("Can't connect to bluetooth gatt. deviceName["
						+ BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mXgpsApplication.getDeviceAddress()).getName()
						+ "], " + "deviceAddress[" + mXgpsApplication.getDeviceAddress() + "] hudError : " + hudError);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		// Posted on the main looper because connectBLE may be called from GATT callbacks on other
		// threads.
		mGattCallbackCheck = true;
		Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				DLog.v("mGattCallbackCheck : " + mGattCallbackCheck);
				if (mGattCallbackCheck && !autoConnect)
					setHudConnect(false);
				mGattCallbackCheck = false;
			}
		}, 3000);
		return true;
	}

	/**
	 * On a graphics change, bEnable true (AHRS) enables green, yellow and zero adjust and disables
	 * both zoom buttons; false (traffic) does the opposite.
	 */
	private void setEnableControls(boolean bEnable, int changedMode) {
		switch (changedMode) {
			case MODE_CONNECTION_CHANGED:
				mAhrsButton.setEnabled(bEnable);
				mTrafficButton.setEnabled(bEnable);
				mEfbButton.setEnabled(bEnable);
				mLocalNetworkButton.setEnabled(bEnable);
				mGreenButton.setEnabled(bEnable);
				mYellowButton.setEnabled(bEnable);
				mZeroAdjustButton.setEnabled(bEnable);
				mZoomInButton.setEnabled(bEnable);
				mZoomOutButton.setEnabled(bEnable);
				mScreenOnOffButton.setEnabled(bEnable);
				mMinBrightness.setEnabled(bEnable);
				mKeystone.setEnabled(bEnable);
				mScreenRotateButton.setEnabled(bEnable);
				mBluetoothSettings.setEnabled(bEnable);
				mWifiSettings.setEnabled(bEnable);
				break;
			case MODE_MIRRORING_CHANGED:
				mZeroAdjustButton.setEnabled(bEnable);
				mZoomOutButton.setEnabled(bEnable);
				mZoomInButton.setEnabled(bEnable);
				mGreenButton.setEnabled(bEnable);
				mYellowButton.setEnabled(bEnable);
				break;
			case MODE_XHUD_GRAPHICS_CHANGED:
				mGreenButton.setEnabled(bEnable);
				mYellowButton.setEnabled(bEnable);
				mZeroAdjustButton.setEnabled(bEnable);
				mZoomInButton.setEnabled(!bEnable);
				mZoomOutButton.setEnabled(!bEnable);
				break;
		}
	}

	/**
	 * Connected: sets the application flag, checks the toggle, enables every control, arms the
	 * heartbeat with DEFAULT_KEEP_ALIVE_TIMEOUT and sends a keep-alive, then 800 ms later asks for
	 * the connected device and tells the HUD it is connected. Disconnected: clears the flag and UI
	 * and cancels the heartbeat; the GATT link itself is left alone.
	 */
	private void updateHudStatus(boolean bConnect) {
		DLog.i("updateHudStatus " + bConnect);
		if (bConnect) {
			mXgpsApplication.setHudConnect(true);
			mConnectButton.setChecked(true);
			setEnableControls(true, MODE_CONNECTION_CHANGED);

			mHUDCheckHandler.removeCallbacks(mHudHeartBeatTask);
			mHUDCheckHandler.postDelayed(mHudHeartBeatTask, XGPSApplication.DEFAULT_KEEP_ALIVE_TIMEOUT);

			KeepAliveCommandPacket keepAlivePacket = new KeepAliveCommandPacket();
			mXgpsApplication.hudNetworkManager.sendPacket(keepAlivePacket);

			// 지연 명령이 필요함
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					setCustomCommand(XHUD.CMD_CONNECTED_DEVICE);
					setCustomCommand(XHUD.CMD_HUD_CONNECTED);
				}
			}, 800);
		} else {
			mXgpsApplication.setHudConnect(false);
			mConnectButton.setChecked(false);
			setEnableControls(false, MODE_CONNECTION_CHANGED);
			mHUDCheckHandler.removeCallbacks(mHudHeartBeatTask);
		}
	}

	/**
	 * Send custom command to the HUD device.
	 */
	private void setCustomCommand(String customCommand) {
		CustomCommandPacket commandPacket = new CustomCommandPacket();
		commandPacket.setCustomCommand(customCommand);
		DLog.v("setCustomCommand : " + customCommand);
		mXgpsApplication.hudNetworkManager.sendPacket(commandPacket);
	}

	private void setBrightnessEnable(boolean backlightEnable) {
		final DisplayBrightnessCommandPacket brightnessPacket = new DisplayBrightnessCommandPacket();
		brightnessPacket.setBacklightEnabled(backlightEnable);
		mXgpsApplication.hudNetworkManager.sendPacket(brightnessPacket);
	}

	private void setFullScreen(boolean bFullScreen) {
		DLog.v("setFullScreen " + bFullScreen);
		FullScreenCommandPacket fullScreenCommandPacket = new FullScreenCommandPacket();
		fullScreenCommandPacket.setFullScreen(bFullScreen);
		mXgpsApplication.hudNetworkManager.sendPacket(fullScreenCommandPacket);
	}

	/**
	 * Every value sent is also stored, so the stored sign records reversal for initializeUI and
	 * applyHUDSettings.
	 */
	private void setKeystone(float keystone) {
		KeyStoneCommandPacket keyStoneCommandPacket = new KeyStoneCommandPacket();
		keyStoneCommandPacket.setKeyStone(keystone);
		mXgpsApplication.hudNetworkManager.sendPacket(keyStoneCommandPacket);
		SharedPrefHelper.setFloat(getActivity(), CommonValue.PREF_KEY_KEYSTON_VALUE, keystone);
	}

	/**
	 * Device and Wi-Fi reports are matched with contains and carry the name after "command:"; the
	 * other commands must match exactly. Because the device-report check runs first, a message
	 * containing that command never reaches the later comparisons.
	 */
	private void handleCustomCommand(String customCommand) {
		if (customCommand.contains(XHUD.CMD_CONNECTED_DEVICE)) {
			String deviceName = customCommand.replace(XHUD.CMD_CONNECTED_DEVICE + ":", "");
			mConnectedDevice.setText(deviceName);

			// Only once a mode has been chosen, and never while in EFB mode: a non-empty device
			// name lacking the substring checked below selects traffic, and an empty or matching
			// name selects AHRS.
			if (mCurrentAviationMode != MODE_NONE) {
				if (deviceName.length() > 0 && !deviceName.contains("XGPS190")) {
					if (mCurrentAviationMode != MODE_EFB_APP) {
						mTrafficButton.setChecked(true);
						mCurrentAviationMode = MODE_TRAFFIC;
						setEnableControls(false, MODE_XHUD_GRAPHICS_CHANGED);
					}
				} else {
					if (mCurrentAviationMode != MODE_EFB_APP) {
						mAhrsButton.setChecked(true);
						mCurrentAviationMode = MODE_AHRS;
						setEnableControls(true, MODE_XHUD_GRAPHICS_CHANGED);
					}
				}
			}

		} else if (customCommand.contains(XHUD.CMD_CONNECTED_WIFI)) {
			String deviceName = customCommand.replace(XHUD.CMD_CONNECTED_WIFI + ":", "");
			mConnectedWifi.setText(deviceName);
		} else if (customCommand.equals(XHUD.CMD_CONNECTED)) {
			// Connection changes on the HUD side are answered with a fresh device query so the
			// shown name stays current.
			setCustomCommand(XHUD.CMD_CONNECTED_DEVICE);
		} else if (customCommand.equals(XHUD.CMD_DISCONNECTED)) {
			setCustomCommand(XHUD.CMD_CONNECTED_DEVICE);
		} else if (customCommand.equals(XHUD.CMD_LOCATIONS)) {
			// nothing to do for locations
		} else if (customCommand.equals(XHUD.CMD_REVERSE_ON)) {
			mScreenRotateButton.setChecked(true);
		} else if (customCommand.equals(XHUD.CMD_REVERSE_OFF)) {
			mScreenRotateButton.setChecked(false);
		} else if (customCommand.equals(XHUD.CMD_AHRS)) {
			mAhrsButton.setChecked(true);
			mMirroringGroup.clearCheck();
		} else if (customCommand.equals(XHUD.CMD_TRAFFIC)) {
			mTrafficButton.setChecked(true);
			mMirroringGroup.clearCheck();
		} else if (customCommand.equals(XHUD.CMD_ZERO_ON)) {
			mZeroAdjustButton.setChecked(true);
		} else if (customCommand.equals(XHUD.CMD_ZERO_OFF)) {
			mZeroAdjustButton.setChecked(false);
		}
	}

	@Override
	public void onConnectionStateChange(boolean bConnected, int hudStatus) {
		DLog.v("onConnectionStateChange : " + bConnected);
		// Clearing the flag first tells the 3 s check in connectBLE that a callback arrived, so it
		// will not tear down the link.
		mGattCallbackCheck = false;
		if (!bConnected) {
			// The toggle is read before updateHudStatus(false) unchecks it; that earlier state
			// decides whether to reconnect, and autoConnect is used so no 3 s teardown applies.
			boolean reconnect = mConnectButton.isChecked();
			updateHudStatus(false);
			mXgpsApplication.hudNetworkManager.closeGatt();
			if (reconnect) {
				connectBLE(true);
			}
		} else {
			// The link is only half up here: the UART check packet has to be answered by a
			// UartConnectionEventPacket before the HUD is marked connected, and a failed send
			// tears everything down.
			mXgpsApplication.hudNetworkManager.resetPacket();

			mConnectButton.setChecked(bConnected);
			setEnableControls(bConnected, MODE_CONNECTION_CHANGED);

			mIsGotConnectionEvent = false;
			UartConnectionCheckCommandPacket connectionCheckCommandPacket = new UartConnectionCheckCommandPacket();
			if (!mXgpsApplication.hudNetworkManager.sendPacket(connectionCheckCommandPacket)) {
				updateHudStatus(false);
				mConnectButton.setChecked(false);
				setEnableControls(false, MODE_CONNECTION_CHANGED);

				if (wifiConnectThread != null)
					wifiConnectThread.setRunning(false);
				mXgpsApplication.hudNetworkManager.disconnectGatt();
			}
		}
	}

	@Override
	public void onGattUnsupportUART() {
		updateHudStatus(false);
		mXgpsApplication.hudNetworkManager.disconnectGatt();
	}

	@Override
	public void onActionStateChange(boolean enabled) {
		// With the adapter off the GATT is closed; when it comes back, reconnection happens only
		// if the toggle still asks for a connection.
		if (!enabled) {
			mXgpsApplication.hudNetworkManager.closeGatt();
		} else {
			if (mConnectButton.isChecked()) {
				connectBLE(true);
			}
		}
	}

	@Override
	public void onPacketReceived(HudPacket recvPacket) {
		// The lookup uses the exact runtime class, so a packet of a subclass would not find its
		// parent's handler.
		IPacketHandle packetHandle = hudPacketHandler.get(recvPacket.getClass());

		if (recvPacket instanceof CustomEventPacket) {
			final CustomEventPacket customEventPacket = (CustomEventPacket) recvPacket;
			final String custom = customEventPacket.getCustomEvent();
			DLog.v("**** custom message : " + custom);

			// custom command
			handleCustomCommand(custom);
		}

		if (packetHandle != null) {
			packetHandle.onPacketReceived(recvPacket, mActivity);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Programmatic setProgress calls, such as the mirroring in onClick, are skipped, so only a
		// user's drag sends a keystone.
		if (fromUser == false)
			return;
		if (seekBar.getId() == R.id.sb_keystone) {
			float keystone = 0;
			// With max 100 and progress 25, the normal formula gives 0.25M and the reversed one
			// gives -M*(1-0.25) = -0.75M.
			if (mScreenRotateButton.isChecked())
				keystone = XGPSApplication.MAX_KEYSTONE
						* (1 - (float) progress / mKeystone.getMax()) * -1;
			else
				keystone = XGPSApplication.MAX_KEYSTONE * ((float) progress / seekBar.getMax());
			setKeystone(keystone);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String address = null;
		String deviceName = null;
		switch (requestCode) {
			case REQUEST_SELECT_DEVICE:
				// Only the device is stored here; a cancelled picker unchecks the toggle and
				// disables the controls that setHudConnect's caller left on.
				if (resultCode == Activity.RESULT_OK && data != null) {
					address = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
					BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
					deviceName = device.getName();

					mXgpsApplication.setGattInfo(address, deviceName);
				} else {
					mConnectButton.setChecked(false);

					if (wifiConnectThread != null)
						wifiConnectThread.setRunning(false);

					setEnableControls(false, MODE_CONNECTION_CHANGED);
				}
				break;
			case REQUEST_ENABLE_BT:
				break;
			case REQUEST_MEDIA_PROJECTION:
				// The grant is kept for the fragment's lifetime and reused by every later cast
				// start.
				if (resultCode == Activity.RESULT_OK) {
					this.intentResultCode = resultCode;
					this.intentResultData = data;
					setCast(true);
				}
				break;
			case REQUEST_XHUD_WIFI:

				break;
			case REQUEST_XHUD_BLUETOOTH_DEVICE:
				if (resultCode == Activity.RESULT_OK && data != null) {
					String deviceInfo = data.getStringExtra("connected_device");
					mConnectedDevice.setText(deviceInfo);
				}
			default:
				break;
		}
	}

	/**
	 * Every 2 s it turns Wi-Fi on if needed, checks whether the phone is joined to the target SSID
	 * and otherwise enables or adds that network. It ends on success, after checkConnection on API
	 * 23 and up, or once setRunning(false) is seen at the top of a loop; the flag is volatile
	 * because the UI thread writes it.
	 */
	private class WifiConnectThread extends Thread {
		private volatile boolean isRunning = true;
		private String ssid;
		private String password;

		public void setSsidInfo(String ssid, String password) {
			this.ssid = ssid;
			this.password = password;
		}

		public void setRunning(boolean isRunning) {
			this.isRunning = isRunning;
		}

		@Override
		public void run() {
			WifiManager wifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			boolean result = false;
			DLog.fileLog(mActivity.getApplicationContext(), "WifiConnectThread start");
			while (isRunning) {
				try {
					// wifi on
					result = wifiManager.isWifiEnabled();
					DLog.fileLog(mActivity.getApplicationContext(), "isWifiEnabled : " + result);

					if (result == false)
						wifiManager.setWifiEnabled(true);

					// 와이파이에 연결되었음을 확인한다.
					WifiInfo currentWifi = wifiManager.getConnectionInfo();
					DLog.fileLog(mActivity.getApplicationContext(), "wifiInfo state : " + currentWifi.getSupplicantState());
					DLog.fileLog(mActivity.getApplicationContext(), "wifiInfo ssid : " + currentWifi.getSSID());

					DLog.e("in WifiConnectThread");
					if (currentWifi.getSupplicantState() == SupplicantState.COMPLETED) {
						String ssid = currentWifi.getSSID();
						DLog.e("connectedSsid " + ssid);
						// WifiInfo.getSSID wraps UTF-8 names in double quotes, so the target is
						// quoted before comparing.
						if (ssid != null && ssid.equals("\"" + this.ssid + "\"")) {
							DLog.e("wifi connected to " + this.ssid);
							DLog.fileLog(mActivity.getApplicationContext(), "wifi connected to " + this.ssid);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
								checkConnection(currentWifi.getNetworkId());
							return;
						}
					}

					// A saved network with the target SSID is enabled, with other networks
					// disabled; otherwise a WPA-PSK entry is added, and the next round finds it in
					// this list and enables it.
					List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();
					DLog.fileLog(mActivity.getApplicationContext(), "wifiManager.getConfiguredNetworks : " + configList.size());
					boolean exists = false;
					for (WifiConfiguration conf : configList) {
						DLog.fileLog(mActivity.getApplicationContext(), "- WifiConfiguration : " + conf.SSID);
						if (conf.SSID != null && conf.SSID.equals("\"" + ssid + "\"")) {
							exists = true;
							wifiManager.enableNetwork(conf.networkId, true);
							DLog.e("try to connect " + ssid);
							DLog.fileLog(mActivity.getApplicationContext(), "try to connect " + ssid);
							break;
						}
					}

					if (exists == false) {
						// SSID and key must be quoted
						WifiConfiguration wc = new WifiConfiguration();
						wc.SSID = "\"" + ssid + "\"";
						wc.preSharedKey = "\"" + password + "\"";
						wifiManager.addNetwork(wc);
					}

					DLog.fileLog(mActivity.getApplicationContext(), "\n\n");
					sleep(2000);
				} catch (Exception e) {
					// A failed round waits like any other before the next try.
					DLog.e("WifiConnectThread : " + e);
					try {
						sleep(2000);
					} catch (InterruptedException ie) {
					}
				}
			}
		}
	}

	/**
	 * Gets true once the requested mode has started and false when it was refused or could not
	 * start.
	 */
	public interface ResultListener {
		public void onSuccess(boolean value);
	}

	/**
	 * When available, it builds the packet handlers, registers for adapter state changes and
	 * reconnects a saved, idle device. When unavailable, it closes and restarts the service, and
	 * the next report runs this again.
	 */
	private XGPSApplication.OnHudNetworkServiceChanged hudNetworkServiceChanged = new XGPSApplication.OnHudNetworkServiceChanged() {
		@Override
		public void onHudNetworkServiceChanged(boolean bAvailable) {
			if (bAvailable) {
				setupPacketReceiver();
				mXgpsApplication.hudNetworkManager.registerActionStateChange();
				if (mXgpsApplication.getDeviceAddress() != null && mXgpsApplication.hudNetworkManager.isGattDisconnectedOrDisconnecting()) {
					mConnectButton.setChecked(true);
					setEnableControls(true, MODE_CONNECTION_CHANGED);
					connectBLE(false);
				}
			} else {
				mXgpsApplication.closeHudNetworkService();
				mXgpsApplication.restartHudNetworkService();
			}
		}
	};

	private ViewPager.OnPageChangeListener mHudImageIndicatorListener = new ViewPager.OnPageChangeListener() {

		public void onPageScrollStateChanged(int state) {
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		// Keeps the three indicator buttons in step with the pager's three images.
		public void onPageSelected(int position) { // position is the new ViewPager page
			switch (position) {
				case 0:
					mPage1.setChecked(true);
					break;
				case 1:
					mPage2.setChecked(true);
					break;
				case 2:
					mPage3.setChecked(true);
					break;
			}
		}
	};
}
