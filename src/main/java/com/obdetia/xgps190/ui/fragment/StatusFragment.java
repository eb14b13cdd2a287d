/*
 * Shows the live status of a connected GPS receiver: device name, firmware version, battery or
 * charging state, position readouts and three accuracy bars. The base-class callbacks
 * (updateGPSVoltage, updateLocationInfo, updateConfidenceInfo, connected, onShowing) read the
 * XGPSParser and CommonValue singletons and write into views that initializeUI looks up, so
 * initializeUI must run before any update. Most update methods return early while the activity or
 * the looked-up views are still null. Every bar redraw ends in the nine-argument setColours, which
 * swaps in a freshly built progress drawable. One instance is shared through a static field that
 * the constructor sets.
 */
package com.obdetia.xgps190.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdetia.xgps190.R;
import com.obdetia.xgps190.common.CommonValue;
import com.obdetia.xgps190.gpsmanager.XGPSParser;
import com.obdetia.xgps190.ui.activity.MainActivity;
import com.obdetia.xgps190.utils.DLog;

public class StatusFragment extends BaseFragment {
    /**
     * ARGB colours for the bars, shared by every bar: LEVEL1 marks Poor accuracy or low battery,
     * LEVEL2 Fair or middle battery, LEVEL3 Good or high battery, and LEVEL4 is used only for
     * Excellent accuracy. They are static and not final, so changing one changes every later
     * redraw.
     */
    public static int PROGRESS_BG_COLOR = 0xffffffff;
    public static int PROGRESS_LEVEL1_COLOR = 0xffd3161a;
    public static int PROGRESS_LEVEL2_COLOR = 0xffeda315;
    public static int PROGRESS_LEVEL3_COLOR = 0xff2ebc08;
    public static int PROGRESS_LEVEL4_COLOR = 0xff007eff;

    /**
     * Shared instance handed out by newInstance; each construction overwrites it, so the most
     * recently built fragment wins.
     */
    private static StatusFragment statusFragment = null;

    private LinearLayout batteryProgressLayout;
    private ProgressBar progressBar;

    private ProgressBar progressBarHorizontal;
    private ProgressBar progressBarVertical;
    private ProgressBar progressBar3D;

    private TextView txtStatus;
    private TextView txtVersion;
    private TextView txtProgress;

    private TextView txtHorizontal;
    private TextView txtVertical;
    private TextView txt3D;

    private TextView txtLatitude;
    private TextView txtLongitude;
    private TextView txtAltitude;
    private TextView txtUTC;
    private TextView txtHeading;
    private TextView txtSpeed;

    /**
     * True until the charge-current request has been sent for the current charging period;
     * updateVoltage clears it after sending and sets it again once charging stops, so one request
     * goes out per charging period.
     */
    private boolean charge_command = true;
    /**
     * Set by NDK_ChargingFragOne: true when the last reported charge amount was below 2000.
     */
    public boolean charge_amp = false;
    /**
     * Flips on every DeviceStatus call while connected, so the device name alternates between
     * having and lacking a leading bullet on each update.
     */
    public boolean connectedFlasher = false;

    public StatusFragment() {
        statusFragment = this;
    }

    /**
     * Clears the shared instance so the next newInstance call builds a new fragment.
     */
    public static void reset() {
        statusFragment = null;
    }

    /**
     * Creates the fragment lazily on first use and returns the same one after that until reset is
     * called.
     */
    public static StatusFragment newInstance() {
        if (statusFragment == null) {
            statusFragment = new StatusFragment();
        }
        return statusFragment;
    }

