/*
 * Runs a firmware update for a connected HUD: it asks a server for the latest image info,
 * downloads the image into app storage, then sends it to the HUD over Wi-Fi Direct. Control runs
 * from checkUpdate to mHudInfoHandler, which sets up the single action button. A click either runs
 * DownloadFileAsync, which reports to mDownloadHandler, or runs startUpdate, which sends command
 * packets to the HUD. The HUD's SoftwareUpdateEventPacket reply leads to
 * startWifiDirectSoftwareUpgrade, which hands the file to SoftwareUpgradeWiFiDirect, and that
 * reports its status on mUpgradeHandler. The button tag, the mIsDownload, mIsUpdate and
 * mIsUpdateFinish flags and the saved version preferences carry state between these steps.
 */
package com.obdetia.xgps190.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cydevia.network.packet.HudNetwork;
import com.cydevia.network.packet.HudPacket;
import com.cydevia.network.packet.HudPacketFilter;
import com.cydevia.network.packet.command.CustomCommandPacket;
import com.cydevia.network.packet.command.FullScreenCommandPacket;
import com.cydevia.network.packet.command.CydeviaModeCommandPacket;
import com.cydevia.network.packet.command.SoftwareUpdateCancelCommandPacket;
import com.cydevia.network.packet.command.SoftwareUpdateCommandPacket;
import com.cydevia.network.packet.event.CustomEventPacket;
import com.cydevia.network.packet.event.HudVersionEventPacket;
import com.cydevia.network.packet.event.SoftwareUpdateEventPacket;
import com.obdetia.xgps190.R;
import com.obdetia.xgps190.XGPSApplication;
import com.obdetia.xgps190.common.XHUD;
import com.obdetia.xgps190.cydevia.utils.HudDialog;
import com.obdetia.xgps190.cydevia.utils.HudOtaInfo;
import com.obdetia.xgps190.cydevia.utils.SoftwareUpgradeWiFiDirect;
import com.obdetia.xgps190.cydevia.utils.WiFiApManager;
import com.obdetia.xgps190.cydevia.utils.WiFiDirectManager;
import com.obdetia.xgps190.utils.DLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens for the action button, Wi-Fi Direct state changes and HUD event packets, and keeps all
 * update state in its fields.
 */
