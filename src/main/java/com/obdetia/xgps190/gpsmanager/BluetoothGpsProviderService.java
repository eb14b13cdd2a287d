/*
 * Runs an Android service that owns the one Bluetooth GPS link and relays what the receiver
 * reports. Clients bind and talk to it through a Messenger: one message hands over the Bluetooth
 * address that starts a BluetoothGpsManager, and others choose the fragment to notify, turn the
 * mock location provider on or off, or switch calibration reports. The manager calls back through
 * XGPSListener, and most callbacks are posted to the main looper and forwarded to
 * mCurrentFragment. When the mock provider is on, each location update is also published as a test
 * location built from XGPSParser values. The manager reference is kept both in the static field
 * and in CommonValue, and both are cleared on destroy.
 */
package com.obdetia.xgps190.gpsmanager;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.obdetia.xgps190.R;
import com.obdetia.xgps190.common.CommonValue;
import com.obdetia.xgps190.data.AhrsInfo;
import com.obdetia.xgps190.data.ShortTrafficInfo;
import com.obdetia.xgps190.listener.XGPSListener;
import com.obdetia.xgps190.ui.dialog.AlertDialogActivity;
import com.obdetia.xgps190.ui.fragment.BaseFragment;
import com.obdetia.xgps190.ui.fragment.StatusFragment;
import com.obdetia.xgps190.utils.DLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class BluetoothGpsProviderService extends Service implements XGPSListener {
	private static final String TAG = BluetoothGpsProviderService.class
			.getSimpleName();

	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_SEND_TO_SERVICE = 3;
	public static final int MSG_SEND_TO_ACTIVITY = 4;
	public static final int MSG_SEND_TO_XGPS_DEVICE = 5;
	public static final int MSG_SEND_TO_MOCK_ENABLED = 6;
	public static final int MSG_SEND_TO_CALIBRATION = 7;

	/**
	 * Reply messenger of the last client that sent a register-style message; send() and the
	 * calibration path depend on it being set first.
	 */
	private Messenger mClient = null;
	/**
	 * Target of every forwarded callback; replaced with a new StatusFragment whenever a manager is
	 * started.
	 */
	private BaseFragment mCurrentFragment = null;
	/**
	 * Set only after the test provider is added and enabled, and cleared when it is removed;
	 * location updates publish mock fixes only while it is true.
	 */
	private boolean mMockGpsEnabled = false;
	
	/**
	 * The mock uses the standard GPS provider name, so apps that read GPS locations get the
	 * device's fixes in its place.
	 */
	private String mMockProvider = LocationManager.GPS_PROVIDER;
	/**
	 * Gates updateCalibrationInfo, so deltas reach the client only after it enables them through
	 * MSG_SEND_TO_CALIBRATION.
	 */
	private boolean mCalibrationEnabled = false;
	
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	protected LocationManager mLocationManager;
	/**
	 * Shared with CommonValue.gpsManager; a non-null value makes onStartGPSManager ignore later
	 * start requests.
	 */
	public static BluetoothGpsManager gpsManager;

	/**
	 * The tag is use by the Android logger.
	 */
	private static final String LOG_TAG = "XGPS190";

	public static final String ACTION_CONFIGURE_SIRF_GPS = "com.obdetia.xgps190.gpsmanager.intent.action.CONFIGURE_SIRF_GPS";
	public static final String ACTION_START_TRACK_RECORDING = "org.obdetia.android.gps.bluetooth.tracker.nmea.intent.action.START_TRACK_RECORDING";
	public static final String ACTION_STOP_TRACK_RECORDING = "org.obdetia.android.gps.bluetooth.tracker.nmea.intent.action.STOP_TRACK_RECORDING";
	public static final String ACTION_START_GPS_PROVIDER = "com.obdetia.xgps190.gpsmanager.intent.action.START_GPS_PROVIDER";
	public static final String ACTION_STOP_GPS_PROVIDER = "com.obdetia.xgps190.gpsmanager.intent.action.STOP_GPS_PROVIDER";

	// First level Preferences keys.
	public static final String PREF_SIRF_GPS = "sirfGps";
	public static final String PREF_TRACK_RECORDING = "trackRecording";
	public static final String PREF_START_GPS_PROVIDER = "startGps";

	public static final String PREF_ABOUT = "about";
	// PREF_SIRF_GPS Preferences keys.
	// ... Position, Datetime and Quality
	public static final String PREF_SIRF_ENABLE_GGA = "enableGGA";
	public static final String PREF_SIRF_ENABLE_GSA = "enableGSA";
	public static final String PREF_SIRF_ENABLE_ZDA = "enableZDA";
	// ... Satellites information.
	public static final String PREF_SIRF_ENABLE_GSV = "enableGSV";
	// ... GPS position information.
	public static final String PREF_SIRF_ENABLE_GLL = "enableGLL";
	public static final String PREF_SIRF_ENABLE_RMC = "enableRMC";
	public static final String PREF_SIRF_ENABLE_VTG = "enableVTG";
	// ... Special Sirf messages
	public static final String PREF_SIRF_ENABLE_SBAS = "enableSBAS";
	public static final String PREF_SIRF_ENABLE_NMEA = "enableNMEA";
	public static final String PREF_SIRF_ENABLE_STATIC_NAVIGATION = "enableStaticNavigation";

	// PREF_TRACK_RECORDING Preferences key
	/**
	 * Parent directory to store track logs.
	 */
	public static final String PREF_TRACK_FILE_DIR = "trackFileDirectory";
	/**
	 * Track log file prefix.
	 */
	public static final String PREF_TRACK_FILE_PREFIX = "trackFilePrefix";

	// Name of the Location provider.
	public static final String PREF_GPS_LOCATION_PROVIDER = "gpsLocationProviderKey";

	// PREF_BLUETOOTH_GPS Preferences keys
	// Bluetooth device used.
	public static final String PREF_BLUETOOTH_DEVICE = "bluetoothDevice";
	// NbTry to establish the connection.
	public static final String PREF_CONNECTION_RETRIES = "connectionRetries";

	public static final String PREF_REPLACE_STD_GPS = "replaceStdtGps";

	public static final String PREF_FORCE_ENABLE_PROVIDER = "forceEnableProvider";

	public static final String PREF_MOCK_GPS_NAME = "mockGpsName";

	public static final String KEY_DELTA_X = "delta_x";

	public static final String KEY_DELTA_Y = "delta_y";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DLog.v("******* start Service onStartCommand " + intent.getAction());
		if (ACTION_START_GPS_PROVIDER.equals(intent.getAction())) {
			// nothing to do, the GPS manager is started through the messenger
		} else if (ACTION_STOP_GPS_PROVIDER.equals(intent.getAction())) {
			stopSelf();
		}

		// START_NOT_STICKY keeps the system from recreating the service after it is killed; the
		// link is restarted only by a client message.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The link ends with the service; the shared reference is cleared too, so the reconnect in
		// connected(false) finds no manager to enable again.
		if (gpsManager != null) {
			gpsManager.disable();
		}
		CommonValue.getInstance().gpsManager = null;
		gpsManager = null;
		super.onDestroy();
	}

	/**
	 * Returns the binder of the messenger that receives client messages.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	/**
	 * Message.obj is cast to a fragment, a String and a Boolean, which works only when the client
	 * sends from the same process; returning false lets the Handler's own handleMessage run
	 * afterwards.
	 */
	private final Messenger mMessenger = new Messenger(new Handler(
			new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					Log.w("test", "ControlService - message what : " + msg.what
							+ " , msg.obj " + msg.obj);
					switch (msg.what) {
					case MSG_REGISTER_CLIENT:
						break;
					case MSG_SEND_TO_SERVICE:
						mClient = msg.replyTo;
						// The fragment chosen here is overwritten with a StatusFragment when a GPS
						// manager is started later.
						mCurrentFragment = (BaseFragment) msg.obj;
						break;
					case MSG_SEND_TO_XGPS_DEVICE:
						mClient = msg.replyTo;
						// obj carries the Bluetooth address of the receiver; an invalid address
						// stops the whole service.
						onStartGPSManager((String) msg.obj);
						break;

					case MSG_SEND_TO_MOCK_ENABLED:
						if ((Boolean) msg.obj) {
							// The location manager is fetched only on the enable path, so the
							// disable branch uses the instance obtained by an earlier enable.
							mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
							addSetProvider(mLocationManager, mMockProvider);
						} else {
							delProvider(mLocationManager, mMockProvider);
						}
						break;
					case MSG_SEND_TO_CALIBRATION:
						mClient = msg.replyTo;
						DLog.e("MSG_SEND_TO_CALIBRATION in service");
						mCalibrationEnabled = (Boolean) msg.obj;
						break;
					default:
						break;
					}
					return false;
				}
			}));

	/**
	 * send Calibration Values to the client
	 */
	private void send(int what, Bundle bundle) {
		// Builds a fresh Message with only what and the bundle; mClient must have been set by an
		// earlier client message, and a RemoteException from a dead client is dropped.
		try {
			Message msg = Message.obtain(null, what);
			msg.setData(bundle);

			mClient.send(msg);
		} catch (RemoteException e) {

		}
	}

	/**
	 * send Debug Messages to the client
	 */
	private void sendMsgToActivity(int sendValue) {
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("fromService", sendValue);
			bundle.putString("test", "abcdefg");
			Message msg = Message.obtain(null, MSG_SEND_TO_ACTIVITY);
			msg.setData(bundle);
			mClient.send(msg);
		} catch (RemoteException e) {

		}
	}

	private void onStartGPSManager(String deviceName) {

		// Only the first valid request creates a manager; later ones are ignored until onDestroy
		// clears the reference.
		if (gpsManager == null) {

			if (BluetoothAdapter.checkBluetoothAddress(deviceName)) {
				mCurrentFragment = StatusFragment.newInstance();

				gpsManager = new BluetoothGpsManager(this, deviceName, 100,
						this);
				// Published in CommonValue before enable() so the reconnect logic in
				// connected(false) and other readers find the same instance.
				CommonValue.getInstance().gpsManager = gpsManager;
				gpsManager.enable();
			} else {
				stopSelf();
			}

		}
	}

	/**
	 * Connected
	 */
	@Override
	public void connected(final boolean isConnect, final int error) {
		DLog.v("## connected " + isConnect);

		// Stores the link state in the shared CommonValue flag right away, on the calling thread,
		// before the fragment hears of it.
		CommonValue.getInstance().BT_CONNECTED = isConnect;

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mCurrentFragment.connected(isConnect, error);
			}
		});

		// After a connect, the firmware version is requested one second later; after a loss,
		// enable() is retried one second later, as long as a manager is still published.
		if (isConnect) {

			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					XGPSParser.getInstance().requestFirmwareVersion();
				}
			}, 1000);
		} else {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (CommonValue.getInstance().gpsManager != null) {
						CommonValue.getInstance().gpsManager.enable();
					}
				}
			}, 1000);
		}
	}

	@Override
	public void updateGPSVoltage() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mCurrentFragment.updateGPSVoltage();
			}
		});
	}

	/**
	 * Get Ack
	 */
	@Override
	public void getAck(final boolean ack) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mCurrentFragment.getAck(ack);
			}
		});
	}

	@Override
	public void updateFirmwareInfo() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mCurrentFragment.updateFirmwareInfo();
			}
		});
	}

	@Override
	public void updateSettings(boolean isSettings, boolean isSuspended) {
	}

	@Override
	public void updateLEDBrightnessInfo() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mCurrentFragment.updateLEDBrightnessInfo();
			}
		});
	}

	@Override
	public void updateLocationInfo() {

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The mock fix is pushed before the fragment refreshes, and both run on the main
				// thread in the same posted task.
				if (mMockGpsEnabled)
					setMockLocation(mLocationManager, mMockProvider);
				mCurrentFragment.updateLocationInfo();
			}
		});
	}

	/**
	 * Parses the Speed string
	 * 
	 * @param speed
	 *            speed value in the given unit
	 * @param unit
	 *            N = Knots K = Km/h
	 * @return speed in meters/second
	 */
	public float parseNmeaSpeed(String speed, String unit) {
		if (speed == null || unit == null || speed.equals("")
				|| unit.equals("")) {
			return 0;
		}
		// Both units start from km/h to m/s and knots are then scaled by 1.852; for example "10"
		// with "N" gives 10 / 3.6 × 1.852 ≈ 5.14 m/s, and "36" with "K" gives 10 m/s. Any other
		// unit returns 0.
		float speedMs = (Float.parseFloat(speed)) / 3.6f;
		if (unit.equals("K")) {
			return speedMs;
		} else if (unit.equals("N")) {
			return speedMs * 1.852f;
		} else {
			return 0;
		}
	}

	@Override
	public void updateConfidenceInfo() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mCurrentFragment.updateConfidenceInfo();
			}
		});
	}

	@Override
	public void updateSatellitesInfoADSB() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mCurrentFragment.updateSatellitesInfoADSB();
			}
		});
	}

	@Override
	public void updateSatellitesInfo() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mCurrentFragment.updateSatellitesInfo();
			}
		});
	}

	@Override
	public void updateAhrsInfo(final AhrsInfo info) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mCurrentFragment.updateAhrsInfo(info);
			}
		});
	}

	@Override
	public void updateCalibrationInfo() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The check runs at post time, so turning calibration off after the callback still
				// suppresses the send.
				if (mCalibrationEnabled) {
					Bundle bundle = new Bundle();
					bundle.putInt(KEY_DELTA_X, XGPSParser.getInstance()
							.getDeltaX());
					bundle.putInt(KEY_DELTA_Y, XGPSParser.getInstance()
							.getDeltaY());
					send(MSG_SEND_TO_CALIBRATION, bundle);
				}
			}
		});
	}

	@Override
	public void updateADSBStatus(final boolean isReceived) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mCurrentFragment.updateADSBStatus(isReceived);
			}
		});
	}

	/**
	 * Update Traffic info
	 */
	@Override
	public void updateTrafficInfo(final ShortTrafficInfo trafficInfo) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mCurrentFragment.updateTrafficInfo(trafficInfo);
			}
		});
	}

	@Override
	public void connecting(BluetoothDevice device) {
	}

	@Override
	public void throwException(Exception e) {
		DLog.v("## throwException");

		// Exact class match: a subclass of SecurityException falls to the plain logging branch.
		// The SecurityException path covers the case where this app is not allowed to supply mock
		// locations, and it opens the developer settings screen so the user can select it.
		if (e.getClass() == SecurityException.class) {
			DLog.e(e.getMessage());
			
			try {
				Intent intent = new Intent();
				intent.setAction("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplication().getApplicationContext().startActivity(intent);
			} catch (ActivityNotFoundException ee) {
				Bundle bundle = new Bundle();
				bundle.putString(AlertDialogActivity.MESSAGE_KEY,
						getResources()
								.getString(R.string.enable_developer_mode));

				Intent intentAlert = new Intent(getApplicationContext(),
						AlertDialogActivity.class);
				intentAlert.putExtras(bundle);

				PendingIntent mPending = PendingIntent.getActivity(
						getApplicationContext(), 0, intentAlert,
						PendingIntent.FLAG_ONE_SHOT);

				try {
					mPending.send();
				} catch (PendingIntent.CanceledException exception) {
					DLog.e("Exception : " + exception.getMessage());
				}
			}
		} else {
			DLog.e(e.getMessage());
		}
	}
	
	/**
	 * Registers the test provider, declaring no network, satellite or cell requirement and no
	 * cost, with altitude, speed and bearing support, medium power and fine accuracy. A
	 * SecurityException is handed to throwException, and mMockGpsEnabled stays false.
	 */
	private void addSetProvider(LocationManager locationManager, String mockProviderName){
		DLog.e("addSetProvider");
		try {
			locationManager.addTestProvider(mockProviderName, false, false, false, false,
					true, true, true, Criteria.POWER_MEDIUM, Criteria.ACCURACY_FINE);
			// A newly added test provider may still be disabled, and the location manager does not
			// deliver its locations until it is enabled.
			if (!locationManager.isProviderEnabled(mockProviderName)) {
				locationManager.setTestProviderEnabled(mockProviderName, true);
				DLog.e("isProviderEnabled");
			}
			mMockGpsEnabled = true;
			Toast.makeText(getApplicationContext(),"mMockGpsEnabled", Toast.LENGTH_LONG).show();;
		} catch (SecurityException e) {
			throwException(e);
		}
	}
	
	private void setMockLocation(LocationManager locationManager, String mockProviderName) {

		if (locationManager == null) {
			return;
		}

		// Time is parsed outside the try below, so its failures are not routed through
		// throwException.
		long mTime = parseTime(XGPSParser.getInstance().getTime());
		double mLat = 0;
		double mLong = 0;
		double mAlt = 0; // meters
		float mBear = 0; // degrees (range: 0.0 to 360.0)
		float mAccur = 0; // meters
		float mSpeed = 0; // m/s
		int satellites = 0;

		// values read before a parse error are kept, the remaining ones stay 0
		try {
			mLat = getPosition(XGPSParser.getInstance().getLatitudeDegree(),
					XGPSParser.getInstance().getLatitudeMins(), XGPSParser.getInstance().getLatitudeDirection());
			mLong = getPosition(XGPSParser.getInstance().getLongitudeDegree(),
					XGPSParser.getInstance().getLongitudeMins(), XGPSParser.getInstance().getLongitudeDirection());
			mAlt = Double.parseDouble(XGPSParser.getInstance().getAltitude());
			mSpeed = parseNmeaSpeed(XGPSParser.getInstance().getSpeed(), "N");
			// Accuracy is HDOP scaled by 10, so an HDOP of 1.5 is reported as 15 metres.
			mAccur = XGPSParser.getInstance().getHdop()*10;
			satellites = XGPSParser.getInstance().getSatellitesNum();
			mBear = Float.parseFloat(XGPSParser.getInstance().getHeading());
		} catch (NumberFormatException e) {
			throwException(e);
		}

		try {
			Location testLocation = new Location(mockProviderName);
			testLocation.setTime(mTime);
			testLocation.setLatitude(mLat);
			testLocation.setLongitude(mLong);
			testLocation.setAltitude(mAlt);
			testLocation.setBearing(mBear);
			testLocation.setAccuracy(mAccur);
			testLocation.setSpeed(mSpeed);
			// Elapsed realtime is set alongside the wall-clock time because
			// setTestProviderLocation rejects a Location that is missing either field.
			testLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

			Bundle bundle = new Bundle();
			// The satellite count goes into the "satellites" extra, where location consumers
			// commonly read it.
			bundle.putInt("satellites", satellites);
			testLocation.setExtras(bundle);
			DLog.v("setLocation : "+mLat+", "+mLong);
			locationManager.setTestProviderLocation(mockProviderName, testLocation);
		} catch (Exception e) {
			throwException(e);
		}
	}
	
	private void delProvider(LocationManager locationManager,String mockProviderName){
		try {
			// The provider is disabled before removal, and mMockGpsEnabled is cleared only if both
			// calls succeed.
			if (locationManager.isProviderEnabled(mockProviderName)) {
				locationManager.setTestProviderEnabled(mockProviderName, false);
			}
			locationManager.removeTestProvider(mockProviderName);
			mMockGpsEnabled = false;
		} catch (Exception e) {
			throwException(e);
		}
	}
	
	private long parseTime(String strtimeNmeaInput){
		// Colons are stripped so "09:30:15.5" and "093015.5" both reach the numeric step in the
		// same form.
		String nmeaTime = strtimeNmeaInput.replace(":" ,"");
		SimpleDateFormat sdf = new SimpleDateFormat("HHmmss.SSS");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		long time = 0;
		if (nmeaTime != null) {
			String temp = nmeaTime;
			if (temp != null) {
				try {
					long now = System.currentTimeMillis();
					// Truncating to a multiple of 86400000 ms gives the start of the current UTC
					// day, which matches the GMT formatter.
					long today = now - now % 86400000;
					// Zero-padding to ten characters restores the leading hour digit: "93015.5"
					// becomes "093015.500" and parses as 09:30:15.500, which is added to today's
					// midnight.
					time = today
					        + sdf.parse(String.format((Locale) null, "%010.3f", Double.parseDouble(temp))).getTime();
					// Works also with midnight time problem: midnight in UTC but not
					// in
					// local time
					// Thus nmea time is near 24:00:00.000, and device time
					// is
					// near 00:00:00.000
					if ((time - now) > 43200000l) { // half a day
						time -= 86400000; // minus one day
					} else if ((time - now) < -43200000l) { // minus half a day
						time += 86400000; // plus a day
					}
				} catch (ParseException e) {
					Log.e(TAG,"Error while parsing NMEA time", e);
				}
			}
		}
		// Returns 0 when the formatter raises ParseException.
		return time;
	}
	
	// Calc for NMEA lat/long to decimal degrees
	private double getPosition(int degrees, float mins, String direction) {
		// Converts degrees plus decimal minutes to signed decimal degrees: 37 degrees, 30.0
		// minutes and "N" give 37.5, while "S" or "W" give −37.5. Any other direction string stays
		// positive.
		return (degrees + (mins / 60)) * (direction.equals("S") || direction.equals("W") ? -1 : 1);
	}

}