    @Override
    protected View initializeUI() {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; onCreateView then adds the result to its own FrameLayout.
        View v = inflater.inflate(R.layout.fragment_status, null);
        // device name
        txtStatus = (TextView) v.findViewById(R.id.tv_device_name);
        // firmware version
        txtVersion = (TextView) v.findViewById(R.id.tv_firmware_version);
        // battery level and charge
        txtProgress = (TextView) v.findViewById(R.id.tv_battery_level);
        // battery level layout
        batteryProgressLayout = (LinearLayout) v.findViewById(R.id.layout_battery_progress);
        // horizontal, vertical, 3d accuracy
        txtHorizontal = (TextView) v.findViewById(R.id.tv_horizontal);
        txtVertical = (TextView) v.findViewById(R.id.tv_vertical);
        txt3D = (TextView) v.findViewById(R.id.tv_3d);
        // latitude, longitude, altitude, utc, heading, speed
        txtLatitude = (TextView) v.findViewById(R.id.tv_latitude);
        txtLongitude = (TextView) v.findViewById(R.id.tv_longitude);
        txtAltitude = (TextView) v.findViewById(R.id.tv_altitude);
        txtUTC = (TextView) v.findViewById(R.id.tv_utc);
        txtHeading = (TextView) v.findViewById(R.id.tv_heading);
        txtSpeed = (TextView) v.findViewById(R.id.tv_speed);
        // battery level
        progressBar = (ProgressBar) v.findViewById(R.id.pb_battery_level);
        // horizontal, vertical, 3d accuracy
        progressBarHorizontal = (ProgressBar) v.findViewById(R.id.pb_horizontal_level);
        progressBarVertical = (ProgressBar) v.findViewById(R.id.pb_vertical_level);
        progressBar3D = (ProgressBar) v.findViewById(R.id.pb_3d_level);

        // Bars start in the LEVEL3 colour at progress 1, since setColours adds one to a zero
        // progress.
        setColours(progressBarHorizontal, PROGRESS_LEVEL3_COLOR, 0);
        setColours(progressBarVertical, PROGRESS_LEVEL3_COLOR, 0);
        setColours(progressBar3D, PROGRESS_LEVEL3_COLOR, 0);

        CheckBox cbMockGPS = (CheckBox) v.findViewById(R.id.cb_mock_gps);
        // Turning the box on asks MainActivity to enable mock locations, and turning it off
        // disables them.
        cbMockGPS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // A system mock-location setting of "0" only raises a warning toast; enabling
                    // still goes ahead below.
                    if ("0".equals(Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION))) {
                        Toast.makeText(mActivity, "check for your mock_location setting", Toast.LENGTH_LONG).show();
                    }
                    // From Android M on, fine location must be granted at run time before mock
                    // locations are enabled.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // Unchecking here runs this listener again with isChecked false, which
                            // calls setMockEnabled(false) before the permission request is shown;
                            // the user has to tick the box again after granting.
                            buttonView.setChecked(false);
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MainActivity.REQUEST_CODE_PERMISSIONS_LOCATION);
                        } else {
                            ((MainActivity) mActivity).setMockEnabled(true);
                        }
                    } else {
                        ((MainActivity) mActivity).setMockEnabled(true);
                    }
                } else {
                    ((MainActivity) mActivity).setMockEnabled(false);
                }
            }
        });

        // Fills every readout with placeholders so the screen shows the waiting text before any
        // data arrives.
        layoutInit(true);
        return v;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is wrapped in a new FrameLayout kept in mFrameLayout.
        mFrameLayout = new FrameLayout(mActivity);
        View baseView = initializeUI();
        mFrameLayout.addView(baseView);
        return mFrameLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        DLog.v("StatusFragment onResume : " + getActivity() + ", mActivity : " + mActivity);
    }

    /**
     * Sets every readout to "--". When showWaiting is true, position, altitude, heading and speed show the
     * waiting text instead, but UTC stays "--". The accuracy bars end at progress 1 because
     * setColours adds one.
     */
    public void layoutInit(Boolean showWaiting){
        // horizontal, vertical, 3d accuracy
        txtHorizontal.setText("--");
        txtVertical.setText("--");
        txt3D.setText("--");
        // latitude, longitude, altitude utc, heading, speed
        txtLatitude.setText("--");
        txtLongitude.setText("--");
        txtAltitude.setText("--");
        txtUTC.setText("--");
        txtHeading.setText("--");
        txtSpeed.setText("--");

        // showWaiting is a boxed Boolean, so passing null throws when it is unboxed here.
        if(showWaiting) {
            txtLatitude.setText("Waiting for sat data");
            txtLongitude.setText("Waiting for sat data");
            txtAltitude.setText("Waiting for sat data");
            txtHeading.setText("Waiting for sat data");
            txtSpeed.setText("Waiting for sat data");
        }

        setColours(progressBarHorizontal, PROGRESS_LEVEL3_COLOR, 0);
        setColours(progressBarVertical, PROGRESS_LEVEL3_COLOR, 0);
        setColours(progressBar3D, PROGRESS_LEVEL3_COLOR, 0);
    }

    // 위치 정보 업데이트
    private void updateInformation() {
        // Returns quietly when the fragment is detached or its views are not built yet.
        if (mActivity == null || getActivity() == null || txtHorizontal == null) {
            return;
        }
        int latitudeDegree = XGPSParser.getInstance().getLatitudeDegree();
        int longitudeDegree = XGPSParser.getInstance().getLongitudeDegree();
        float latitudeMins = XGPSParser.getInstance().getLatitudeMins();
        float longitudeMins = XGPSParser.getInstance().getLongitudeMins();
        String latitudeDirection = XGPSParser.getInstance().getLatitudeDirection();
        String longitudeDirection = XGPSParser.getInstance().getLongitudeDirection();
        String utcTime = XGPSParser.getInstance().getTime();
        String altitude = XGPSParser.getInstance().getAltitude();
        int fixType = XGPSParser.getInstance().getFixType();
        String heading = XGPSParser.getInstance().getHeading();
        String speed = XGPSParser.getInstance().getSpeed();

        // UTC is written before the fix check, but a fixType of 0 or 1 then runs layoutInit, which
        // puts UTC back to "--".
        if (utcTime != null && txtUTC != null) {
            txtUTC.setText(utcTime);
        }
        // A fixType of 1 or less counts as no fix: every readout goes back to the waiting text and
        // the rest is skipped.
        if(fixType<=1){
            layoutInit(true);
            return;
        }

        // Any exception thrown while formatting is swallowed, leaving whatever text the views held
        // at that point.
        try {
            // No direction yet in either axis means no position (0 degrees is a real one near the
            // equator or the prime meridian), and so do empty speed, time or altitude strings.
            // Both cases fall back to the waiting text.
            if (!"".equals(latitudeDirection) && !"".equals(longitudeDirection)) {
                if (!("".equals(speed)) && !("".equals(utcTime)) && !("".equals(altitude))) {
                    // Also flips the bullet on the device name, so each complete location update
                    // makes it blink.
                    DeviceStatus();
                    txtLatitude.setText(CommonValue.getInstance().getPositionString(latitudeDegree, latitudeMins, latitudeDirection));
                    txtLongitude.setText(CommonValue.getInstance().getPositionString(longitudeDegree, longitudeMins, longitudeDirection));
                    // speed
                    txtSpeed.setText(CommonValue.getInstance().getSpeedString(speed));
                    // altitude
                    txtAltitude.setText(CommonValue.getInstance().getAltitudeString(altitude, fixType));
                    // heading
                    if (heading != null) {
                        // Heading is shown as the raw parser string followed by a ring-above mark
                        // and " T".
                        txtHeading.setText(heading + "\u02da T");
                    } else {
                        txtHeading.setText("--");
                    }
                } else {
                    layoutInit(true);
                }
            } else {
                layoutInit(true);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Step of the charging dots animation, from 0 to 3; it persists between calls and each
     * charging update moves it on by one.
     */
    int shifter = 0;
    // 배터리 정보 업데이트
    public void updateVoltage() {
        if (mActivity == null || getActivity() == null || batteryProgressLayout == null) {
            return;
        }
        // While charging, the percentage bar is hidden and the label shows the charging text with
        // animated dots instead.
        if (XGPSParser.getInstance().getIsCharging()) {
            if(charge_command) {
                ((MainActivity) mActivity).SendChargeInfo();//  charging 전류값 요청
                charge_command = false;
            }

            batteryProgressLayout.setVisibility(View.GONE);
            // A charging current below 2000 picks the trickle label; for example 1500 gives
            // trickle_charging, while 2000 or more gives charging.
            String level = getString(XGPSParser.getInstance().getChargingCurrent() < 2000 ? R.string.trickle_charging : R.string.charging);
            // Trailing spaces pad each label to the same length, three dots at most, so the text
            // keeps its width across the four steps 0, 1, 2, 3 and back to 0.
            switch (shifter) {
                case 0:
                    txtProgress.setText(level+"   ");
                    shifter++;
                    break;
                case 1:
                    txtProgress.setText(level+".  ");
                    shifter++;
                    break;
                case 2:
                    txtProgress.setText(level+".. ");
                    shifter++;
                    break;
                case 3:
                    txtProgress.setText(level+"...");
                    shifter=0;
                    break;
            }
        } else {
            // Re-arms the one-time charge-current request for the next time charging starts.
            charge_command = true;
            batteryProgressLayout.setVisibility(View.VISIBLE);
            // The parser value is scaled by 100 and truncated, for example 0.734 becomes 73, which
            // is shown as "73%".
            int batteryVal = (int) (XGPSParser.getInstance().getBatteryVoltage() * 100);
            txtProgress.setText(batteryVal + "%");
            // 50 and above draws in LEVEL3, 25 to 49 in LEVEL2 and below 25 in LEVEL1; for example
            // 73 is LEVEL3, 30 is LEVEL2 and 10 is LEVEL1.
            if (batteryVal >= 50) {
                setColours(progressBar, PROGRESS_BG_COLOR, 0);
                setColours(progressBar, PROGRESS_LEVEL3_COLOR, batteryVal);
            } else if (batteryVal >= 25) {
                setColours(progressBar, PROGRESS_BG_COLOR, 0);
                setColours(progressBar, PROGRESS_LEVEL2_COLOR, batteryVal);
            } else {
                setColours(progressBar, PROGRESS_BG_COLOR, 0);
                setColours(progressBar, PROGRESS_LEVEL1_COLOR, batteryVal);
            }
        }
        DeviceStatus();

        // Until the parser has a firmware version, each battery update posts a request one second
        // later on the main thread, so several requests can be pending before a reply fills it in.
        if (XGPSParser.getInstance().getFirmwareVersion() == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    XGPSParser.getInstance().requestFirmwareVersion();
                }
            }, 1000);
        } else {
            txtVersion.setText(XGPSParser.getInstance().getFirmwareVersion());
        }
    }

    /**
     * Uses the same 2000 threshold as the trickle-charging label in updateVoltage.
     */
    public void NDK_ChargingFragOne(int charge_amount_data){
        if(charge_amount_data < 2000 ) {
            charge_amp = true;
        } else {
            charge_amp = false;
        }
    }

    // 정확도 정보 업데이트
    public void updatePosition() {
        if (mActivity == null || txtHorizontal == null) {
            return;
        }
        int fixType = XGPSParser.getInstance().getFixType();
        float horizontal = XGPSParser.getInstance().getHdop();
        float threeD = XGPSParser.getInstance().getPdop();
        float vertical = XGPSParser.getInstance().getVdop();

        // With no fix, the horizontal bar is redrawn in LEVEL1 and ends at progress 1 from
        // setColours, while the vertical and 3D bars are then set straight to 0.
        if(fixType<=1){
            setColours(progressBarHorizontal, PROGRESS_BG_COLOR, 0);
            setColours(progressBarHorizontal, PROGRESS_LEVEL1_COLOR, 0);
            txtHorizontal.setText("--");

            setColours(progressBarVertical, PROGRESS_BG_COLOR, 0);
            setColours(progressBarVertical, PROGRESS_LEVEL1_COLOR, 0);
            txtVertical.setText("--");

            progressBarVertical.setProgress(0);
            progressBar3D.setProgress(0);

            // These set the view background rather than the progress drawable; the second call
            // wins, so the background ends in the LEVEL1 colour.
            progressBarVertical.setBackgroundColor(PROGRESS_BG_COLOR);
            progressBarVertical.setBackgroundColor(PROGRESS_LEVEL1_COLOR);
            txtVertical.setText("--");
            progressBar3D.setBackgroundColor(PROGRESS_BG_COLOR);
            progressBar3D.setBackgroundColor(PROGRESS_LEVEL1_COLOR);
            txt3D.setText("--");
            return;
        }
        DeviceStatus();
        // A DOP of 0 in any axis is taken as no reading yet; the bars keep their previous state.
        if (horizontal == 0 || vertical == 0 || threeD == 0) {
            return;
        }
        // DOP values above 20 are capped at 20 so that the percentages below never drop under 0.
        if (vertical > 20.0) {
            vertical = 20.0f;
        }
        if (threeD > 20.0) {
            threeD = 20.0f;
        }
        if (horizontal > 20.0) {
            horizontal = 20.0f;
        }
        // Maps DOP 0 to 20 onto 100 to 0, truncated: DOP 1.0 gives 95 (Excellent), 5.0 gives 75
        // (Good), 10.0 gives 50 (Fair) and 20 or more gives 0 (Poor).
        Integer hor = (int) ((20 - (double) horizontal) / 20 * 100);
        Integer ver = (int) ((20 - (double) vertical) / 20 * 100);
        Integer _3d = (int) ((20 - (double) threeD) / 20 * 100);

        // Cutoffs are 95 and up Excellent in LEVEL4, 75 to 94 Good in LEVEL3, 50 to 74 Fair in
        // LEVEL2 and below 50 Poor in LEVEL1; the same bands are used for the vertical and 3D
        // bars.
        if(hor >= 95){
            setColours(progressBarHorizontal, PROGRESS_BG_COLOR, 0);
            setColours(progressBarHorizontal, PROGRESS_LEVEL4_COLOR, hor);
            txtHorizontal.setText("Excellent");
        }
        else if(hor < 95 && hor >= 75){
            setColours(progressBarHorizontal, PROGRESS_BG_COLOR, 0);
            setColours(progressBarHorizontal, PROGRESS_LEVEL3_COLOR, hor);
            txtHorizontal.setText("Good");
        }
        else if(hor < 75 && hor >= 50){
            setColours(progressBarHorizontal, PROGRESS_BG_COLOR, 0);
            setColours(progressBarHorizontal, PROGRESS_LEVEL2_COLOR, hor);
            txtHorizontal.setText("Fair");
        }
        else if(hor < 50){
            setColours(progressBarHorizontal, PROGRESS_BG_COLOR, 0);
            setColours(progressBarHorizontal, PROGRESS_LEVEL1_COLOR, hor);
            txtHorizontal.setText("Poor");
        }

        // Vertical and 3D ratings are drawn only when fixType is 3; any other fix above 1 rates
        // the horizontal bar only and shows "--" for the other two.
        if (fixType == 3) {
            progressBarVertical.setProgress(ver);
            progressBar3D.setProgress(_3d);

            if(ver >= 95){
                setColours(progressBarVertical, PROGRESS_BG_COLOR, 0);
                setColours(progressBarVertical, PROGRESS_LEVEL4_COLOR, ver);
                txtVertical.setText("Excellent");
            }
            else if(ver < 95 && ver >= 75){
                setColours(progressBarVertical, PROGRESS_BG_COLOR, 0);
                setColours(progressBarVertical, PROGRESS_LEVEL3_COLOR, ver);
                txtVertical.setText("Good");
            }
            else if(ver < 75 && ver >= 50){
                setColours(progressBarVertical, PROGRESS_BG_COLOR, 0);
                setColours(progressBarVertical, PROGRESS_LEVEL2_COLOR, ver);
                txtVertical.setText("Fair");
            }
            else if(ver < 50){
                setColours(progressBarVertical, PROGRESS_BG_COLOR, 0);
                setColours(progressBarVertical, PROGRESS_LEVEL1_COLOR, ver);
                txtVertical.setText("Poor");
            }

            if(_3d >= 95){
                setColours(progressBar3D, PROGRESS_BG_COLOR, 0);
                setColours(progressBar3D, PROGRESS_LEVEL4_COLOR, _3d);
                txt3D.setText("Excellent");
            }
            else if(_3d < 95 && _3d >= 75){
                setColours(progressBar3D, PROGRESS_BG_COLOR, 0);
                setColours(progressBar3D, PROGRESS_LEVEL3_COLOR, _3d);
                txt3D.setText("Good");
            }
            else if(_3d < 75 && _3d >= 50){
                setColours(progressBar3D, PROGRESS_BG_COLOR, 0);
                setColours(progressBar3D, PROGRESS_LEVEL2_COLOR, _3d);
                txt3D.setText("Fair");
            }
            else if(_3d < 50){
                setColours(progressBar3D, PROGRESS_BG_COLOR, 0);
                setColours(progressBar3D, PROGRESS_LEVEL1_COLOR, _3d);
                txt3D.setText("Poor");
            }
        }
        else{

            progressBarVertical.setProgress(0);
            progressBar3D.setProgress(0);

            progressBarVertical.setBackgroundColor(PROGRESS_BG_COLOR);
            progressBarVertical.setBackgroundColor(PROGRESS_LEVEL1_COLOR);
            txtVertical.setText("--");
            progressBar3D.setBackgroundColor(PROGRESS_BG_COLOR);
            progressBar3D.setBackgroundColor(PROGRESS_LEVEL1_COLOR);
            txt3D.setText("--");
        }
    }

    /**
     * Also called from each update path, so it both reports the connection state and drives the
     * blinking bullet.
     */
    public void DeviceStatus(){
        // Not connected: the name is replaced by the not_connected string in red italics and
        // connectedFlasher is left unchanged.
        if(!CommonValue.getInstance().BT_CONNECTED) {
            txtStatus.setTypeface(null, Typeface.ITALIC);
            txtStatus.setTextColor(Color.RED);
            txtStatus.setText(getResources().getString(R.string.not_connected));
            return;
        }
        // The colour goes back to the device_name colour, but the typeface is not changed here.
        txtStatus.setTextColor(getResources().getColor(R.color.device_name));
        // The bullet alternates on each call: with connectedFlasher false the name gets a leading
        // bullet and the flag turns true.
        if(connectedFlasher){
            txtStatus.setText(CommonValue.getInstance().getDeviceName());
            connectedFlasher = false;
        }
        else {
            txtStatus.setText("\u2022 " + CommonValue.getInstance().getDeviceName());
            connectedFlasher = true;
        }
    }

    /**
     * Puts every readout back to "--" or empty and returns the bars to the LEVEL3 colour; it
     * returns quietly while the fragment is detached.
     */
    public void notConnectedUI(){
        if (mActivity == null || getActivity() == null || txtStatus == null) {
            return;
        }
        txtStatus.setTextColor(Color.RED);
        txtStatus.setTypeface(null, Typeface.ITALIC);
        txtStatus.setText(getResources().getString(R.string.not_connected));

        txtVersion.setText("--");
        txtProgress.setText("");

        txtHorizontal.setText("--");
        txtVertical.setText("--");
        txt3D.setText("--");

        txtLatitude.setText("--");
        txtLongitude.setText("--");
        txtAltitude.setText("--");
        txtUTC.setText("--");
        txtHeading.setText("--");
        txtSpeed.setText("--");

        // The later setColours calls set the progress again, so every bar ends at 1, not 0.
        progressBar.setProgress(0);
        progressBarHorizontal.setProgress(0);
        progressBarVertical.setProgress(0);
        progressBar3D.setProgress(0);

        setColours(progressBar, PROGRESS_LEVEL3_COLOR, 0);
        setColours(progressBarHorizontal, PROGRESS_LEVEL3_COLOR, 0);
        setColours(progressBarVertical, PROGRESS_LEVEL3_COLOR, 0);
        setColours(progressBar3D, PROGRESS_LEVEL3_COLOR, 0);
    }

    @Override
    public void connected(boolean status, int data) {
        // Only a lost connection is handled here; a successful connection waits for the next data
        // callbacks to fill the screen.
        if (!status) {
            notConnectedUI();
        }
    }

    @Override
    public void updateGPSVoltage() { updateVoltage(); }

    @Override
    public void updateLocationInfo() {
        updateInformation();
    }

    @Override
    public void updateConfidenceInfo() { updatePosition(); }

    @Override
    public void onShowing() {
        DLog.v("onShowing : " + mActivity);
        // Re-applies the disconnected look whenever the fragment is shown without a Bluetooth
        // connection.
        if (!CommonValue.getInstance().BT_CONNECTED) {
            notConnectedUI();
        }
    }

    // Progress Colors
    public void setColours(ProgressBar progressBar, int color, int progress) {
        // Solid bar: white background, one colour for both the progress and secondary layers, with
        // secondary progress 0, which becomes 1.
        setColours(
                progressBar,
                PROGRESS_BG_COLOR, PROGRESS_BG_COLOR,
                color, color, progress,
                color, color, 0
        );
    }

    /**
     * Builds a three-layer drawable of background, secondary progress and progress, each a rounded
     * gradient rectangle, and installs it on the bar. A null bar is ignored.
     */
    public void setColours(ProgressBar progressBar, int bgStartColor, int bgEndColor, int progressStartColor, int progressEndColor, int progress, int secondaryProgressStartColor, int secondaryProgressEndColor, int secondaryProgress) {
        if (progressBar == null) {
            return;
        }

        // Top-to-bottom gradient; with equal start and end colours, as the three-argument overload
        // passes, each layer is a flat colour.
        GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;

        GradientDrawable gradientDrawableProgressBg = new GradientDrawable(orientation, new int[] {bgStartColor, bgEndColor});
        gradientDrawableProgressBg.setShape(GradientDrawable.RECTANGLE);
        gradientDrawableProgressBg.setCornerRadius(5f);
        // ClipDrawable shows only a left-aligned part of its gradient in proportion to its level,
        // which is how a layer reflects a progress value.
        ClipDrawable clipDrawableProgressBg = new ClipDrawable(gradientDrawableProgressBg, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        // A ClipDrawable at level 0 draws nothing, so the background is set to the full level of
        // 10000 to always span the whole bar.
        clipDrawableProgressBg.setLevel(10000);

        GradientDrawable gradientDrawableSecondaryProgress = new GradientDrawable(orientation, new int[] {secondaryProgressStartColor, secondaryProgressEndColor});
        gradientDrawableSecondaryProgress.setShape(GradientDrawable.RECTANGLE);
        gradientDrawableSecondaryProgress.setCornerRadius(5f);
        ClipDrawable clipDrawableSecondaryProgress = new ClipDrawable(gradientDrawableSecondaryProgress, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        GradientDrawable gradientDrawableProgress = new GradientDrawable(orientation, new int[] {progressStartColor, progressEndColor});
        gradientDrawableProgress.setShape(GradientDrawable.RECTANGLE);
        gradientDrawableProgress.setCornerRadius(5f);
        ClipDrawable clipDrawableProgress = new ClipDrawable(gradientDrawableProgress, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        Drawable[] array = new Drawable[3];
        array[0] = clipDrawableProgressBg;
        array[1] = clipDrawableSecondaryProgress;
        array[2] = clipDrawableProgress;

        LayerDrawable layerDrawable = new LayerDrawable(array);
        // ProgressBar finds the layers it updates by these standard ids; without them the progress
        // value would not drive the clip levels.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);

        // The new drawable has empty bounds, so the old drawable's bounds are copied over to draw
        // it at the right size before the next layout. The bar must already have a progress
        // drawable here.
        Rect bounds = progressBar.getProgressDrawable().getBounds(); // b4 bounds
        progressBar.setProgressDrawable(layerDrawable);
        progressBar.getProgressDrawable().setBounds(bounds);

        // Progress is always set one higher than asked, for example 73 becomes 74 and 0 becomes 1,
        // so even an empty bar shows a thin strip; ProgressBar clamps a value above its max.
        if (progress == 0) {
            progressBar.setProgress(1);
        } else {
            progressBar.setProgress(progress + 1);
        }
        if (secondaryProgress == 0) {
            progressBar.setSecondaryProgress(1);
        } else {
            progressBar.setSecondaryProgress(secondaryProgress + 1);
        }
        // Forces a redraw so the replaced drawable shows at once.
        progressBar.invalidate();
    }

}