@SuppressLint({ "HandlerLeak", "SdCardPath" })
public class SoftwareUpdateActivity extends AppCompatActivity implements
		View.OnClickListener,
		WiFiDirectManager.OnWifiDirectStateChangeListener,
		HudNetwork.OnPacketReceiveListener {

	protected static final String TAG = "SoftwareUpdateActivity";

	// These paths are relative to SDCARD; onCreate combines them into the absolute directory and
	// file path.
	protected static final String DOWNLOADDIR = "/HUD/";
	protected static final String DOWNLOADFILEPATH = "/HUD/update.dat";

	protected static final String DOWNLOADDFUFILEPATH = "/sdcard/HUD/dfu_update.zip";

	protected static final String HUD_INFO_PATH = "https://hud-api.example/xgps/getHudFirmwareInfo";

	private final int REQUEST_CODE_PERMISSIONS = 101;
	private static final String[] PERMISSIONS = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };

	// These are static, so the app-storage paths set in onCreate are shared by every instance;
	// until then they hold the bare relative values.
	private static String SDCARD = "/sdcard";
	private static String DOWNLOAD_UPDATEFILE_DIR = DOWNLOADDIR;
	private static String DOWNLOAD_UPDATEFILE_PATH = DOWNLOADFILEPATH;

	// Message codes matched against msg.what in mUpgradeHandler, the handler given to
	// SoftwareUpgradeWiFiDirect.
	public final int SOFT_UPDATE_WIFI_CONNECT = 0;
	public final int SOFT_UPDATE_WIFI_FAIL = 1;
	public final int SOFT_UPDATE_UPLOAD_SUCCESS = 2;
	public final int SOFT_UPDATE_SOCKET_CONNECT_FAIL = 3;
	public final int SOFT_UPDATE_PROGRESS = 4;
	public final int SOFT_BLE_UPDATE_PROGRESS = 5;
	public final int SOFT_UPDATE_RETRY = 6;
	public final int SOFT_UPDATE_SOCKET_CONNECT_FAIL_TIMEOUT = 7;
	public final int SOFT_UPDATE_SOCKET_CONNECT_EXCEPTION = 8;

	// msg.what codes handled by mDownloadHandler.
	public final int DOWNLOAD_NONE = 0;
	public final int DOWNLOAD_SUCCESS = 1;
	public final int DOWNLOAD_FAIL = 2;

	// msg.what codes handled by mHudInfoHandler; HUD_INFO_DOWNLOAD_ENABLE is also passed to
	// getHudOtaInfo.
	public final int HUD_INFO_DOWNLOAD_ENABLE = 0;
	public final int HUD_INFO_DOWNLOAD_DISENABLE = 1;
	public final int HUD_INFO_FAIL = 2;
	public final int HUD_INFO_INVALID_DATA = 3;

	private TextView mCurrentVersion;
	private TextView mNewVersion;
	private TextView mAppVersion;
	private Button mDownloadUpdateButton;
	private ProgressBar mUpdateProgress;
	private ProgressDialog mConnectProgress;
	private TextView mProgressTextView;
	private TextView mUpdateWarningView;

	private Handler mWifiDirectHandler;

	// Button tags that choose what onClick does: TAG_NONE does nothing, TAG_DOWNLOAD_ENABLE
	// downloads, and TAG_UPDATE_ENABLE sends the file to the HUD.
	private int TAG_NONE = 0;
	private int TAG_DOWNLOAD_ENABLE = 1;
	private int TAG_UPDATE_ENABLE = 2;

	// Stored in all three download preferences when no valid downloaded file is on record.
	public final String UPDATE_NO_VERSION = "no_version";
	public final int UPDATE_NO_FILE = 0;

	private XGPSApplication mXgpsApplication = null;
	private SharedPreferences mPreferenceSettings;
	private SoftwareUpgradeWiFiDirect mSoftwareUpgradeWiFiDirect = null;
	// mIsDownload is true while a download runs; clearing it stops the DownloadFileAsync loop and
	// makes mDownloadHandler ignore late results.
	private boolean mIsDownload = false;
	// mIsUpdate becomes true once the Wi-Fi transfer connects; while mIsUpdateFinish is still
	// false, it makes destroySoftwareUpgrade tell the HUD to cancel.
	private boolean mIsUpdate = false;
	private boolean mIsUpdateFinish = false;
	private File mImageFile;
	// Size of the local image, sent in every SoftwareUpdateCommandPacket, retries included.
	private long mImageSize;
	private Toast mToast;
	private WiFiApManager mWifiApManager = null;
	private DownloadFileAsync mDownThread = null;
	private String mHudOtaPath;
	// The HUD version string split on '&'; index 1 is shown as the current version.
	private String[] mCurHudVersion = null;
	// Counts socket timeouts and exceptions since the last startUpdate; mUpgradeHandler uses it to
	// limit reconnects.
	private int mConnectRetryCnt = 0;
	private HudDialog mResentVersionDialog;

	// Created by checkUpdate; it stays null until a HUD version is known and the network is up,
	// and onPacketReceived uses that null to retry the check.
	HudOtaInfo mHudparser;

	// Registers for the three event packet types before any packet is sent, so the reply to the
	// version request is not missed, then sets the storage paths, builds the view and starts the
	// update check.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

		mXgpsApplication = (XGPSApplication) getApplication();
		mPreferenceSettings = mXgpsApplication.settings;

		HudPacketFilter filter = new HudPacketFilter();
		filter.addFilter(SoftwareUpdateEventPacket.class);
		filter.addFilter(HudVersionEventPacket.class);
		filter.addFilter(CustomEventPacket.class);
		mXgpsApplication.hudNetworkManager.registerOnPacketReceiveListener(
				this, filter);

		// Moves the paths into the app-specific external directory, giving for example <files
		// dir>/HUD/update.dat; this must happen before checkUpdate or a download uses them.
		SDCARD = getExternalFilesDir(null).toString();

		DOWNLOAD_UPDATEFILE_DIR = SDCARD + DOWNLOADDIR;
		DOWNLOAD_UPDATEFILE_PATH = SDCARD + DOWNLOADFILEPATH;

		this.initView();
		this.checkUpdate();

		// Asks the HUD for its version; the answer arrives as a HudVersionEventPacket.
		this.setCustomCommand(XHUD.CMD_VERSION);
		mWifiDirectHandler = new Handler();

		// Runtime permissions exist only from API 23; only permissions not yet granted are
		// requested, and the result arrives in onRequestPermissionsResult.
		if(Build.VERSION.SDK_INT >= 23) {
			List<String> listRequestPermission = new ArrayList<String>();
			for(String permission : PERMISSIONS) {
				if(checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)  {
					listRequestPermission.add(permission);
				}
			}

			if(listRequestPermission.size() > 0) {
				requestPermissions(listRequestPermission.toArray(new String[listRequestPermission.size()]), REQUEST_CODE_PERMISSIONS);
			}
		}
	}

	// Sets up the custom action bar and binds the views; the button starts with TAG_NONE, so
	// clicks do nothing until the server info arrives.
	private void initView() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.title_layout);
		actionBar.setElevation(0.0f);
		actionBar
				.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(
						this, R.color.background_color)));

		final TextView actionbarTitle = (TextView) actionBar.getCustomView()
				.findViewById(R.id.title);
		actionbarTitle.setText(R.string.hud_information_title);

		actionBar.getCustomView().findViewById(R.id.navigation_about)
				.setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.navigation_setup)
				.setVisibility(View.GONE);

		setContentView(R.layout.activity_hud_upgrade);

		mCurrentVersion = (TextView) findViewById(R.id.tv_current_version);

		mNewVersion = (TextView) findViewById(R.id.tv_new_version);

		mAppVersion = (TextView) findViewById(R.id.tv_app_version);

		mUpdateProgress = (ProgressBar) findViewById(R.id.pb_progress);
		mProgressTextView = (TextView) findViewById(R.id.tv_progress);
		mUpdateWarningView = (TextView) findViewById(R.id.tv_firmware_update_warning);
		mUpdateWarningView.setVisibility(View.GONE);
		mProgressTextView.setText("");

		mDownloadUpdateButton = (Button) findViewById(R.id.btn_download_update);
		mDownloadUpdateButton.setTag(TAG_NONE);
		mDownloadUpdateButton.setOnClickListener(this);

		// The version string is '&'-separated and its second field is displayed, so "A&B" shows B;
		// at least two fields are required.
		if(mXgpsApplication.getHudVersion() != null) {
			mCurHudVersion = mXgpsApplication.getHudVersion().split("&");

			mCurrentVersion.setText(mCurHudVersion[1]);
		}

		// One spinner dialog serves the update check, the file copy and the connect phases.
		mConnectProgress = new ProgressDialog(this);
		mConnectProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	// ///////////////////////////////////////////////////////////////////////////
	// lifecycle

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// Teardown order: stop listening for packets, abandon an unfinished download and delete its
	// partial file, cancel any transfer, then remove pending reconnects and the Wi-Fi Direct
	// listener so later state events are not routed here.
	@Override
	protected void onDestroy() {
		if (mConnectProgress.isShowing())
			mConnectProgress.dismiss();
		mXgpsApplication.hudNetworkManager
				.unregisterOnPacketReceiveListener(this);


		if(mIsDownload) {
			mIsDownload = false;
			if(mDownThread != null) {
				// Clearing mIsDownload just above also ends the worker's read loop at its next
				// chunk.
				mDownThread.cancel(true);
			}
			deleteDownloadFile();
		}

		destroySoftwareUpgrade();
		mWifiDirectHandler.removeCallbacks(mWifiDirectConnectTask);
		mXgpsApplication.wifiDirectManager.stopWifiDirectManager();
		mXgpsApplication.wifiDirectManager
				.setOverlayOnWifiDirectStateChangeListener(null);
		// Clears the application-wide download flag that the upload paths set to true.
		mXgpsApplication.setDownload(false);

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
	}

	// Shown when the device is offline; pressing OK leaves the activity.
	private void displayNetworkError() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.app_name);
		dialog.setMessage(R.string.request_network_msg);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SoftwareUpdateActivity.this.onBackPressed();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	// ///////////////////////////////////////////////////////////////////////////
	// onClick

	@Override
	public void onClick(View v) {
		// The button tag set by the handlers chooses the action; TAG_NONE matches neither branch.
		switch (v.getId()) {
			case R.id.btn_download_update: {
				final int tag = (Integer) v.getTag();
				if (tag == TAG_DOWNLOAD_ENABLE) {
					startDownload();
				} else if (tag == TAG_UPDATE_ENABLE) {
					startUpdate();
				}
				break;
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// private method

	private void destroySoftwareUpgrade() {
		// Stops the Wi-Fi transfer and drops the instance, so the next attempt builds a new one.
		if (mSoftwareUpgradeWiFiDirect != null) {
			mSoftwareUpgradeWiFiDirect.stopSoftwareUpgrade();
			mSoftwareUpgradeWiFiDirect = null;
		}

		Log.d(TAG, "destroySoftwareUpgrade");
		// The HUD is told to cancel only when a transfer had connected and not finished; mIsUpdate
		// is then reset, so a repeated call sends nothing.
		if (mIsUpdate && !mIsUpdateFinish) {
			SoftwareUpdateCancelCommandPacket commandPacket = new SoftwareUpdateCancelCommandPacket();
			mXgpsApplication.hudNetworkManager.sendPacket(commandPacket);
		}
		mIsUpdate = false;
	}

	private void setCustomCommand(String command) {
		// Wraps a text command in a CustomCommandPacket and sends it to the HUD.
		CustomCommandPacket packet = new CustomCommandPacket();
		packet.setCustomCommand(command);

		mXgpsApplication.hudNetworkManager.sendPacket(packet);
	}

	// Returns true when the downloaded file is unusable and has been discarded
	private boolean checkDownloadFile() {
		boolean isUnusable = true;
		File downloadfile = new File(DOWNLOAD_UPDATEFILE_PATH);

		// A size that differs from the server's image size marks a partial or stale file; the file
		// is deleted at once, with no dialog and with the saved preferences left as they are.
		if(downloadfile.exists() && mHudparser.getImageSize() != downloadfile.length()) {
			deleteDownloadFile();
			return true;
		}

		// Versions saved by saveDownloadFileInfo(true) when a download completed; each reads as
		// no_version if nothing was saved.
		String productName = mPreferenceSettings.getString("cydevia_download_product_name_pref", UPDATE_NO_VERSION);
		String systemVersion = mPreferenceSettings.getString("cydevia_download_system_version_pref", UPDATE_NO_VERSION);
		String bleVersion = mPreferenceSettings.getString("cydevia_download_ble_version_pref", UPDATE_NO_VERSION);

		// There are three outcomes. With no record, or with a different product name, the file is
		// rejected. With the same product, it is usable only when compareVer returns zero or less
		// for both the system and ble versions against the server. Every rejection shows its own
		// dialog.
		if(systemVersion.equals(UPDATE_NO_VERSION)) {
			softUpdateDialog(getString(R.string.invalid_setting_value_notfy));
		}else if(productName.equals(mHudparser.getProductName())) {

			if(mXgpsApplication.compareVer(systemVersion, mHudparser.getSystemVersion()) <= 0 && mXgpsApplication.compareVer(bleVersion, mHudparser.getBleVersion()) <= 0) {
				isUnusable = false;
			}else {
				softUpdateDialog(getString(R.string.recent_file_notfy));
			}
		}else {
			softUpdateDialog(getString(R.string.invalid_product_name_notfy));
		}

		// An unusable file is deleted and its record reset, so the next check starts from
		// no_version.
		if(isUnusable) {

			deleteDownloadFile();
			saveDownloadFileInfo(false);
		}

		return isUnusable;
	}

	private void saveDownloadFileInfo(boolean isSave) {
		SharedPreferences.Editor editor = mXgpsApplication.editor;

		// commit writes synchronously, so the record is in place before the button offers Update.
		if(isSave) {
			editor.putString("cydevia_download_product_name_pref", mHudparser.getProductName());
			editor.putString("cydevia_download_system_version_pref", mHudparser.getSystemVersion());
			editor.putString("cydevia_download_ble_version_pref", mHudparser.getBleVersion());
		}else{
			editor.putString("cydevia_download_product_name_pref", UPDATE_NO_VERSION);
			editor.putString("cydevia_download_system_version_pref", UPDATE_NO_VERSION);
			editor.putString("cydevia_download_ble_version_pref", UPDATE_NO_VERSION);
		}

		editor.commit();
	}

	private void checkUpdate() {
		// The check is skipped while the HUD version is unknown; the later version event calls it
		// again. A result arrives asynchronously on mHudInfoHandler.
		if(mXgpsApplication.getHudVersion() == null) {
			return;
		}

		if(!isConnectedNetwork()) {
			displayNetworkError();
			return;
		}

		if(!mConnectProgress.isShowing()) {
			mConnectProgress.setMessage(getResources().getString(R.string.checking_for_update));
			mConnectProgress.show();
		}

		mHudparser = new HudOtaInfo(this, mXgpsApplication.getHudVersion(), mHudInfoHandler);
		// The hud.info.url system property, when set, replaces the default info address.
		mHudparser.getHudOtaInfo(DOWNLOAD_UPDATEFILE_DIR, System.getProperty("hud.info.url", HUD_INFO_PATH), HUD_INFO_DOWNLOAD_ENABLE);
	}

	private boolean isConnectedNetwork() {
		// True only when there is an active network and it reports connected.
		boolean isConnected = false;
		ConnectivityManager connectivity = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
		if(activeNetwork != null) {
			isConnected = activeNetwork.isConnected();
		}

		return isConnected;
	}

	private void startUpdate() {
		// Both the HUD connection and the existing file's check must pass before anything is sent;
		// a failed check turns the button back to Download.
		mUpdateWarningView.setVisibility(View.VISIBLE);

		mImageFile = new File(DOWNLOAD_UPDATEFILE_PATH);

		if(!mXgpsApplication.isHudConnect()) {
			softUpdateDialog(getString(R.string.request_hud_connect));
			return;
		}

		if (mImageFile.exists()) {
			if(!checkDownloadFile()) {
				mDownloadUpdateButton.setEnabled(false);
				// Each new update starts with a fresh reconnect budget.
				mConnectRetryCnt = 0;

				mUpdateProgress.setProgress(0);
				mProgressTextView.setText("0%");

				mImageSize = mImageFile.length();

				// Prepares the HUD: turns its full-screen mode off, turns the local Wi-Fi AP off,
				// switches its mode, then announces the image size. The HUD's
				// SoftwareUpdateEventPacket reply then leads to startWifiDirectSoftwareUpgrade.
				FullScreenCommandPacket fullScreenPacket = new FullScreenCommandPacket();
				fullScreenPacket.setFullScreen(false);

				mXgpsApplication.hudNetworkManager.sendPacket(fullScreenPacket);
				// WiFiApManager is created once and reused.
				if (mWifiApManager == null) mWifiApManager = new WiFiApManager(getApplicationContext(), mWifiApHandler);
				mWifiApManager.setWifiApEnabled(false);

				CydeviaModeCommandPacket cydeviaModePacket = new CydeviaModeCommandPacket();
				cydeviaModePacket.setMode(CydeviaModeCommandPacket.ANDROID_MIRACAST_MODE);
				mXgpsApplication.hudNetworkManager.sendPacket(cydeviaModePacket);

				SoftwareUpdateCommandPacket softwareUpdatePacket = new SoftwareUpdateCommandPacket();
				softwareUpdatePacket.setSize(mImageSize);
				softwareUpdatePacket.setType(0);

				mXgpsApplication.hudNetworkManager.sendPacket(softwareUpdatePacket);

				mConnectProgress.setMessage(getResources().getString(R.string.copy_file));
				mConnectProgress.show();
			}else {
				mDownloadUpdateButton.setText(getResources().getString(R.string.download));
				mDownloadUpdateButton.setTag(TAG_DOWNLOAD_ENABLE);
			}
		} else {
			Toast.makeText(this, getResources().getString(R.string.no_file),
					Toast.LENGTH_SHORT).show();
		}
	}

	// Wi-Fi AP state changes need no handling here
	private Handler mWifiApHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
		}
	};

	private void startWifiDirectSoftwareUpgrade() {
		// Entered from the HUD's update event and from mWifiDirectConnectTask; registers this
		// activity for state changes before checking the link.
		mXgpsApplication.wifiDirectManager.initialize(this);
		mXgpsApplication.wifiDirectManager.ensureWifiEnable();
		mXgpsApplication.wifiDirectManager
				.setOverlayOnWifiDirectStateChangeListener(this);

		// With a live link and an IP, the upload starts now; otherwise Wi-Fi Direct is restarted
		// and onWifiDirectStateChanged continues once it connects.
		if (mXgpsApplication.wifiDirectManager.getWiFiDirectConnect() && mXgpsApplication.wifiDirectManager.getWiFiDirectIP() != null) {
			String ip = mXgpsApplication.wifiDirectManager.getWiFiDirectIP();

			if (mSoftwareUpgradeWiFiDirect == null && ip != null) {
				mSoftwareUpgradeWiFiDirect = new SoftwareUpgradeWiFiDirect(
						this, mUpgradeHandler);
			}
			mXgpsApplication.setDownload(true);
			mSoftwareUpgradeWiFiDirect.startSoftwareUpgrade(
					DOWNLOAD_UPDATEFILE_PATH, mImageFile.length(),
					mXgpsApplication.wifiDirectManager.getWiFiDirectIP());
		} else {
			mXgpsApplication.wifiDirectManager.stopWifiDirectManager();
			mXgpsApplication.wifiDirectManager
					.startWifiDirectManager(mXgpsApplication.getDeviceName());
		}
	}

	private void deleteDownloadFile() {
		// Empties the download directory, then removes it, because File.delete fails on a
		// directory that still has files; update.dat goes with everything else there.
		File downloaddir = new File(DOWNLOAD_UPDATEFILE_DIR);

		if(downloaddir.exists()) {
			File[] files = downloaddir.listFiles();

			for (File curfile : files) {
				curfile.delete();
			}

			downloaddir.delete();
		}
	}

	private void startDownload() {
		// Creates the directory the worker writes into first, since FileOutputStream does not
		// create parent directories.
		File downloaddir = new File(DOWNLOAD_UPDATEFILE_DIR);

		if(!downloaddir.exists()) {
			downloaddir.mkdir();
		}

		if(!isConnectedNetwork()) {
			displayNetworkError();
			return;
		}

		// The button is disabled and mIsDownload set before the task starts, so a second click
		// cannot launch another download.
		mDownloadUpdateButton.setEnabled(false);
		mIsDownload = true;
		mDownThread = new DownloadFileAsync();
		mDownThread.setImageSize(mHudparser.getImageSize());

		// Uses the thread pool so the task is not queued behind other AsyncTasks; only the first
		// parameter, the image URL from the server info, is read.
		mDownThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mHudOtaPath, "", "1");
	}

	// ///////////////////////////////////////////////////////////////////////////
	// implement callback

	@Override
	public void onPacketReceived(HudPacket packet) {
		// A SoftwareUpdateEventPacket is the HUD's answer to the update command and starts the
		// file transfer.
		if (packet instanceof SoftwareUpdateEventPacket) {
			startWifiDirectSoftwareUpgrade();
		} else if (packet instanceof HudVersionEventPacket) {
			HudVersionEventPacket event = (HudVersionEventPacket) packet;
			mXgpsApplication.setHudVersion(event.getHudVersion());

			String[] szHudVersion;
			// Same '&' layout as in initView; index 1 is the displayed version.
			szHudVersion = event.getHudVersion().split("&");
			DLog.v("SoftwareUpdate HudVersionEventPacket "+szHudVersion);
			mCurrentVersion.setText(szHudVersion[1]);
			// Runs the server check only if none has produced a parser yet, for example when the
			// version was unknown at onCreate or the network was down.
			if (mHudparser == null) checkUpdate();

		} else if (packet instanceof CustomEventPacket) {
			String customEvent = ((CustomEventPacket) packet).getCustomEvent();
			DLog.v("CustomEventPacket in SoftwareUpdateActivity "+customEvent);
			// Only events containing both '.' and '(' are shown as the app version; other custom
			// events are ignored.
			if (customEvent.contains(".") && customEvent.contains("(")) {
				mAppVersion.setText(customEvent);
			}

		}
	}

	@Override
	public void onWifiDirectStateChanged(int state) {
		// Each path that does not start an upload stops the manager and posts
		// mWifiDirectConnectTask 500 ms later; removing it first keeps at most one reconnect
		// pending.
		switch (state) {
		case WiFiDirectManager.STATE_CONNECTED:
			// A connection makes any pending reconnect unneeded.
			mWifiDirectHandler.removeCallbacks(mWifiDirectConnectTask);
			Log.i(TAG, "WIFIDIRECT CONNECT");
			String ip = mXgpsApplication.wifiDirectManager.getWiFiDirectIP();
			if (ip != null) {
				if (mSoftwareUpgradeWiFiDirect == null) {
					mSoftwareUpgradeWiFiDirect = new SoftwareUpgradeWiFiDirect(
							this, mUpgradeHandler);
				}
				mXgpsApplication.setDownload(true);
				mSoftwareUpgradeWiFiDirect.startSoftwareUpgrade(
						DOWNLOAD_UPDATEFILE_PATH, mImageFile.length(),
						mXgpsApplication.wifiDirectManager.getWiFiDirectIP());
			} else {
				Log.i(TAG, "WIFIDIRECT REQUEST CONNECT");
				mXgpsApplication.wifiDirectManager.stopWifiDirectManager();
				mWifiDirectHandler.removeCallbacks(mWifiDirectConnectTask);
				mWifiDirectHandler.postDelayed(mWifiDirectConnectTask, 500);
			}
			break;
		case WiFiDirectManager.STATE_RETRY:
			Log.i(TAG, "WIFIDIRECT_RETRY");
			mToast = Toast.makeText(getApplicationContext(), getResources()
					.getString(R.string.reconnect_wifidirect),
					Toast.LENGTH_SHORT);
			mToast.show();
			mXgpsApplication.wifiDirectManager.stopWifiDirectManager();
			mWifiDirectHandler.removeCallbacks(mWifiDirectConnectTask);
			mWifiDirectHandler.postDelayed(mWifiDirectConnectTask, 500);
			break;
		case WiFiDirectManager.STATE_DISCONNECTED:
			Log.i(TAG, "WIFIDIRECT_DISCONNECT");
			mXgpsApplication.wifiDirectManager.stopWifiDirectManager();
			mWifiDirectHandler.removeCallbacks(mWifiDirectConnectTask);
			mWifiDirectHandler.postDelayed(mWifiDirectConnectTask, 500);
			break;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// inner class

	private Runnable mWifiDirectConnectTask = new Runnable() {
		// Delayed reconnect posted on mWifiDirectHandler after Wi-Fi Direct drops or a socket
		// attempt fails; it repeats the connect-or-restart logic.
		@Override
		public void run() {
			Log.i(TAG, "start Wifi Direct"
					+ mXgpsApplication.getDeviceName());
			startWifiDirectSoftwareUpgrade();
		}
	};

	// Receives the server-info result on the main thread; it closes the checking spinner and shows
	// the newest system version before acting on msg.what.
	private Handler mHudInfoHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if(mConnectProgress.isShowing()) mConnectProgress.dismiss();

			if(mXgpsApplication.getHudVersion() != null && mHudparser != null && mHudparser.getSystemVersion() != null) {
				mNewVersion.setText(mHudparser.getSystemVersion());
			}

			switch (msg.what) {
				case HUD_INFO_DOWNLOAD_ENABLE: {
					Log.i(TAG, "DOWNLOAD_ENABLE");

					// Keeps the download URL for startDownload.
					mHudOtaPath = mHudparser.getUrl();

					File downloadFile = new File(DOWNLOAD_UPDATEFILE_PATH);

					// The button defaults to Download and changes to Update only when a file
					// already on disk passes checkDownloadFile.
					mDownloadUpdateButton.setEnabled(true);

					mDownloadUpdateButton.setTag(TAG_DOWNLOAD_ENABLE);
					mDownloadUpdateButton.setText(getResources().getString(R.string.download));

					if(downloadFile.exists()) {
						if(!checkDownloadFile()) {
							mDownloadUpdateButton.setText(getResources().getString(R.string.update));
							mDownloadUpdateButton.setTag(TAG_UPDATE_ENABLE);
						}
					}

					break;
				}

				case HUD_INFO_DOWNLOAD_DISENABLE: {
					Log.i(TAG, "DOWNLOAD_DISENABLE");

					break;
				}

				case HUD_INFO_FAIL: {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.fail_version), Toast.LENGTH_SHORT).show();
					Log.i(TAG, "DOWNLOAD_FAIL");

					break;
				}

				case HUD_INFO_INVALID_DATA: {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalid_version_retry), Toast.LENGTH_SHORT).show();
					Log.i(TAG, "DOWNLOAD_INVALID_DATA");

					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	// Finishes a download on the main thread; both cases act only while mIsDownload is set, so a
	// result after cancellation, or a second fail message, is ignored.
	private Handler mDownloadHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DOWNLOAD_SUCCESS: {
					if(mIsDownload) {
						mUpdateProgress.setProgress(0);
						mProgressTextView.setText("");

						mIsDownload = false;
						mDownloadUpdateButton.setEnabled(true);
						mDownloadUpdateButton.setText(getResources().getString(R.string.update));
						mDownloadUpdateButton.setTag(TAG_UPDATE_ENABLE);

						// These saved versions are what checkDownloadFile later compares against
						// the server.
						saveDownloadFileInfo(true);
					}

					break;
				}

				case DOWNLOAD_FAIL: {
					if(!mIsDownload) break;
					// With a working network, the transfer itself failed; without one, the offline
					// dialog is shown.
					if(isConnectedNetwork()) {
						Toast.makeText(getApplicationContext(), R.string.download_fail_msg, Toast.LENGTH_SHORT).show();
					}else {
						displayNetworkError();
					}

					mIsDownload = false;
					mUpdateProgress.setProgress(0);
					mProgressTextView.setText("");
					mDownloadUpdateButton.setEnabled(true);
					// Removes the partial file so it cannot be offered for update.
					deleteDownloadFile();

					break;
				}
			}
		}
	};

	// Status messages from SoftwareUpgradeWiFiDirect, handled on the main thread.
	private Handler mUpgradeHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Tears down the transfer, waits 500 ms, then sends the update command again with the
			// same size, so the HUD's next update event starts a new transfer.
			case SOFT_UPDATE_RETRY: {
				destroySoftwareUpgrade();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				SoftwareUpdateCommandPacket softwareUpdatePacket = new SoftwareUpdateCommandPacket();
				softwareUpdatePacket.setSize(mImageSize);
				softwareUpdatePacket.setType(0);
				mXgpsApplication.hudNetworkManager
						.sendPacket(softwareUpdatePacket);
				break;
			}

			case SOFT_UPDATE_WIFI_CONNECT:
				// From here on, destroySoftwareUpgrade treats the transfer as started and sends a
				// cancel if it is abandoned.
				mIsUpdate = true;
				if (mConnectProgress.isShowing())
					mConnectProgress.dismiss();
				break;

			case SOFT_UPDATE_WIFI_FAIL:
				if (mConnectProgress.isShowing())
					mConnectProgress.dismiss();
				mUpdateProgress.setProgress(0);
				mProgressTextView.setText("");
				destroySoftwareUpgrade();
				break;
			// On completion, the button is disabled with TAG_NONE, the image and its saved record
			// are removed, and mIsUpdateFinish keeps destroySoftwareUpgrade from sending a cancel
			// later.
			case SOFT_UPDATE_UPLOAD_SUCCESS:
				mToast = Toast.makeText(getApplicationContext(),
						"Upgrade finish", Toast.LENGTH_SHORT);
				mToast.show();
				mUpdateProgress.setProgress(0);
				mProgressTextView.setText("");

				mDownloadUpdateButton.setTag(TAG_NONE);
				mDownloadUpdateButton.setText(getResources().getString(R.string.up_to_date));
				mDownloadUpdateButton.setEnabled(false);

				mXgpsApplication.setDownload(false);
				deleteDownloadFile();
				mIsUpdateFinish = true;
				saveDownloadFileInfo(false);
				mXgpsApplication.wifiDirectManager.setOverlayOnWifiDirectStateChangeListener(null);
				mUpdateWarningView.setVisibility(View.GONE);
				break;
			case SOFT_UPDATE_SOCKET_CONNECT_FAIL:
				if (mConnectProgress.isShowing())
					mConnectProgress.dismiss();
				mUpdateProgress.setProgress(0);
				mProgressTextView.setText("");
				destroySoftwareUpgrade();
				mUpdateWarningView.setVisibility(View.GONE);
				break;
			case SOFT_UPDATE_PROGRESS:
				// This message carries the percent boxed in msg.obj, while the ble progress
				// message below carries it in arg1.
				int cnt = (Integer) msg.obj;
				mUpdateProgress.setProgress(cnt);
				mProgressTextView.setText(cnt + "%");
				break;

			case SOFT_BLE_UPDATE_PROGRESS:
				// The copy spinner closes once ble progress passes 1%.
				if (msg.arg1 > 1 && mConnectProgress.isShowing())
					mConnectProgress.dismiss();
				mUpdateProgress.setProgress(msg.arg1);
				mProgressTextView.setText(msg.arg1 + "%");
				break;

			case SOFT_UPDATE_SOCKET_CONNECT_FAIL_TIMEOUT:
			case SOFT_UPDATE_SOCKET_CONNECT_EXCEPTION:
				// With the post-increment, counts 0 through 5 each schedule a reconnect after 1 s,
				// so six retries run and the seventh failure gives up with a timeout toast.
				if (mConnectRetryCnt++ > 5) {
					if (mConnectProgress.isShowing())
						mConnectProgress.dismiss();
					destroySoftwareUpgrade();
					mToast = Toast.makeText(getApplicationContext(),
							getString(R.string.socktimeout), Toast.LENGTH_SHORT);
					mToast.show();
				} else {
					mWifiDirectHandler.postDelayed(mWifiDirectConnectTask, 1000);
				}
				break;
			}
		}
	};

	// Downloads the image at strParam[0] to DOWNLOAD_UPDATEFILE_PATH and judges success by
	// comparing the byte total with the size given to setImageSize before execution.
	public class DownloadFileAsync extends AsyncTask<String, Integer, String> {
		private long totalDownloadSize;
		private long imageSize;

		public void setImageSize(long imageSize) {
			this.imageSize = imageSize;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... strParam) {
			InputStream is = null;
			OutputStream os = null;

			try {
				URL url = new URL(strParam[0].toString());

				URLConnection connection = url.openConnection();
				connection.connect();

				connection.getContentLength();

				is = new BufferedInputStream(url.openStream());
				os = new FileOutputStream(DOWNLOAD_UPDATEFILE_PATH);

				byte data[] = new byte[4096];
				int count;

				totalDownloadSize = 0L;

				while ((count = is.read(data)) != -1) {
					totalDownloadSize += count;

					// Checked on every chunk, so clearing mIsDownload stops the download early;
					// the shortfall then fails the size check.
					if(!mIsDownload) {
						break;
					}

					// Percent of the expected size: 4096 of 8192 bytes gives 50. An expected size
					// of 0 shows 0 instead of dividing by zero, and multiplying before dividing
					// keeps whole-number precision.
					long downloadPercent = imageSize > 0 ? totalDownloadSize*100 / imageSize : 0;
					publishProgress((int) downloadPercent);

					os.write(data, 0, count);
				}

				os.flush();
				os.close();
				is.close();

				return null;
			} catch (IOException e) {
				e.printStackTrace();
				try {
					if (os != null) os.close();
					if (is != null) is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				mDownloadHandler.sendEmptyMessage(DOWNLOAD_FAIL);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the main thread, so the views can be updated directly.
			mUpdateProgress.setProgress(values[0]);
			mProgressTextView.setText(values[0] + "%");
		}

		@Override
		protected void onPostExecute(String result) {
			// Success needs exactly the expected byte count; a short, overlong or broken stream
			// reports DOWNLOAD_FAIL.
			if(totalDownloadSize == imageSize) {
				mDownloadHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
			}else {
				mDownloadHandler.sendEmptyMessage(DOWNLOAD_FAIL);
			}
		}
	}

	// Dismisses the dialog most recently created by softUpdateDialog.
	private View.OnClickListener OkListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			mResentVersionDialog.dismiss();
		}
	};

	// Single-button notice used for the checkDownloadFile rejections and for a HUD that is not
	// connected.
	private void softUpdateDialog(String MSG) {
		mResentVersionDialog = new HudDialog(this, HudDialog.DIALOG_TYPE_SINGLE_BTN,
				getString(R.string.notification), MSG,
				getString(R.string.ok), OkListener, UPDATE_NO_FILE);
		mResentVersionDialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Any denial leaves the activity; an empty result, which Android returns for an
		// interrupted request, asks again for each permission still missing.
		switch (requestCode) {
			case REQUEST_CODE_PERMISSIONS:
				if(grantResults.length > 0) {
					for(int result : grantResults) {
						if(result != PackageManager.PERMISSION_GRANTED) {
							onBackPressed();
							break;
						}
					}
				}else {
					if(Build.VERSION.SDK_INT >= 23) {
						for(String permission : PERMISSIONS) {
							if(checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)  {
								requestPermissions(new String[] {permission}, REQUEST_CODE_PERMISSIONS);
							}
						}
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
