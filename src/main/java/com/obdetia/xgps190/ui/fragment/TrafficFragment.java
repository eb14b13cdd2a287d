/*
 * Draws a radar-style traffic display: text fields show the own position, altitude, UTC time,
 * heading and speed from XGPSParser, and each other aircraft gets a cell placed around the own
 * plane icon at a scale set by a zoom level kept in the zoom control's tag. updateTrafficInfo
 * turns each report's latitude and longitude difference from the own position into pixel offsets,
 * rotates them in heading-up mode, and then moves or creates a cell keyed by ICAO address. The
 * cells live in a concurrent map that is shared with a one-second timer, and the timer drops cells
 * with no report for over 30 seconds. Zoom changes rewrite the range labels and rescale the
 * offsets of existing cells. The update methods use views found in initializeUI, and a static
 * field holds one shared instance that newInstance returns until reset clears it.
 */
package com.obdetia.xgps190.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.obdetia.xgps190.R;
import com.obdetia.xgps190.common.CommonValue;
import com.obdetia.xgps190.data.ShortTrafficInfo;
import com.obdetia.xgps190.gpsmanager.XGPSParser;
import com.obdetia.xgps190.utils.DLog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fragment whose text fields, map cells and zoom state are filled by the update callbacks it
 * overrides from BaseFragment.
 */
public class TrafficFragment extends BaseFragment {
    private TextView    mLatitudeText;          //위도정보
    private TextView    mLongitudeText;         //경도정보
    private TextView    mAltitudeText;          //고도정보
    private TextView    mUTCText;               //UTC시간
    private TextView    mHeadingText;           //Heading
    private TextView    mSpeedText;             //속도정보
    private ImageView   mLargeCircle;           //가장 큰 동심원
    private TextView    mLargeUnit;             //가장 큰 동심원 거리값
    private TextView    mSmallUnit;             //작은 동심원 거리값
    /**
     * Shown or hidden by connected and onShowing, depending on the link state and ADS-B mode.
     */
    private ImageView   mUnusedLine;

    private RelativeLayout  mLayoutTraffic;
    private ImageView       mMyPlane;           //자신 비행기
    private RelativeLayout  mNorthLabel;        //북쪽 라벨
    private ZoomControls    mZoomControls;

    /**
     * Own heading in degrees from the last parseable heading string. It rotates the own plane or
     * the north label and is also the angle used by heading-up placement of traffic cells.
     */
    private float           mHeadingDegree = 0;
    /**
     * Non-null only while the stale-cell check is scheduled; it is set and cleared under the
     * fragment's lock.
     */
    private Timer           mTimer;

    /**
     * Traffic cells keyed by ICAO address. It is written on the UI thread and iterated by the
     * timer thread, and the concurrent map lets that iteration run while entries change.
     */
    private ConcurrentHashMap<Integer, TrafficObject> trafficObjectMap = new ConcurrentHashMap<>();

    /**
     * Single shared instance: every constructor call overwrites it, and it stays until reset sets
     * it to null.
     */
    private static TrafficFragment trafficFragment;

    public TrafficFragment() {
        trafficFragment = this;
    }

    public static void reset() {
        trafficFragment = null;
    }

    /**
     * Returns the stored instance when one exists, so repeated calls give the same fragment until
     * reset.
     */
    public static TrafficFragment newInstance() {
        if(trafficFragment == null) {
            trafficFragment = new TrafficFragment();
        }
        return trafficFragment;
    }

    @Override
    protected View initializeUI() {
        // Inflates with a null parent; onCreateView attaches the result to a new FrameLayout.
        LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.fragment_traffic, null);
        // The cells of an earlier layout are dropped; the next reports build them in this one.
        trafficObjectMap.clear();

