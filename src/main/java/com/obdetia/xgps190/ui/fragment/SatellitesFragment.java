/*
 * Shows the receiver's satellite status: a bar per satellite row with its SNR, a polar sky plot
 * with a pointer and number label for each satellite, the fix type, the average SNR of usable
 * satellites, and the satellites used in the position calculation. initializeUI inflates the
 * layout and binds each row's views into mGPSInfoList. updateSatellitesInfo then reads the
 * XGPSParser singleton's satellite map and fills rows in map iteration order, clearing any rows
 * left over. resetDisplayValue blanks everything when connected reports a drop, or when the screen
 * is shown while BT_CONNECTED is false. One instance is kept in a static field that the
 * constructor sets; reset clears it so newInstance builds a new one.
 */
package com.obdetia.xgps190.ui.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetia.xgps190.R;
import com.obdetia.xgps190.common.CommonValue;
import com.obdetia.xgps190.data.SatellitesInfo;
import com.obdetia.xgps190.gpsmanager.XGPSParser;
import com.obdetia.xgps190.utils.DLog;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SatellitesFragment extends BaseFragment {

    /**
     * One entry per satellite row found in ll_gps_progress, in child order; its size caps how many
     * satellites a single update can show.
     */
    private ArrayList<SatellitesSNR> mGPSInfoList = new ArrayList<>();

    private LinearLayout mGPSProgressLayout;
    private RelativeLayout mMapAxisView;
    private TextView mFixTypeView;
    private TextView mAvgSNR;
    private ProgressBar mAvgSNRProgress;
    private TextView mNumberCalculation;
    private TextView mSatellitesCalculation;

    /**
     * Assigned by every constructor call, so newInstance returns the most recently constructed
     * fragment, whoever built it.
     */
    private static SatellitesFragment satellitesFragment = null;

    /**
     * Converts azimuth degrees to radians for the sky plot trigonometry.
     */
    private static double PI_OVER_180 = (Math.PI / 180);

    public SatellitesFragment() {
        satellitesFragment = this;
    }

    public static void reset() {
        satellitesFragment = null;
    }

    public static SatellitesFragment newInstance() {
        if(satellitesFragment == null)
            satellitesFragment = new SatellitesFragment();
        
        return satellitesFragment;
    }    

    @Override
    protected View initializeUI() {

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.fragment_satellites, null);

        mGPSProgressLayout = (LinearLayout) rootView.findViewById(R.id.ll_gps_progress);
        mMapAxisView = (RelativeLayout) rootView.findViewById(R.id.view_map_axis);

        mFixTypeView = (TextView) rootView.findViewById(R.id.tv_fixtype);
        mAvgSNR = (TextView) rootView.findViewById(R.id.tv_avg_snr);
        mAvgSNRProgress = (ProgressBar) rootView.findViewById(R.id.pb_avg_snr);
        mNumberCalculation = (TextView) rootView.findViewById(R.id.tv_number_calculation);
        mSatellitesCalculation = (TextView) rootView.findViewById(R.id.tv_satellites_calculation);

        // Emptied before rebinding so a rebuilt layout does not leave entries pointing at views of
        // the previous one.
        mGPSInfoList.clear();

        // Collect the SNR views of each satellite row
        TextView tvSNR;
        ProgressBar progressBar;
        TextView tvNumber;
        for (int i = 0; i < mGPSProgressLayout.getChildCount(); i++) {
            View row = mGPSProgressLayout.getChildAt(i);
            
            // Exact class match, so only plain LinearLayout children count as rows, and subclasses
            // or other views are skipped; each row must contain tv_snr, vertical_progress and
            // tv_snumber.
            if(row.getClass() == LinearLayout.class) {
                
                tvSNR = (TextView) row.findViewById(R.id.tv_snr);
                progressBar = (ProgressBar) row.findViewById(R.id.vertical_progress);
                tvNumber = (TextView) row.findViewById(R.id.tv_snumber);
    
                // Rows start with no satellite; a null satellitesInfo marks a row as empty.
                mGPSInfoList.add(new SatellitesSNR(tvSNR, progressBar, tvNumber,null));
            }
        }

        updateFixType();
        mAvgSNR.setText("0");
        mAvgSNRProgress.setProgress(0);

        mSatellitesCalculation.setText("GPS: --");
        mNumberCalculation.setText("GPS: 0");

        return rootView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mFrameLayout = new FrameLayout(mActivity);

        View view = initializeUI();

        mFrameLayout.addView(view);

        return mFrameLayout;
    }

    @Override
    public void connected(boolean connected, int state) {
        DLog.v("SatellitesFragment connected " + connected);
        // Nothing is touched until the fragment has a host activity, because the reset reads views
        // built from it.
        if(mActivity == null) return;

        if (!connected) {
            resetDisplayValue();
        }
    }

    private void resetDisplayValue() {
        if(mActivity == null) return;
        
        DLog.v("SatellitesFragment resetDisplayValue ");

        mFixTypeView.setText(R.string.no_fix);

        mMapAxisView.removeAllViews();

        for(int i = 0; i < mGPSInfoList.size(); i++) {

            SatellitesSNR info = mGPSInfoList.get(i);
            info.satellitesInfo = null;
            info.snrTextView.setText("");
            info.satelliteNumber.setText("");
            info.progressBar.setProgress(0);
        }

        mAvgSNR.setText("0");
        mAvgSNRProgress.setProgress(0);

        mNumberCalculation.setText("GPS: 0");
        mSatellitesCalculation.setText("GPS: --");

    }

    private void updateFixType() {
        
        if(mActivity == null) return;
        
        // Only 2 and 3 get their own labels; every other value, such as 0 or 1, shows the no-fix
        // text.
        int fixType = XGPSParser.getInstance().getFixType();

        if (fixType == 2) {
            mFixTypeView.setText(R.string.two_d_fix);
        }
        else if (fixType == 3) {
            mFixTypeView.setText(R.string.three_d_fix);
        } else {
            mFixTypeView.setText(R.string.no_fix);
        }
    }

    @Override
    public void updateSatellitesInfo() {

        if(mActivity == null) return;
        
        updateFixType();

        // All old pointers and labels are removed first, so each update redraws the plot from
        // scratch.
        mMapAxisView.removeAllViews();

        float circleRadius = 0.0f;
        float centerX = 0.0f;
        float centerY = 0.0f;
        float viewWidth = mMapAxisView.getWidth();
        float viewHeight = mMapAxisView.getHeight();

        // The circle fits the shorter side and is centred along the longer one. Example: 400 wide
        // by 600 high gives radius 200, centerX 200, centerY 200 + 100 = 300. Before layout both
        // sizes are 0, so the centre and radius are 0 too.
        if (viewWidth < viewHeight) {
            circleRadius = viewWidth / 2.0f;
            centerX = circleRadius;
            centerY = centerX + ((viewHeight - viewWidth) / 2.0f);
        } else {
            circleRadius = viewHeight / 2.0f;
            centerY = circleRadius;
            centerX = centerY + ((viewWidth - viewHeight) / 2.0f);
        }


        // Decoded only for its size; pointer1's width and height are used to centre every pointer
        // image and place every label, whichever image is drawn.
        Bitmap bitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.satellites_map_pointer1);
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();


        ConcurrentHashMap<Integer, SatellitesInfo> dictOfSatInfo = XGPSParser.getInstance().getDictOfSatInfo();

        Set<Integer> numSet = ((AbstractMap<Integer, SatellitesInfo>) dictOfSatInfo).keySet();
        Iterator<Integer> it = numSet.iterator();

        DLog.v("updateSatellitesInfo count : " + mGPSInfoList.size());
        int index = 0;
        // Stops when either the map's keys or the free rows run out, so satellites beyond the row
        // count get no bar and no marker. Rows follow the key iteration order of the
        // ConcurrentHashMap, not satellite number order.
        while (it.hasNext() && (index < mGPSInfoList.size())) {
            Integer number = it.next();
            SatellitesInfo satelliteInfo = dictOfSatInfo.get(number);

            // A key whose entry is gone by the time get runs is skipped without using up a row.
            if (satelliteInfo == null) {
                continue;
            }

            DLog.v("in while : #" + number + ", SNR : " + satelliteInfo.SNR);

            SatellitesSNR info = mGPSInfoList.get(index);
            index++;

            info.satellitesInfo = satelliteInfo;

            int color_id;
            // SNR below 15 is bad, 15 to 24 is normal, 25 and above is good; the same cutoffs pick
            // the pointer image further down.
            if (satelliteInfo.SNR < 15)        color_id = R.color.bad_level_color;
            else if (satelliteInfo.SNR < 25)   color_id = R.color.normal_level_color;
            else                    color_id = R.color.good_level_color;


            LayerDrawable progressbarDrawable = (LayerDrawable) info.progressBar.getProgressDrawable();
            Drawable progressDrawable = progressbarDrawable.findDrawableByLayerId(android.R.id.progress);
            // SRC_IN recolours only the progress layer; the bar's other layers are unchanged.
            progressDrawable.setColorFilter(mActivity.getResources().getColor(color_id), PorterDuff.Mode.SRC_IN);

            info.snrTextView.setTextColor(mActivity.getResources().getColor(color_id));
            info.snrTextView.setText(String.format("(%d)", satelliteInfo.SNR));
            info.satelliteNumber.setText(String.format("%d", number.intValue()));
            info.progressBar.setProgress(satelliteInfo.SNR);

            // The distance from the centre falls linearly as elevation rises: 90 degrees lands on
            // the centre and 0 on the rim, inset 1 pixel. Example: elevation 30 with a centre of
            // 200 gives 60 × 199 / 90 ≈ 132.7.
            double radius = ((90 - satelliteInfo.elevation) * (Math.min(centerX, centerY) - 1.0f) / 90.0f);
            // Azimuth counts clockwise from north, so the angle is taken as 90 − azimuth, and y is
            // subtracted because screen y grows downward; azimuth 0 plots straight up and 90 plots
            // to the right (x = centerX + radius, y = centerY).
            float satellites_x = centerX + (float) (radius * Math.cos((90.0 - satelliteInfo.azimuth) * PI_OVER_180));
            float satellites_y = centerY - (float) (radius * Math.sin((90.0 - satelliteInfo.azimuth) * PI_OVER_180));

            Bitmap satellites_bitmap = null;

            if (satelliteInfo.SNR < 15) {
                satellites_bitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.satellites_map_pointer3);
            } else if (satelliteInfo.SNR < 25) {
                satellites_bitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.satellites_map_pointer2);
            } else {
                satellites_bitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.satellites_map_pointer1);
            }

            ImageView image = new ImageView(mActivity);
            image.setImageBitmap(satellites_bitmap);
            RelativeLayout.LayoutParams pointerParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // Margins set the image's top-left corner, so half the pointer size is subtracted to
            // centre the pointer on the computed point.
            float left = satellites_x - (bitmapWidth / 2.0f);
            float top = satellites_y - (bitmapHeight / 2.0f);
            pointerParams.setMargins((int) left, (int) top, 0, 0);

            mMapAxisView.addView(image, pointerParams);

            int textSize = 13;
            TextView tv = new TextView(mActivity);
            tv.setText(String.valueOf(number));
            tv.setTextSize(textSize);
            tv.setTypeface(null, Typeface.BOLD);

            // Approximates the label height in pixels from the sp text size and the system display
            // density, without any font scale.
            float spHeight = textSize * Resources.getSystem().getDisplayMetrics().density;
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );


            // Puts the label above and to the right of the pointer: a quarter of the pointer width
            // to the right, and a quarter width plus the text height above.
            textParams.setMargins(
                    (int) (satellites_x + (bitmapWidth / 4.0f)),
                    (int) (satellites_y - (bitmapWidth / 4.0f) - spHeight),
                    0,
                    0);

            mMapAxisView.addView(tv, textParams);
        }


        // Rows past the last satellite shown are cleared, so a smaller satellite set does not
        // leave stale values from an earlier update.
        for( ; index < mGPSInfoList.size() ; index++) {
            SatellitesSNR info = mGPSInfoList.get(index);

            info.satellitesInfo = null;
            info.snrTextView.setText("");
            info.satelliteNumber.setText("");
            info.progressBar.setProgress(0);
        }

        //Calculate and display AVG SNR
        int avgSNR = XGPSParser.getInstance().avgUsableSatSNR();

        //display the sats in position calculation
        List<String> satsInPosCalc = new ArrayList<>();
        ArrayList<String> satsList = XGPSParser.getInstance().getSatsUsedInPosCalc();
        satsInPosCalc.addAll(satsList);

        mAvgSNR.setText(String.valueOf(avgSNR));

        // The average uses the same 15 and 25 cutoffs as the rows, but the good case takes
        // glonass_good_color rather than good_level_color.
        int color_id=R.color.glonass_good_color;
        if (avgSNR<15) {
            color_id = R.color.bad_level_color;
        }
        else if (avgSNR<25) {
            color_id = R.color.normal_level_color;
        }

        LayerDrawable progressbarDrawable = (LayerDrawable) mAvgSNRProgress.getProgressDrawable();
        Drawable progressDrawable = progressbarDrawable.findDrawableByLayerId(android.R.id.progress);
        progressDrawable.setColorFilter(mActivity.getResources().getColor(color_id), PorterDuff.Mode.SRC_IN);

        mAvgSNRProgress.setProgress(avgSNR);

        // The count is the number of entries in the used-in-calculation list.
        mNumberCalculation.setText(String.format("GPS: %d", satsInPosCalc.size()));

        // Joins the entries with ", "; an empty list leaves "GPS: " with nothing after it.
        String str = "";
        for (String prn: satsInPosCalc) {
            if(str.length() > 0) {
                str += ", ";
            }
            str += prn;
        }
        mSatellitesCalculation.setText("GPS: " + str);
    }

    @Override
    public void onShowing() {
        // Only a disconnected state clears the display; when connected, the current values stay
        // until the next updateSatellitesInfo.
        if(!CommonValue.getInstance().BT_CONNECTED) {
            resetDisplayValue();
        }
    }

    /**
     * Ties one row's SNR text, bar and number views to the satellite currently shown in it, or to
     * null when the row is empty.
     */
    private class SatellitesSNR {

        TextView snrTextView;
        ProgressBar progressBar;
        TextView satelliteNumber;
        SatellitesInfo satellitesInfo;

        SatellitesSNR(TextView snrTextView, ProgressBar progressBar, TextView satelliteNumber, SatellitesInfo satellitesInfo) {
            this.snrTextView = snrTextView;
            this.progressBar = progressBar;
            this.satelliteNumber = satelliteNumber;
            this.satellitesInfo = satellitesInfo;
        }
    }
}
