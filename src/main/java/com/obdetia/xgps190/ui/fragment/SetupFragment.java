/*
 * Settings screen for display units, traffic orientation, LED brightness, compass calibration,
 * cold start and firmware update. Unit and orientation buttons only write fields of the
 * CommonValue singleton, which onDetach saves to preferences; brightness buttons send preset
 * levels to the device through XGPSParser. Cold start shows a wait overlay and arms a 5 second
 * timeout, and getAck, called with the device's answer or with false by the timeout, cancels the
 * timer, hides the overlay and shows a success or failure dialog. connected keeps the device
 * buttons and firmware label in step with the link, and the model name decides whether the
 * brightness and calibration sections appear.
 */
package com.obdetia.xgps190.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdetia.xgps190.R;
import com.obdetia.xgps190.common.CommonValue;
import com.obdetia.xgps190.common.FirmwareUpdater;
import com.obdetia.xgps190.gpsmanager.XGPSParser;
import com.obdetia.xgps190.ui.activity.CompassCalibrationActivity;
import com.obdetia.xgps190.utils.DLog;

public class SetupFragment extends BaseFragment implements View.OnClickListener {

	private RadioButton mDimmedButton = null;
	private RadioButton mNormalButton = null;
	private RadioButton mBrightButton = null;

	private Button mColdStartButton = null;
	private Button mUpdateButton = null;
	private RelativeLayout mWaitProgress = null;

	public String firmware_version = null;
	private String mFirmwareVersion = null;
	private TextView mFirmwareVersionTextView = null;
	private LinearLayout mCalibrationLayout = null;

	private SeekBar Seek_Led, Seek_Activity;

	/**
	 * Paired presets by index: 0 dim, 1 normal, 2 bright; each LED value goes with the activity
	 * value at the same index, both when sending a request and when mapping stored levels back to
	 * a button.
	 */
	private int[] ledBrightnessValue  = {5, 25, 100};
	private int[] adsbBrightnessValue = {0, 10, 40};

	private int led_bright = 0;
	private int activity_bright = 0;

	/**
	 * Assigned by every constructor call, so newInstance returns the most recently constructed
	 * fragment.
	 */
	private static SetupFragment mSetupFragment = null;

	private Handler mCommandTimeHandler;

	public SetupFragment() {
		mSetupFragment = this;
	}

	public static void reset() {
		mSetupFragment = null;
	}

	public static SetupFragment newInstance() {
		if (mSetupFragment == null)
			mSetupFragment = new SetupFragment();

		return mSetupFragment;
	}