        mLatitudeText = (TextView) rootView.findViewById(R.id.tv_latitude);
        mLongitudeText = (TextView) rootView.findViewById(R.id.tv_longitude);
        mAltitudeText = (TextView) rootView.findViewById(R.id.tv_altitude);
        mUTCText = (TextView) rootView.findViewById(R.id.tv_utc);
        mHeadingText = (TextView) rootView.findViewById(R.id.tv_heading);
        mSpeedText = (TextView) rootView.findViewById(R.id.tv_speed);
        mLargeCircle = (ImageView) rootView.findViewById(R.id.iv_largeCircle);
        mLargeUnit = (TextView) rootView.findViewById(R.id.tv_large_unit);
        mSmallUnit = (TextView) rootView.findViewById(R.id.tv_small_unit);

        mLayoutTraffic = (RelativeLayout) rootView.findViewById(R.id.layout_traffic_map);
        mZoomControls = (ZoomControls) rootView.findViewById(R.id.zoom_controls);
        mMyPlane = (ImageView) rootView.findViewById(R.id.iv_airplane);
        mNorthLabel = (RelativeLayout) rootView.findViewById(R.id.layout_north_label);

        mUnusedLine = (ImageView) rootView.findViewById(R.id.iv_unused_line);

        // The tag stores the zoom level as an Integer in the range 0 to 19, starting at 18. Every
        // range and pixel calculation reads it back from here.
        mZoomControls.setTag(Integer.valueOf(18));
        mZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unboxes the Integer tag; the clamp below keeps the level at 19 or lower, and
                // reaching 19 disables the zoom-in button.
                int zoom = (int) mZoomControls.getTag();
                if(zoom < 19) {
                    int newZoom = ++zoom;
                    // Redraws before the tag is updated, passing the old and new levels so cells
                    // can be rescaled by their ratio.
                    redrawZoomChanged(newZoom - 1, newZoom);
                    mZoomControls.setTag(Integer.valueOf(newZoom));
                    mZoomControls.setIsZoomOutEnabled(true);
                    if(newZoom == 19) {
                        mZoomControls.setIsZoomInEnabled(false);
                    }
                } else {
                    mZoomControls.setIsZoomInEnabled(false);
                }
            }
        }); // 확대 버튼 이벤트 처리
        mZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int zoom = (int) mZoomControls.getTag();
                // Mirror of zoom in: levels stop at 0, and reaching 0 disables the zoom-out
                // button.
                if(zoom > 0) {
                    int newZoom = --zoom;
                    redrawZoomChanged(newZoom + 1, newZoom);
                    mZoomControls.setTag(Integer.valueOf(newZoom));
                    mZoomControls.setIsZoomInEnabled(true);
                    if(newZoom == 0) {
                        mZoomControls.setIsZoomOutEnabled(false);
                    }
                } else {
                    mZoomControls.setIsZoomOutEnabled(false);
                }
            }
        }); // 축소 버튼 이벤트 처리

        int zoom = (int) mZoomControls.getTag();
        // Range of the large circle in nm is 50 - (level - 15) * 10. Example: the start level 18
        // gives 20, so the labels read "20(nm)" and "10"; level 19 gives 10 nm, and level 0 gives
        // 200 nm.
        zoom -= 15;
        zoom = 50 - zoom * 10;
        int half = zoom / 2;
        mLargeUnit.setText(zoom + "(nm)");
        mSmallUnit.setText(String.valueOf(half));

        return rootView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is wrapped in a fresh FrameLayout kept in the base class field
        // mFrameLayout.
        mFrameLayout = new FrameLayout(mActivity);
        View rootView = initializeUI();
        mFrameLayout.addView(rootView);
        return mFrameLayout;
    }

    // 동심원 이물레이션 처리
    private void redrawZoomChanged(int prevZoom, int nextZoom) {
        // Resizing zoom level change
        int zoom = nextZoom - 15;
        zoom = 50 - zoom * 10;
        int half = zoom / 2;
        mLargeUnit.setText(zoom + "(nm)");
        mSmallUnit.setText(String.valueOf(half));
        if(trafficObjectMap.size() > 0) {
            for (Integer key : trafficObjectMap.keySet()) {
                TrafficObject trafficObject = trafficObjectMap.get(key);
                // Vector from the cell's center to the own plane's center in pixels, under the old
                // scale.
                float rX = (mMyPlane.getX() + mMyPlane.getWidth() / 2 - trafficObject.view.getX() - trafficObject.view.getWidth() / 2);
                float rY = (mMyPlane.getY() + mMyPlane.getHeight() / 2 - trafficObject.view.getY() - trafficObject.view.getHeight() / 2);
                float pZoom = 50 - (prevZoom - 15) * 10;
                float nZoom = 50 - (nextZoom - 15) * 10;
                // Example: zooming in from 18 to 19 gives ranges 20 and 10, so a cell 100 px from
                // the center ends 200 px away along the same direction.
                trafficObject.view.setX(mMyPlane.getX() + mMyPlane.getWidth() / 2 - rX * pZoom / nZoom - trafficObject.view.getWidth() / 2);
                trafficObject.view.setY(mMyPlane.getY() + mMyPlane.getHeight() / 2 - rY * pZoom / nZoom - trafficObject.view.getHeight() / 2);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        DLog.v("TrafficFragment onResume");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the stale-cell check when the views go away, so no removal is posted for a
        // detached layout.
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * The line is hidden only while connected in ADS-B mode and is shown in any other state.
     */
    @Override
    public void connected(boolean on, int mode) {
        // UsedLine 처리
        if(on && XGPSParser.getInstance().IsAdsbMode()) {
            mUnusedLine.setVisibility(View.GONE);
        } else {
            mUnusedLine.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateLocationInfo() {
        // Ignored until the fragment has an activity.
        if(this.mActivity == null) return;

        // No direction yet in either axis is treated as no fix, and the display keeps its previous
        // values.
        if("".equals(XGPSParser.getInstance().getLatitudeDirection()) || "".equals(XGPSParser.getInstance().getLongitudeDirection())) {
            return;
        }

        // Every value is read from the shared parser singleton at call time.
        int latitudeDegree = XGPSParser.getInstance().getLatitudeDegree();
        int longitudeDegree = XGPSParser.getInstance().getLongitudeDegree();
        float latitudeMins = XGPSParser.getInstance().getLatitudeMins();
        float longitudeMins = XGPSParser.getInstance().getLongitudeMins();
        String latitudeDirection = XGPSParser.getInstance().getLatitudeDirection();
        String longitudeDirection = XGPSParser.getInstance().getLongitudeDirection();
        String time = XGPSParser.getInstance().getTime();
        String altitude = XGPSParser.getInstance().getAltitude();
        int fixType = XGPSParser.getInstance().getFixType();
        String heading = XGPSParser.getInstance().getHeading();
        String speed = XGPSParser.getInstance().getSpeed();

        // 설정된 코드에 따라서 문자열 적용
        mLatitudeText.setText(CommonValue.getInstance().getPositionString(latitudeDegree, latitudeMins, latitudeDirection));
        mLongitudeText.setText(CommonValue.getInstance().getPositionString(longitudeDegree, longitudeMins, longitudeDirection));
        mAltitudeText.setText(CommonValue.getInstance().getAltitudeString(altitude, fixType));
        mUTCText.setText(time);
        mHeadingText.setText(heading + "° T");  // 단위 표시 추가
        mSpeedText.setText(CommonValue.getInstance().getSpeedString(speed));

        //2D Traffic Map 위의 자신의 Heading 각도 변경
        try {
            // A heading that fails to parse keeps the previous mHeadingDegree.
            mHeadingDegree = Float.parseFloat(heading);
        } catch (NumberFormatException nfe) {}
        // Mode 0 is north-up: the map stays fixed and the own plane turns. Any other value is
        // heading-up, where the plane stays pointing up and the north label turns by minus the
        // heading.
        if(CommonValue.getInstance().mTrafficDisplayUp == 0) {
            // 북쪽 라벨은 북쪽을 가리키게 하고 자신을 나타나는 비행기는 자신의 방향을 가리키게 한다.
            mMyPlane.setRotation(mHeadingDegree);
            mNorthLabel.setRotation(0);
        } else {
            mMyPlane.setRotation(0);
            mNorthLabel.setRotation(-1 * mHeadingDegree);
        }
    }

    @Override
    public void updateTrafficInfo(ShortTrafficInfo trafficInfo) {
        if(this.mActivity == null) return;
        if(trafficInfo == null) return;

        // Own position as decimal strings, signed below by hemisphere.
        String latitude = XGPSParser.getInstance().getLatitudeString();
        String latitudeDirection = XGPSParser.getInstance().getLatitudeDirection();
        String longitude = XGPSParser.getInstance().getLongitudeString();
        String longitudeDirection = XGPSParser.getInstance().getLongitudeDirection();
        String myHeading = XGPSParser.getInstance().getHeading();
        String myAltitude = XGPSParser.getInstance().getAltitude();

        double myLatitude = 0;
        double myLongitude = 0;
        // Without both strings, or on a parse failure, the own position stays at 0,0 and the
        // mobile fallback below may replace it.
        if(latitude != null && longitude != null) {
            try {
                myLatitude = Double.parseDouble(latitude);
                myLongitude = Double.parseDouble(longitude);
                // 좌표값 계산을 위해 요것은 무조건 해야한다.
                myLatitude = myLatitude * (latitudeDirection.equals("N") ? 1 : -1);
                myLongitude = myLongitude * (longitudeDirection.equals("E") ? 1 : -1);
            } catch (NumberFormatException e) {}
        }

        // 자신의 위치가 없을때 모바일 위치로 설정
        if(myLatitude == 0 && myLongitude == 0) {
            if(mobileLocation != null) {
                myLatitude = mobileLocation.getLatitude();
                myLongitude = mobileLocation.getLongitude();
                DLog.v("1 - latitude : " + myLatitude + ", longitude : " + myLongitude);
            }
        }

        // 자신의 비행기 기준 다른 비행기의 위치와의 거리 nm 단위
        double distance = distance(myLatitude, myLongitude, trafficInfo.latitude, trafficInfo.longitude, "N");

        DLog.v("updateTrafficInfo + " + trafficInfo.callsign + ", with distance : " + distance);

        DLog.v("traffic : " + trafficInfo.latitude + ", " + trafficInfo.longitude + ", " + trafficInfo.trackHeading + ", " + trafficInfo.altitude
             + ", ownship : " + latitude + ", " + longitude + ", " + myHeading + ", " + myAltitude);

        // Same level-to-range formula as initializeUI: the large circle's radius equals zoom nm.
        int zoom = (int) mZoomControls.getTag();
        zoom -= 15;
        zoom = 50 - zoom * 10;  // 거리값 nm 적용
        // Integer half of the circle's width in pixels, before any rounding to double; it is 0
        // until the circle has been laid out.
        double radius = mLargeCircle.getWidth() / 2;    //가장 큰 원의 반지름
        // Converts degree differences to pixels. Degrees * 60 gives nm (a degree of longitude
        // shrinks by cos(latitude)), and radius / zoom gives pixels per nm. Example: circle width 600 px
        // at zoom tag 18 (20 nm) gives 15 px per nm, so 0.1 degree is 6 nm and 90 px. The value is
        // positive when the traffic lies west, and it is subtracted from the center x, so west is
        // drawn left.
        float westOffset = (float) (((myLongitude - trafficInfo.longitude) * 60 * Math.cos(Math.toRadians(myLatitude))) * radius / zoom);   // 1도는 60nm로 계산
        // Positive when the traffic lies north; it is subtracted from the center y because screen
        // y grows downward.
        float northOffset = (float) (((trafficInfo.latitude - myLatitude) * 60) * radius / zoom);

        // Cell size fixed at 60 by 70 dp; half of it is subtracted so the cell's center, not its
        // corner, lands on the offset.
        int planeWidth = dpToPx(60);
        int planeHeight = dpToPx(70);
        // North-up top-left corner: the own plane's center moved by the unrotated offsets.
        float rX = mMyPlane.getX() + mMyPlane.getWidth()/2 - westOffset - planeWidth/2;
        float rY = mMyPlane.getY() + mMyPlane.getHeight()/2 - northOffset - planeHeight/2;

        float cX = (mMyPlane.getX() + mMyPlane.getWidth()/2);
        float cY = (mMyPlane.getY() + mMyPlane.getHeight()/2);

        // Heading-up mode turns the offset vector by minus the own heading so the direction of
        // travel points to the top. Example: heading 90 with traffic due east gives westOffset =
        // -d and northOffset = 0. After rotating, rotateX = 0 and rotateY = d, so rrY = center - d
        // and the traffic is drawn straight above the own plane.
        double angle = - mHeadingDegree;

        // Standard 2D rotation of the offset vector (westOffset, northOffset) by angle degrees.
        double rotateX = westOffset * Math.cos(Math.toRadians(angle)) - northOffset * Math.sin(Math.toRadians(angle));
        double rotateY = westOffset * Math.sin(Math.toRadians(angle)) + northOffset * Math.cos(Math.toRadians(angle));

        float  arX = (float) rotateX;
        float  arY = (float) rotateY;

        // Heading-up top-left corner built from the rotated offsets in the same way as rX and rY.
        float rrX = mMyPlane.getX() + mMyPlane.getWidth()/2 - arX - planeWidth/2;
        float rrY = mMyPlane.getY() + mMyPlane.getHeight()/2 - arY - planeHeight/2;

        DLog.v("point - org : " + rX + ", " + rY + ", new : " + rrX + ", " + rrY + ", center : " + cX + ", " + cY);

        DLog.v("point x " + westOffset + ", y " + northOffset + ", newx : " + rrX + ", newy : " + rrY + ", centerx : " + cX + ", centery : " + cY);

        // 표시 모드에 따라 회전 전/후 좌표 선택
        float castX = CommonValue.getInstance().mTrafficDisplayUp == 0 ? rX : rrX;
        float castY = CommonValue.getInstance().mTrafficDisplayUp == 0 ? rY : rrY;

        if(this.mActivity != null) {
            ImageView planeView;
            // A report for an address already on the map moves that cell instead of adding a
            // second one.
            if(trafficObjectMap.containsKey(trafficInfo.icaoAddress)) { //기존에 맵에 저장되어 있는 값
                TrafficObject trafficObject = trafficObjectMap.get(trafficInfo.icaoAddress);

                trafficObject.view.setX(castX);
                trafficObject.view.setY(castY);

                // Recolours and relabels the existing cell against the own altitude and the new
                // distance.
                setOtherPlane((LinearLayout) trafficObject.view, trafficInfo, myAltitude, distance, trafficObject.altitude);

                // Refreshing the timestamp keeps the cell alive for another 30 seconds against the
                // timer's check.
                trafficObject.timeStamp = System.currentTimeMillis();
                trafficObject.altitude = trafficInfo.altitude;

                planeView = trafficObject.planeView;

                // Recomputed only for the log line below; the position has already been set.
                rX = mMyPlane.getX() + mMyPlane.getWidth() / 2 - castX - trafficObject.view.getWidth()/2;
                rY = mMyPlane.getY() + mMyPlane.getHeight() / 2 - castY - trafficObject.view.getHeight()/2;
                DLog.v("moved " + trafficInfo.callsign + ", x " + rX + ", y " + rY + ", " + mMyPlane.getX() + ", " + mMyPlane.getY() + ", " + trafficObject.view.getWidth() + ", " + trafficObject.view.getHeight());

            } else {    // 새로운 traffic이 주변에 존재할 경우 View를 생성하고 TrafficObject를 Map에 저장
                // New cell: plane_cell is inflated and given fixed RelativeLayout params of the
                // cell size before it joins mLayoutTraffic.
                LinearLayout   planeLayout = (LinearLayout) View.inflate(mActivity, R.layout.plane_cell, null);
                planeLayout.setLayoutParams(new RelativeLayout.LayoutParams(planeWidth, planeHeight));
                setOtherPlane(planeLayout, trafficInfo, myAltitude, distance, trafficInfo.altitude);
                planeView = (ImageView) planeLayout.findViewById(R.id.iv_plane);

                planeLayout.setX(castX);
                planeLayout.setY(castY);

                DLog.v("created " + trafficInfo.callsign + ", x " + (mMyPlane.getX() - westOffset + planeLayout.getWidth()/2) + ", y " + (mMyPlane.getY() - northOffset + planeLayout.getHeight()/2) + ", " + mMyPlane.getX() + ", " + mMyPlane.getY() + ", " + planeWidth + ", " + planeHeight);

                // Raises the cell above its siblings in the layout it joins.
                planeLayout.bringToFront();

                mLayoutTraffic.addView(planeLayout);
                // The initial timestamp starts the 30 second lifetime.
                TrafficObject trafficObject = new TrafficObject(trafficInfo, planeLayout, planeView, trafficInfo.altitude, System.currentTimeMillis());
                trafficObjectMap.put(trafficInfo.icaoAddress, trafficObject);

                // Holds the same lock as the timer's self-stop, so a cell added while the timer
                // shuts down either keeps it running or starts a new one.
                synchronized (this) {
                    if(trafficObjectMap.size() > 0 && mTimer == null) {
                        setPlaneCheckTimer();
                    }
                }
            }

            //traffic Plane Image의 회전각은 표시 모드에 따라서 설정한다.
            planeView.setRotation(CommonValue.getInstance().mTrafficDisplayUp == 0 ? trafficInfo.trackHeading : trafficInfo.trackHeading - mHeadingDegree);  //trafficInfo 정보를 이용해 추가 비행기의 방향 적용

        } else {
            // Without an activity, the cell for this address is taken off the layout and out of
            // the map.
            if(trafficObjectMap.containsKey(trafficInfo.icaoAddress)) { //기존에 맵에 저장되어 있는 값
                TrafficObject trafficObject = trafficObjectMap.get(trafficInfo.icaoAddress);
                mLayoutTraffic.removeView(trafficObject.view);
                trafficObjectMap.remove(trafficInfo.icaoAddress);
            }
        }


    }

    @Override
    public void updateLocationFromMobile(float latitude, float longitude) {
        DLog.v("updateLocationFromMobile : " + latitude + ", " + longitude);
        mobileLocation = new Coordinates(latitude, longitude);
    }

    @Override
    public void onShowing() {
        // Returns before initializeUI has found the views.
        if(mUnusedLine == null) return;
        if(CommonValue.getInstance().BT_CONNECTED && XGPSParser.getInstance().IsAdsbMode()) {
            mUnusedLine.setVisibility(View.GONE);
        } else {
            mUnusedLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Colours a cell by its threat level and fills its callsign, relative altitude and plane icon.
     * It does nothing unless the fragment is added and has an activity.
     */
    private void setOtherPlane(LinearLayout planeLayout, ShortTrafficInfo trafficInfo, String myAltitude, double distance, int altitude) {
        if(this.isAdded() && this.mActivity != null) {

            float myAlt;
            if(myAltitude != null) {
                try {
                    // own altitude is in metres, the traffic's in feet
                    myAlt = Float.parseFloat(myAltitude) / 0.3048f;
                } catch (NumberFormatException e) {
                    myAlt = 0.0f;
                }
            } else {
                myAlt = 0.0f;
            }
            // Cyan is the default, and each coloured case requires both altitudes to be nonzero.
            // Red needs a gap under 600 ft within 2.1 nm; yellow needs under 850 ft within 3.3 nm.
            // Example: a 500 ft gap at 3 nm fails red on distance and becomes yellow.
            int colorId = R.color.cyan; // other
            if(trafficInfo.altitude != 0 && myAlt != 0 && Math.abs(myAlt - trafficInfo.altitude) < 600 && distance < 2.1) {
                colorId = R.color.red;  //alert
            } else if(trafficInfo.altitude != 0 && myAlt != 0 && Math.abs(myAlt - trafficInfo.altitude) < 850 && distance < 3.3) {
                colorId = R.color.yello;    //proximate
            } else if(trafficInfo.altitude != 0 && myAlt != 0 && Math.abs(myAlt - trafficInfo.altitude) < 1200) {
                // threat 범위는 비교만 하고 색상은 바꾸지 않는다.
                int threatCompare = distance < 6 ? -1 : distance == 6 ? 0 : 1;
            }

            // 1. 콜사인
            TextView callSign = (TextView) planeLayout.findViewById(R.id.tv_callsign);
            callSign.setText(trafficInfo.callsign);
            callSign.setTextColor(this.mActivity.getResources().getColor(colorId));

            // 2. 고도 (100feet 단위)
            TextView aboveAltitude = (TextView) planeLayout.findViewById(R.id.tv_above_feet); // 위
            TextView belowAltitude = (TextView) planeLayout.findViewById(R.id.tv_below_feet); // 아래
            // Both fields are cleared first because cells are reused, and only one field is
            // written below.
            aboveAltitude.setText("");
            belowAltitude.setText("");
            // Signed difference in hundreds of feet, truncated toward zero. Example: traffic 5500
            // ft and own 5000 ft give +5 in the upper field; 4700 ft gives -3 in the lower field;
            // 4950 ft gives 0 with no sign, in the lower field.
            int cAltitude = (int) ((trafficInfo.altitude - myAlt) / 100);   //100feet 단위 적용
            String sign = "";
            if(cAltitude > 0) {
                // A positive difference redirects the write to the upper field by reusing the
                // variable.
                belowAltitude = aboveAltitude;
                sign = "+";
            } else if(cAltitude < 0) {
                sign = "-";
            }
            belowAltitude.setText(sign + String.valueOf(Math.abs(cAltitude)));
            belowAltitude.setTextColor(this.mActivity.getResources().getColor(colorId));

            // 3. 비행기 표시
            ImageView planeImage = (ImageView) planeLayout.findViewById(R.id.iv_plane);
            planeImage.setImageResource(R.drawable.airplane);
            // MULTIPLY tints the airplane drawable with the threat colour.
            planeImage.setColorFilter(this.mActivity.getResources().getColor(colorId), PorterDuff.Mode.MULTIPLY);
        }
    }

    // 주변 비행기 위치 리프레쉬 처리
    @Override
    public void zoomTrafficMap(boolean isZoomIn) {
        // Same stepping and clamping to levels 0 to 19 as the on-screen zoom buttons, so the
        // buttons' enabled state stays consistent either way.
        if(isZoomIn) {  //확대
            int zoom = (int) mZoomControls.getTag();
            if(zoom < 19) {
                int newZoom = ++zoom;
                redrawZoomChanged(newZoom - 1, newZoom);
                mZoomControls.setTag(Integer.valueOf(newZoom));
                mZoomControls.setIsZoomOutEnabled(true);
                if(newZoom == 19) {
                    mZoomControls.setIsZoomInEnabled(false);
                }
            } else {
                mZoomControls.setIsZoomInEnabled(false);
            }
        } else {    //축소
            int zoom = (int) mZoomControls.getTag();
            if(zoom > 0) {
                int newZoom = --zoom;
                redrawZoomChanged(newZoom + 1, newZoom);
                mZoomControls.setTag(Integer.valueOf(newZoom));
                mZoomControls.setIsZoomInEnabled(true);
                if (newZoom == 0) {
                    mZoomControls.setIsZoomOutEnabled(false);
                }
            } else {
                mZoomControls.setIsZoomOutEnabled(false);
            }
        }
    }

    /**
     * Starts a fixed-rate check, first after one second and then every second, on the Timer's own
     * thread.
     */
    private void setPlaneCheckTimer() {
        DLog.v("setPlaneCheckTimer");
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if(trafficObjectMap.size() > 0) {
                    for (final Integer key : trafficObjectMap.keySet()) {
                        TrafficObject trafficObject = trafficObjectMap.get(key);
                        // Any cell with no report for more than 30 seconds is dropped.
                        if(System.currentTimeMillis() - trafficObject.timeStamp > 30000) {
                            DLog.v("removed : " + key + " (" + trafficObject.info.callsign + ")");
                            final TrafficObject object = trafficObject;
                            // View removal and the map removal are posted to the UI thread because
                            // the layout can only be changed there. A stale cell stays in the map
                            // until that runs, so it may be found again on a later tick.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mLayoutTraffic.removeView(object.view);
                                    trafficObjectMap.remove(key);
                                }
                            } );
                        }
                    }
                } else {
                    // The timer stops itself once the map is empty. updateTrafficInfo starts a new
                    // one when the next cell is created, since it checks mTimer for null; both
                    // hold the fragment's lock, so a cell added meanwhile keeps this timer running.
                    synchronized (TrafficFragment.this) {
                        if(mTimer != null && trafficObjectMap.isEmpty()) {
                            mTimer.cancel();
                            mTimer = null;
                        }
                    }
                }
            }
        };
        mTimer = new Timer();
        mTimer.schedule(timerTask, 1000, 1000);
    }

    /**
     * Spherical law of cosines on degree inputs. The central angle in degrees times 60 * 1.1515
     * gives statute miles, "K" converts to kilometres, "N" converts to nautical miles, and any
     * other unit returns statute miles.
     */
    double distance(double lat1, double lon1, double lat2, double lon2, String unit) {
        double theta = lon1 - lon2;
        double dist = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(theta));
        // acos returns radians in 0 to pi; for points 1 degree of latitude apart this is 1 degree,
        // 69.09 statute miles or about 60 nm.
        dist = Math.acos(dist);
        dist = Math.toDegrees(dist);
        dist = dist * 60 * 1.1515f;
        if (unit.equals("K")) {
            dist = dist * 1.609344f;
        } else if (unit.equals("N")) {
            dist = dist * 0.8684f;
        }
        return (dist);
    }

    /**
     * Uses the system display density and truncates; at density 2.0, 60 dp becomes 120 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Inverse of dpToPx with the same truncation, so a round trip can lose a pixel at fractional
     * densities.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * One map cell: the last report, the cell layout, its plane icon, the altitude stored from the
     * last update and the time of that update.
     */
    private class TrafficObject {
        ShortTrafficInfo info;
        View view;
        ImageView planeView;
        int altitude;
        long timeStamp;

        TrafficObject(ShortTrafficInfo info, View view, ImageView planeView, int altitude, long timeStamp) {
            this.info = info;
            this.view = view;
            this.planeView = planeView;
            this.altitude = altitude;
            this.timeStamp = timeStamp;
        }
    }

    /**
     * Last position from the phone, null until updateLocationFromMobile runs.
     */
    private Coordinates mobileLocation;

    /**
     * Plain holder of a latitude and longitude in degrees as floats.
     */
    private class Coordinates {
        float latitude;
        float longitude;

        Coordinates(float latitude, float longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        float getLatitude() {
            return latitude;
        }

        float getLongitude() {
            return longitude;
        }
    }
}
