/*
 * Shows which ADS-B services are being received, and an attitude display of horizon, heading dial,
 * yaw plane and skid ball. The host pushes AhrsInfo samples through updateAhrsInfo, which runs
 * three updates in order: pitch and roll text with the horizon images, then the heading dial, then
 * the plane and ball. updateADSBStatus and connected restyle the service list and show or hide the
 * no-signal cross. While shown, a Timer resets the service list every two seconds and polls for
 * AHRS samples until its poll count passes 15. Angles, offsets and counters sit in static fields
 * and CommonValue, so they outlive one instance.
 */
package com.obdetia.xgps190.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetia.xgps190.R;
import com.obdetia.xgps190.common.CommonValue;
import com.obdetia.xgps190.data.AhrsInfo;
import com.obdetia.xgps190.gpsmanager.XGPSParser;
import com.obdetia.xgps190.utils.DLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AdsbFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * The single cached instance: the constructor stores itself here, newInstance reuses it, and
	 * reset clears it so the next newInstance builds a fresh fragment.
	 */
	private static AdsbFragment adsbFragment;

	private Timer mTimer;

	private HashMap<String, String> savedFileHashMap = new HashMap<>();
	private int page;
	private String title;
	int BaseMap_width; 
	int BaseMap_height;
	Resources resources = null;
	private ImageView mImageBaseMap, mImagePitchMap ;
	private ImageView mImagePlane ;
	private ImageView mBankAngleView, mImageBall, mBallBackground;
	ImageView mImageCircle;
	RelativeLayout imgBaseMapRelativeLayout;
	/**
	 * Last angles the horizon images (mDegree, shared by both) and the heading dial (mDegree2)
	 * were animated to; each new animation starts from these, so the image turns on from its
	 * previous pose.
	 */
	static int  mDegree, mDegree2;    // 그림의 각도값 
	/**
	 * mCurrentY is the last vertical pitch offset in pixels, where the next translate starts.
	 */
	static int  mCurrentX = 0,  mCurrentY = 0;    // 그림의 위치 좌표 
	static int  mCurrent_PlaneBallX = 0,  mCurrent_PlaneBallY = 0;    // 그림의 위치 좌표
	Bitmap  imgBitMap, rotateBitmap, resize ;
	TextView TextPitch, TextRoll, TextYaw, TextGs, CenterTextAngle, TextAngle, TextSkid ;
	private Button mZeroButton;

	/**
	 * Becomes 1 on the first AHRS sample and is capped there; AHRS_Status_Check shows the
	 * no-signal cross while it is still 0. Being static, it stays 1 for later instances.
	 */
	static int AHRS_Status_Count = 0;
	/**
	 * Flips between 0 and 1 on each heading update to blink the receiver pointer.
	 */
	static int listen_count = 0;
	static int planeSkid = 0;
	static int BallSkid = 0;

	TextView receiver_status_text, receiver_status_pointer;

	/**
	 * Raw pitch and roll from the latest sample, before offsets; the zero button stores these as
	 * the new offsets.
	 */
	private float currentPitch;
	private float currentRoll;

	private ArrayList<ADSBService> mServiceList = new ArrayList<>();
	/**
	 * Labels given to service cells in the order initializeUI finds them; Update_ADSB_Status
	 * matches the same positions against XGPSParser's flag array.
	 */
	private String[] mServiceName = {"NEXRAD", "SIGMETs", "NOTAMs", "SUA Updates", "AIRMETs",
			"Traffic", "WINDs", "TAFs", "CONUS", "PIREPs", "METARs", "D-ATIS"};

	public AdsbFragment() {
		adsbFragment = this;
	}

	public static void reset() {
		adsbFragment = null;
	}

	public static AdsbFragment newInstance() {
		if(adsbFragment == null) {
			adsbFragment = new AdsbFragment();
		}
		return adsbFragment;
	}
	@Override
	protected View initializeUI() {
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View fragment_view = inflater.inflate(R.layout.fragment_adsb , null);

		LinearLayout layout_adsb = fragment_view.findViewById(R.id.layout_adsb);
		mZeroButton = fragment_view.findViewById(R.id.btn_zero);
		mZeroButton.setOnClickListener(this);

		// Cleared first because initializeUI also runs on configuration change, and the list must
		// not keep cells from the old view.
		mServiceList.clear();

		if(layout_adsb != null) {
			int serviceIndex = 0;

			for (int i = 0; i < layout_adsb.getChildCount(); i++) {
				// Only direct children whose class is exactly LinearLayout are scanned; subclasses
				// and other views are skipped.
				if (layout_adsb.getChildAt(i).getClass() == LinearLayout.class) {
					LinearLayout row = (LinearLayout) layout_adsb.getChildAt(i);

					// A two-child row holding a service_icon is itself one cell; any other row is
					// a container whose children are each searched for a cell. The layout may hold
					// at most twelve cells, or serviceIndex runs past mServiceName and throws.
					if (row.getChildCount() == 2 && row.findViewById(R.id.service_icon) != null) {
						ImageView icon = row.findViewById(R.id.service_icon);
						TextView name = row.findViewById(R.id.service_text);
						name.setText(mServiceName[serviceIndex]);
						mServiceList.add(new ADSBService(icon, name));
						serviceIndex++;
					} else {
						for (int j = 0; j < row.getChildCount(); j++) {
							View serviceLayout = row.getChildAt(j);
							ImageView icon = serviceLayout.findViewById(R.id.service_icon);
							if (icon != null) {
								TextView name = serviceLayout.findViewById(R.id.service_text);
								name.setText(mServiceName[serviceIndex]);
								mServiceList.add(new ADSBService(icon, name));
								serviceIndex++;
							}
						}
					}
				}
			}
		}

		mImageBaseMap = fragment_view.findViewById(R.id.ahrs_display_backImg);
		mImagePitchMap = fragment_view.findViewById(R.id.ahrs_display_pitchImg) ;
		mBankAngleView = fragment_view.findViewById(R.id.display_circle_top);
		receiver_status_text = fragment_view.findViewById(R.id.receiver_status);
		receiver_status_pointer = fragment_view.findViewById(R.id.receiver_status_pointer);
		CenterTextAngle = fragment_view.findViewById(R.id.ahrs_center_text);

		// CenterTextAngle and TextAngle refer to the same view, so whichever text is set last is
		// shown.
		TextAngle = fragment_view.findViewById(R.id.ahrs_center_text) ;
		TextPitch = fragment_view.findViewById(R.id.ahrs_text01) ;
		TextGs = fragment_view.findViewById(R.id.ahrs_text03) ;
		TextRoll = fragment_view.findViewById(R.id.ahrs_text04) ;
		TextYaw = fragment_view.findViewById(R.id.ahrs_text02) ;
		TextSkid = fragment_view.findViewById(R.id.ahrs_text05) ;
		mImagePlane = fragment_view.findViewById(R.id.display_plane);
		mImageBall = fragment_view.findViewById(R.id.display_level_pointer);
		mBallBackground = fragment_view.findViewById(R.id.display_level_bg);
		Initial_Form();
		return fragment_view;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The content goes inside a FrameLayout so BaseFragment.onConfigurationChanged can empty
		// and refill it.
		mFrameLayout = new FrameLayout(mActivity);
		View fragment_view = initializeUI();
		mFrameLayout.addView(fragment_view);
		return mFrameLayout;
	}

	private void Rotate_BaseMap(int mAngle, int pitch_Y, int width, int height){
		// The pivot is the centre of the given width and height.
		RotateAnimation anim = new RotateAnimation(mDegree, mAngle, width / 2, height / 2 );
		// mDegree ; //그림 시작 각도 값  // mAngle; 그림의 새로운 각도_값

		AnimationSet animSet = new AnimationSet(true);

		// Moves only vertically, from the previous pitch offset to the new one.
		TranslateAnimation taniAnim = new TranslateAnimation(0, 0, mCurrentY, pitch_Y);
		// TranslateAnimation(fromXdelta, toXdelta, fromYdelta, toYdelta) : 그림의 이동좌표 값

		mDegree = mAngle % 360;		// 그림의 새로운 각도_값 축적[비교용]
		mCurrentY = pitch_Y;      	// 새로운 좌표값 축적[비교용]

		// Fill-after on the parts and the set keeps the image at its end pose instead of snapping
		// back when the animation ends.
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		taniAnim.setFillEnabled(true);
		taniAnim.setFillAfter(true);


		animSet.addAnimation(taniAnim);
		animSet.addAnimation(anim);
		animSet.setFillEnabled(true);
		animSet.setFillAfter(true);

		mImageBaseMap.startAnimation(animSet);

	}


	private void Rotate_PitchMap(int mAngle, int pitch_Y, int width, int height) {
		// Called right after Rotate_BaseMap with the same values, so mDegree and mCurrentY already
		// hold the new pose here and the bank indicator is set to the new angle.
		RotateAnimation anim = new RotateAnimation(mDegree, mAngle, width / 2, height / 2);
		mBankAngleView.setRotation(mDegree);
		AnimationSet animSet = new AnimationSet(true);
		TranslateAnimation taniAnim = new TranslateAnimation(0, 0, mCurrentY, pitch_Y);
		mDegree = mAngle % 360; // 그림의 새로운 각도_값 축적[비교용]
		mCurrentY = pitch_Y;     // 새로운 좌표값 축적[비교용]

		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		taniAnim.setFillEnabled(true);
		taniAnim.setFillAfter(true);

		animSet.addAnimation(taniAnim);
		animSet.addAnimation(anim);
		animSet.setFillEnabled(true);
		animSet.setFillAfter(true);

		mImagePitchMap.startAnimation(animSet);
	}

	private void Rotate_Circle(int cAngle, int width, int height) {
		final ImageView imageCircle = mActivity.findViewById(R.id.display_circle);
		RotateAnimation anim2;

		// The dial turns against the heading: heading 90 gives 270, heading 0 gives 360.
		cAngle = 360 - cAngle ;
		anim2 = new RotateAnimation(mDegree2, cAngle, width / 2, height / 2);

		mDegree2 = cAngle;    // 새로운 좌표값 축적[비교용]


		anim2.setFillEnabled(true);
		anim2.setFillAfter(true);

		imageCircle.startAnimation(anim2);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void Initial_Form() {
		for(ADSBService serviceLayout : mServiceList) {
			serviceLayout.getIcon().setImageResource(R.drawable.adsb_icon_normal);
			serviceLayout.getNameTextView().setTextColor(getResources().getColor(R.color.item_text_color));
		}
	}

	public void Update_ADSB_Status() {

		if(mActivity == null) {
			return;
		}

		// Flags are matched to services by position; with a null array, or one shorter than the
		// list, the extra services keep the normal look.
		Boolean[] adsbFlag = XGPSParser.getInstance().getAdsbFlag();
		int count = 0;

		for(ADSBService serviceLayout : mServiceList) {
			if(adsbFlag != null && adsbFlag.length > count) {
				// Any true flag switches the receiver label to Receiving..; the label is left as
				// it is when no flag is true.
				if (adsbFlag[count++]) {
					serviceLayout.getIcon().setImageResource(R.drawable.adsb_icon_selected);
					serviceLayout.getNameTextView().setTextColor(getResources().getColor(R.color.service_received_color));
					receiver_status_text.setTextColor(Color.parseColor("#FF6600"));
					receiver_status_text.setText("Receiving..");
					receiver_status_pointer.setTextColor(Color.parseColor("#FF6600"));
					continue;
				}
			}
			serviceLayout.getIcon().setImageResource(R.drawable.adsb_icon_normal);
			serviceLayout.getNameTextView().setTextColor(getResources().getColor(R.color.item_text_color));
		}
	}

	public void Update_ADSB_StatusNormal() {
		// receiver_status_text is null until initializeUI has run, so the reset is skipped before
		// then.
		if(mActivity != null && receiver_status_text != null) {
			Initial_Form();
			receiver_status_text.setTextColor(Color.parseColor("#cc0033"));
			receiver_status_text.setText("Listening..");
			receiver_status_pointer.setTextColor(Color.parseColor("#cc0033"));
		}
	}

	public void Update_AHRS_Status_Circle(AhrsInfo ahrsInfo) {
		if(mActivity == null) {
			return;
		}

		float get_heading = ahrsInfo.heading;

		CenterTextAngle.setText(String.format("%.0f\u02da", get_heading));

		int heading = (int)get_heading;

		TextAngle.setText(String.format("%d\u02da", heading));
		mImageCircle = mActivity.findViewById(R.id.display_circle);
		Rotate_Circle(heading, mImageCircle.getWidth(), mImageCircle.getHeight());

		try {
			// Alternates between empty and a bullet, so the pointer blinks once per two samples.
			switch (listen_count) {
				case 0:
					receiver_status_pointer.setText("");
					listen_count++;
					break;
				case 1:
					receiver_status_pointer.setText("\u2022");
					listen_count = 0;
					break;
			}
		}catch (Exception e) {
			Log.d("Frag 3", "Circle Error");
		}


	}

	private void Update_AHRS_plane(AhrsInfo ahrsInfo) {
		if(mActivity == null) {
			return;
		}

		float yaw = ahrsInfo.yaw;
		float skid = ahrsInfo.skid;

		// Yaw is scaled by 64/12 and clamped to ±45 degrees: yaw 6 gives 32, yaw 9 gives 48,
		// clamped to 45.
		float rotation = yaw * (64 / 12.0f);
		if(45.0f <= rotation) {
			rotation = 45.0f;
		} else if(-45.0f > rotation) {
			rotation = -45.0f;
		}
		mImagePlane.setRotation(rotation);

		if(45.0f <= skid) {
			skid = 45.0f;
		} else if(-45.0f > skid) {
			skid = -45.0f;
		}

		// At zero skid the ball sits at the horizontal centre, three fifths of the way down the
		// background.
		float skidPoint = mBallBackground.getX() + (mBallBackground.getWidth() / 2.0f);
		float yPoint = mBallBackground.getY() + mBallBackground.getHeight() *3 / 5.0f;

		// Positive skid moves the ball left, scaled to the background size: with width 158, height
		// 40 and skid 10 it moves 14 px left and 1.5 px up.
		skidPoint = skidPoint - (float)(skid * 1.4 * (mBallBackground.getWidth() / 158.0f));
		yPoint = yPoint - (float)(Math.abs(skid * 0.15) * (mBallBackground.getHeight() / 40.0f));

		// setX and setY place the top-left corner, so half the ball's size is subtracted to centre
		// it on the point.
		mImageBall.setX(skidPoint - mImageBall.getWidth() / 2.0f);
		mImageBall.setY(yPoint - mImageBall.getHeight() / 2.0f);
	}

	private void UpdateZeroing() {
		// Redraws the horizon from the last sample with the new offsets, without waiting for the
		// next sample.
		float pitch = currentPitch - CommonValue.getInstance().offSetPitch;
		float roll = currentRoll - CommonValue.getInstance().offsetRoll;

		TextPitch.setText(String.format("%.0f\u02da", pitch));
		TextRoll.setText(String.format("%.0f\u02da", roll));
		int width = mImageBaseMap.getWidth();
		int height = mImageBaseMap.getHeight();

		// The offset scales with image height: height 1000 and pitch 10 give 1000*1311*10/240000 =
		// 54.6, truncated to 54. Roll is negated, so the horizon turns against the bank.
		int pitch_Y = (int)(height * 1311.0f * pitch / 240000.0f);
		int mAngle = (int)(-1 * roll);

		Rotate_BaseMap(mAngle, pitch_Y, width, height);
		Rotate_PitchMap(mAngle, pitch_Y, mImageBaseMap.getWidth(), mImageBaseMap.getHeight());
    }

	private void Update_AHRS_Status(AhrsInfo ahrsInfo) {
		if(mActivity == null) {
			return;
		}

		AHRS_Status_Count = AHRS_Status_Count + 1;

		if(AHRS_Status_Count > 1) {
			AHRS_Status_Count=1;
		}

		ImageView No_signal = mActivity.findViewById(R.id.cross);
		No_signal.setVisibility(View.INVISIBLE);

		float heading = ahrsInfo.heading;
		// Kept raw, before offsets, for the zero button and UpdateZeroing.
		currentPitch = ahrsInfo.pitch;
		currentRoll = ahrsInfo.roll;

		float pitch = ahrsInfo.pitch - CommonValue.getInstance().offSetPitch;
		float roll = ahrsInfo.roll - CommonValue.getInstance().offsetRoll;

		float gLoad = ahrsInfo.gLoad;
		float yaw = ahrsInfo.yaw;
		float skid = ahrsInfo.skid;

		// If heading, adjusted pitch or adjusted roll is above 30000, the cross is shown and the
		// text and horizon keep their previous values.
		if( (heading > 30000.0f) || (pitch > 30000.0f) || (roll > 30000.0f) ) {
			No_signal.setVisibility(View.VISIBLE);
		}
		else {
			TextPitch.setText(String.format("%.0f\u02da", pitch));
			TextGs.setText(String.format("%.1f", gLoad) + "G");
			TextRoll.setText(String.format("%.0f\u02da", roll));
			// Yaw is multiplied by 60 for a per-minute figure: 3 shows 180°/min.
			TextYaw.setText(String.format("%.0f\u02da", yaw*60) + "/min");
			TextSkid.setText(String.format("%.0f\u02da", skid));

			int get_heading = (int)heading;
			TextAngle.setText(String.format("%d\u02da", get_heading));

			int width = mImageBaseMap.getWidth();
			int height = mImageBaseMap.getHeight();

			int pitch_Y = (int)(height * 1311.0f * pitch / 240000.0f);
			int mAngle = (int)(-1 * roll);

			Rotate_BaseMap(mAngle, pitch_Y, width, height);
			Rotate_PitchMap(mAngle, pitch_Y, mImageBaseMap.getWidth(), mImageBaseMap.getHeight());
		}

	}

	public void AHRS_Status_Check() {
		if(mActivity == null) {
			return;
		}


		ImageView no_signal = mActivity.findViewById(R.id.cross);
		// Counts polls; once a sample has arrived it is forced to 20, and the timer task in
		// onShowing reads it to stop polling.
		CommonValue.getInstance().AHRS_Status_Check_Value++;
		if (AHRS_Status_Count == 0) {
			no_signal.setVisibility(View.VISIBLE);
		} else {
			no_signal.setVisibility(View.INVISIBLE);
			CommonValue.getInstance().AHRS_Status_Check_Value = 20;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the timers when the fragment is destroyed.
		onHiding();
	}

	public void notConnectedUI() {
		if(mActivity == null) {
			return;
		}

		Initial_Form();
		ImageView No_signal_adsb = mActivity.findViewById(R.id.cross);
		No_signal_adsb.setVisibility(View.VISIBLE);
	}

	public void ConnectedUI() {
		Initial_Form();
	}

	@Override
	public void connected(boolean connected, int serviceMode) {
		if(connected) {
			ConnectedUI();
		}
		else {
			notConnectedUI();
		}
	}

	@Override
	public void updateADSBStatus(boolean isReceived) {
		if (isReceived) {
			Update_ADSB_Status();
		} else {
			Update_ADSB_StatusNormal();
		}
	}

	@Override
	public void onShowing() {
		if(!CommonValue.getInstance().BT_CONNECTED) {
			notConnectedUI();
		}

		DLog.v("AdsbFragment onShowing");

		// TimerTask runs on the Timer's background thread, so each view change is posted to the UI
		// thread.
		TimerTask updateADSBStatus = new TimerTask() {
			@Override
			public void run() {
				DLog.v("updateADSBStatus timer task");
				if(mActivity == null) {
					return;
				}

				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateADSBStatus(false);
					}
				});
			}
		};


		TimerTask mAHRS_StatusTimer = new TimerTask() {
			@Override
			public void run() {

				DLog.v("mAHRS_StatusTimer timer task");

				if(mActivity == null) {
					return;
				}

				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AHRS_Status_Check();
					}
				});

				// Read on the timer thread right after posting, so it may not include the check
				// just posted. Polling stops on the first run that sees more than 15, either after
				// a sample set it to 20 or after enough polls with no sample.
				if(CommonValue.getInstance().AHRS_Status_Check_Value > 15) {
					cancel();
				}
			}
		};


		// Each call replaces mTimer, and onHiding cancels only the current one. The ADS-B reset
		// starts after 3 s and the AHRS check after 5 s; both repeat every 2 s.
		mTimer = new Timer();
		mTimer.schedule(updateADSBStatus, 3000, 2000);
		mTimer.schedule(mAHRS_StatusTimer, 5000, 2000);
	}

	@Override
	public void onHiding() {
		super.onHiding();
		DLog.v("AdsbFragment onHiding");

		// Cancelling stops both tasks; a cancelled Timer cannot schedule again, which is why
		// onShowing creates a new one.
		if(mTimer != null) {
			mTimer.cancel();
		}
	}

	@Override
	public void updateAhrsInfo(AhrsInfo ahrsInfo) {
		// Update_AHRS_Status runs first; it stores currentPitch and currentRoll and sets
		// AHRS_Status_Count.
		Update_AHRS_Status(ahrsInfo);
		Update_AHRS_Status_Circle(ahrsInfo);
		Update_AHRS_plane(ahrsInfo);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_zero) {
			// Does nothing while disconnected, so offsets are only taken from live readings.
			if(!CommonValue.getInstance().BT_CONNECTED) {
				return;
			}

			Button zero_btn = (Button)v;
			String str = zero_btn.getText().toString();

			// The mode is chosen from the button label. If it equals R.string.zero, the current
			// raw pitch and roll become the offsets, so the display reads 0°. Otherwise the
			// offsets return to 0. The label flips, so the next press does the opposite.
			if(str.equals(getResources().getString(R.string.zero))) {
				CommonValue.getInstance().offSetPitch = currentPitch;
				CommonValue.getInstance().offsetRoll = currentRoll;
				zero_btn.setText(R.string.zero_return);
			} else {
				CommonValue.getInstance().offSetPitch = 0;
				CommonValue.getInstance().offsetRoll = 0;
				zero_btn.setText(R.string.zero);
			}

			UpdateZeroing();
		}
	}

	/**
	 * Pairs a service cell's icon and label so the status updates can restyle both together.
	 */
	private class ADSBService {
		ImageView icon;
		TextView name;

		ADSBService(ImageView icon, TextView name) {
			this.icon = icon;
			this.name = name;
		}

		ImageView getIcon() {
			return icon;
		}

		TextView getNameTextView() {
			return name;
		}
	}

}