	@Override
	protected View initializeUI() {
		
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(R.layout.fragment_setup, null);

		RadioButton speedKnotsButton = (RadioButton) rootView
				.findViewById(R.id.btn_speed_knots);
		RadioButton speedMphButton = (RadioButton) rootView
				.findViewById(R.id.btn_speed_mph);
		RadioButton speedKphButton = (RadioButton) rootView
				.findViewById(R.id.btn_speed_kph);
		RadioButton altitudeFeetButton = (RadioButton) rootView
				.findViewById(R.id.btn_altitude_feet);
		RadioButton altitudeMetersButton = (RadioButton) rootView
				.findViewById(R.id.btn_altitude_meters);
		RadioButton position1Button = (RadioButton) rootView
				.findViewById(R.id.btn_position1);
		RadioButton position2Button = (RadioButton) rootView
				.findViewById(R.id.btn_position2);
		RadioButton position3Button = (RadioButton) rootView
				.findViewById(R.id.btn_position3);
		RadioButton trafficNorthUpButton = (RadioButton) rootView
				.findViewById(R.id.btn_traffic_north_up);
		RadioButton trafficHeadUpButton = (RadioButton) rootView
				.findViewById(R.id.btn_traffic_head_up);

		LinearLayout ledLayout = (LinearLayout)rootView.findViewById(R.id.led_brightness_group);
		mCalibrationLayout = (LinearLayout) rootView.findViewById(R.id.layout_calibration);
		
		Button compassButton = (Button) rootView.findViewById(R.id.btn_compass_calibration);
		mFirmwareVersionTextView = (TextView) rootView.findViewById(R.id.tv_firmware_version);

		mDimmedButton = (RadioButton) rootView.findViewById(R.id.btn_brightness_dim);
		mNormalButton = (RadioButton) rootView.findViewById(R.id.btn_brightness_normal);
		mBrightButton = (RadioButton) rootView.findViewById(R.id.btn_brightness_bright);

		mColdStartButton = (Button)rootView.findViewById(R.id.btn_cold_start);
		mUpdateButton = (Button)rootView.findViewById(R.id.btn_check_update);
		mWaitProgress = (RelativeLayout)rootView.findViewById(R.id.pb_wait_command);

		speedKnotsButton.setOnClickListener(this);
		speedMphButton.setOnClickListener(this);
		speedKphButton.setOnClickListener(this);
		altitudeFeetButton.setOnClickListener(this);
		altitudeMetersButton.setOnClickListener(this);
		position1Button.setOnClickListener(this);
		position2Button.setOnClickListener(this);
		position3Button.setOnClickListener(this);
		trafficNorthUpButton.setOnClickListener(this);
		trafficHeadUpButton.setOnClickListener(this);

		mDimmedButton.setOnClickListener(this);
		mNormalButton.setOnClickListener(this);
		mBrightButton.setOnClickListener(this);

		compassButton.setOnClickListener(this);

		mColdStartButton.setOnClickListener(this);
		mUpdateButton.setOnClickListener(this);

		// Starts hidden; getAck treats a visible overlay as the sign that a cold start is waiting
		// for an answer.
		mWaitProgress.setVisibility(View.GONE);

		// Only the known codes check a button; any other stored value leaves that group with
		// nothing checked.
		if (CommonValue.getInstance().Select_Speed == 0) {
			speedKnotsButton.setChecked(true);
		} else if (CommonValue.getInstance().Select_Speed == 1) {
			speedMphButton.setChecked(true);
		} else if (CommonValue.getInstance().Select_Speed == 2) {
			speedKphButton.setChecked(true);
		}

		if (CommonValue.getInstance().Select_Altitude == 0) {
			altitudeFeetButton.setChecked(true);
		} else if (CommonValue.getInstance().Select_Altitude == 1) {
			altitudeMetersButton.setChecked(true);
		}

		if (CommonValue.getInstance().Select_Position == 0) {
			position1Button.setChecked(true);
		} else if (CommonValue.getInstance().Select_Position == 1) {
			position2Button.setChecked(true);
		} else if (CommonValue.getInstance().Select_Position == 2) {
			position3Button.setChecked(true);
		}

		if (CommonValue.getInstance().mTrafficDisplayUp == 0) {
			trafficNorthUpButton.setChecked(true);
		} else if (CommonValue.getInstance().mTrafficDisplayUp == 1) {
			trafficHeadUpButton.setChecked(true);
		}

		mFirmwareVersion = XGPSParser.getInstance().getFirmwareVersion();

		String ver = mFirmwareVersion;

		if (mFirmwareVersion == null) {
			ver = getResources().getString(R.string.unknown);
		}

		mFirmwareVersionTextView.setText("Firmware Ver. " + ver);

		// Calibration is hidden unless the model turns out to be XGPS190.
		mCalibrationLayout.setVisibility(View.GONE);

		// XGPS190 and XGPS170D hide the brightness group, and XGPS190 also shows calibration;
		// XGPS170 shows brightness enabled and checks the preset matching the stored levels; any
		// other model shows the group but disabled.
		if(CommonValue.MODEL_XGPS190.equals(CommonValue.getInstance().getModelName())) {
			ledLayout.setVisibility(View.GONE);
			mCalibrationLayout.setVisibility(View.VISIBLE);
		}else if(CommonValue.MODEL_XGPS170D.equals(CommonValue.getInstance().getModelName())){
			ledLayout.setVisibility(View.GONE);
		}else if(CommonValue.MODEL_XGPS170.equals(CommonValue.getInstance().getModelName())){
			ledLayout.setVisibility(View.VISIBLE);
			mDimmedButton.setEnabled(true);
			mNormalButton.setEnabled(true);
			mBrightButton.setEnabled(true);
			updateLEDBrightnessInfo();
		}else{
			ledLayout.setVisibility(View.VISIBLE);
			mDimmedButton.setEnabled(false);
			mNormalButton.setEnabled(false);
			mBrightButton.setEnabled(false);
		}

		// Device commands follow the connection state when the view is built; connected updates
		// them later.
		mColdStartButton.setEnabled(CommonValue.getInstance().BT_CONNECTED);
		mUpdateButton.setEnabled(CommonValue.getInstance().BT_CONNECTED);

		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Writes the in-memory choices made in onClick to preferences; until this runs they are
		// not persisted.
		CommonValue.getInstance().savePreference(mActivity);

		if (mCommandTimeHandler != null) {
			// Removes a pending timeout so it cannot call getAck after the fragment has left its
			// activity.
			mCommandTimeHandler.removeCallbacks(mCommandTimeoutTask);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mFrameLayout = new FrameLayout(mActivity);

		View view = initializeUI();

		mFrameLayout.addView(view);

		return mFrameLayout;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_speed_knots:
			// Unit and orientation choices only change the singleton's field; screens that read it
			// see the new value at once.
			CommonValue.getInstance().Select_Speed = 0;
			break;
		case R.id.btn_speed_mph:
			CommonValue.getInstance().Select_Speed = 1;
			break;
		case R.id.btn_speed_kph:
			CommonValue.getInstance().Select_Speed = 2;
			break;

		case R.id.btn_altitude_feet:
			CommonValue.getInstance().Select_Altitude = 0;
			break;
		case R.id.btn_altitude_meters:
			CommonValue.getInstance().Select_Altitude = 1;
			break;

		case R.id.btn_position1:
			CommonValue.getInstance().Select_Position = 0;
			break;
		case R.id.btn_position2:
			CommonValue.getInstance().Select_Position = 1;
			break;
		case R.id.btn_position3:
			CommonValue.getInstance().Select_Position = 2;
			break;

		case R.id.btn_traffic_north_up:
			CommonValue.getInstance().mTrafficDisplayUp = 0;
			break;

		case R.id.btn_traffic_head_up:
			CommonValue.getInstance().mTrafficDisplayUp = 1;
			break;

		case R.id.btn_brightness_dim:
		{
			int led = ledBrightnessValue[0];
			int adsb = adsbBrightnessValue[0];
			// The request goes straight to the device; CommonValue's stored brightness values are
			// not changed here.
			XGPSParser.getInstance().requestLEDBright(led, adsb);
			break;
		}

		case R.id.btn_brightness_normal:
		{
			int led = ledBrightnessValue[1];
			int adsb = adsbBrightnessValue[1];
			XGPSParser.getInstance().requestLEDBright(led, adsb);
			break;
		}
		case R.id.btn_brightness_bright:
		{
			int led = ledBrightnessValue[2];
			int adsb = adsbBrightnessValue[2];
			XGPSParser.getInstance().requestLEDBright(led, adsb);
			break;
		}


		case R.id.btn_compass_calibration:
			startActivity(new Intent(mActivity, CompassCalibrationActivity.class));
			break;

		case R.id.btn_cold_start:
			// A Handler built on the UI thread, so the timeout task runs there.
			mCommandTimeHandler = new Handler();
			mWaitProgress.setVisibility(View.VISIBLE);

			XGPSParser.getInstance().requestColdStart();
			// If no acknowledgement arrives within 5000 ms, the timeout reports failure through
			// getAck(false).
			mCommandTimeHandler.postDelayed(mCommandTimeoutTask, 5000);
			break;
		case R.id.btn_check_update:
			checkFirmwareUpdate();
			break;
		}
	}

