/*
 * Builds the About screen, which shows an image for the current device model, the app version, and
 * two buttons that open web pages in a browser. initializeUI inflates the content and sets
 * mProductCategory, and onCreateView wraps that content in a fresh FrameLayout. onClick later
 * appends mProductCategory to the product-page URL. One instance is kept in a static field that
 * the constructor overwrites and reset clears, so newInstance returns the same fragment until
 * reset is called.
 */
package com.obdetia.xgps190.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdetia.xgps190.R;
import com.obdetia.xgps190.common.CommonValue;

/**
 * About 페이지
 */
public class AboutFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Suffix for the product-page URL, set per model in initializeUI and empty for unrecognised
     * models.
     */
    private String mProductCategory;

    private static AboutFragment mAboutFragment = null;

    /**
     * Clearing the cached instance makes the next newInstance call build a new fragment.
     */
    public static void reset() {
        mAboutFragment = null;
    }

    public AboutFragment() {
        // Every construction, including one made by the framework, replaces the cached instance
        // with this one.
        mAboutFragment = this;
    }

    public static AboutFragment newInstance() {
        if (mAboutFragment == null) {
            mAboutFragment = new AboutFragment();
        }

        return mAboutFragment;
    }

    /**
     * initialize about 페이지 인터페이스
     */
    @Override
    protected View initializeUI() {
        /* view about */
        View viewAbout = ((LayoutInflater) mActivity.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_about, null);
        /* what xgps */
        Button whatXgps = viewAbout.findViewById(R.id.btn_what_xgps);
        /* 다른제품 알아보기 */
        Button anotherProduct = viewAbout.findViewById(R.id.btn_another_product);
        /* version */
        TextView textViewVersion = viewAbout.findViewById(R.id.tv_version);

        ImageView imageViewDevice = viewAbout.findViewById(R.id.iv_device_image);

        /**
         * click event
         */
        whatXgps.setOnClickListener(this);
        anotherProduct.setOnClickListener(this);

        int imageId;
        // The model is read once here, so the image and the link suffix stay as they were when the
        // view was built.
        String model = CommonValue.getInstance().getModelName();

        // Picks the device image and the category appended to the product URL in onClick. Other
        // models get the not_found image and no category, so the link opens the products page.
        if (CommonValue.MODEL_XGPS190.equals(model)) {
            imageId = R.drawable.status_xgps190;
            mProductCategory = "xgps190";
        } else if (CommonValue.MODEL_XGPS170.equals(model)) {
            imageId = R.drawable.status_xgps170;
            mProductCategory = "xgps170";
        } else if (CommonValue.MODEL_XGPS170D.equals(model)) {
            imageId = R.drawable.status_xgps_170d;
            mProductCategory = "xgps170d";
        } else {
            imageId = R.drawable.not_found;
            mProductCategory = "";
        }
        imageViewDevice.setImageResource(imageId);

        PackageManager pm = mActivity.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // Flags 0 request only basic package data, which includes versionName; the label shows
            // versionName followed by a fixed suffix.
            packageInfo = pm.getPackageInfo(mActivity.getPackageName(), 0);
            textViewVersion.setText("Ver : " + packageInfo.versionName + " (51)");
        } catch (PackageManager.NameNotFoundException e) {
            textViewVersion.setText("unknown version");
        }

        // The font file is loaded from the app assets each time the view is built, and it is
        // applied only to the two buttons.
        Typeface typeface = Typeface.createFromAsset(mActivity.getAssets(), "HelveticaNeue-Light.otf");
        whatXgps.setTypeface(typeface);
        anotherProduct.setTypeface(typeface);

        return viewAbout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A new FrameLayout is made on each call, ignoring the supplied inflater and container,
        // and the about view is its only child.
        mFrameLayout = new FrameLayout(mActivity);
        View viewMain = initializeUI();
        mFrameLayout.addView(viewMain);

        return mFrameLayout;
    }

    @Override
    public void onClick(View v) {
        String url = null;
        switch (v.getId()) {
            case R.id.btn_what_xgps:
                // The category from initializeUI is appended directly with no separator, so an
                // unrecognised model opens the base URL unchanged.
                url = getResources().getString(R.string.explore_by_product_url) + mProductCategory;
                break;

            case R.id.btn_another_product:
                url = getResources().getString(R.string.dualav_url);
                break;

            default:
                break;
        }

        // Clicks from any other view leave url null, so no intent is started.
        if (url != null) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }
}
