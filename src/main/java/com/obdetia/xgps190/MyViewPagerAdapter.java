/*
 * Supplies the main screen's pages: getCount fixes how many there are, and getItem maps each page
 * position to its fragment.
 */
package com.obdetia.xgps190;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obdetia.xgps190.ui.fragment.AdsbFragment;
import com.obdetia.xgps190.ui.fragment.HUDControlFragment;
import com.obdetia.xgps190.ui.fragment.SatellitesFragment;
import com.obdetia.xgps190.ui.fragment.StatusFragment;
import com.obdetia.xgps190.ui.fragment.TrafficFragment;

/**
 * The five pages under the bottom navigation, in its order: Status, Satellites, ADS-B/AHRS,
 * Traffic, HUD control. Each page is its fragment's shared instance.
 */
public class MyViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * Must match the positions getItem tells apart, 0 to 4; a larger count would show extra Status
     * pages.
     */
    private static final int PAGE_COUNT = 5;

    public MyViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 1:
                return SatellitesFragment.newInstance();
            case 2:
                return AdsbFragment.newInstance();
            case 3:
                return TrafficFragment.newInstance();
            case 4:
                return HUDControlFragment.newInstance();
            // Position 0 lands here, as would any position outside 1 to 4, so the Status page is
            // also the fallback.
            default:
                return StatusFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