	private void checkFirmwareUpdate() {
		FirmwareUpdater updater = new FirmwareUpdater(getActivity());

		updater.firmwareUpdate(true);
	}

	@Override
	public void connected(boolean connected, int state) {

		// Null checks cover connection events that arrive before initializeUI has built the views.
		if (mColdStartButton != null) {
			mColdStartButton.setEnabled(connected);
		}

		if (mUpdateButton != null) {
			mUpdateButton.setEnabled(connected);
		}

		if (mFirmwareVersionTextView != null) {
			String ver = XGPSParser.getInstance().getFirmwareVersion();
			if (ver == null) {
				// The view's own context supplies the string, so this does not depend on the
				// fragment's resources.
				ver = mFirmwareVersionTextView.getContext().getString(R.string.unknown);
			}
			mFirmwareVersionTextView.setText("Firmware Ver." + ver);
		}
	}

	@Override
	public void getAck(final boolean ack) {
		
		// Cancelled first so the timeout cannot also report once a real answer has arrived.
		if(mCommandTimeHandler != null) {
			mCommandTimeHandler.removeCallbacks(mCommandTimeoutTask);
		}
		
		// With the overlay hidden, no cold start is pending, so a late or repeated acknowledgement
		// shows no dialog.
		if (mWaitProgress == null || mWaitProgress.getVisibility() != View.VISIBLE) {
		    return;
		}

		mWaitProgress.setVisibility(View.GONE);

		if (getActivity() != null) {
			// The dialog is built and shown on the UI thread; ack selects the success or failure
			// message.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					
					// 메시지를 화면에 표시한다.
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		            // 제목 셋팅
		            alertDialog.setTitle(R.string.app_name);
		           
		            // AlertDialog 셋팅
		            alertDialog.setMessage(ack ? R.string.cold_start_success : R.string.cold_start_fail)
		                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                        dialog.dismiss();
		                    }
		                });
		            
		            alertDialog.show();
				}
			});
		}
	}

	/**
	 * Fires 5 seconds after a cold start request; it removes any other copies of itself from the
	 * handler, then reports failure through getAck(false).
	 */
	private Runnable mCommandTimeoutTask = new Runnable() {
	    
		@Override
		public void run() {
			
			DLog.v("command timeout");
			mCommandTimeHandler.removeCallbacks(this);
			getAck(false);
		}
	};

	@Override
	public void updateFirmwareInfo() {
		// Refreshes the label when new firmware information arrives; a null version shows the
		// unknown string.
		mFirmwareVersion = XGPSParser.getInstance()
				.getFirmwareVersion();

		String str_ver = mFirmwareVersion;

		if (mFirmwareVersion == null) {
			str_ver = getResources().getString(R.string.unknown);
		}

		mFirmwareVersionTextView.setText("Firmware Ver." + str_ver);
	}

	@Override
	public void updateLEDBrightnessInfo() {		
        // Selects the highest preset that both stored values reach. Example: led_bright 30 and
        // led_activity 15 fail bright (30 < 100) but reach normal (30 ≥ 25, 15 ≥ 10), so normal is
        // checked; if either value is below the normal pair, dim is checked.
        if(CommonValue.getInstance().led_bright >= ledBrightnessValue[2] && CommonValue.getInstance().led_activity >= adsbBrightnessValue[2]) {
            mBrightButton.setChecked(true);
        }else if(CommonValue.getInstance().led_bright >= ledBrightnessValue[1] && CommonValue.getInstance().led_activity >= adsbBrightnessValue[1]) {
            mNormalButton.setChecked(true);
        }else {
            mDimmedButton.setChecked(true);
        }
	}
}
