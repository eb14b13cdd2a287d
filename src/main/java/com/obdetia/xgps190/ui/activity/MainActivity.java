/*
 * Runs the main screen of an app that connects to an XGPS Bluetooth GPS receiver. It shows paged
 * screens driven by a bottom navigation bar, plus About and Setup overlays opened from action bar
 * buttons. On resume it checks Bluetooth and finds a bonded receiver through XGPSDevice. It then
 * starts and binds BluetoothGpsProviderService and, once bound, sends it the device address and
 * the shown fragment over a Messenger. A broadcast receiver enables or disables the shared
 * BluetoothGpsManager as links come and go, and every screen switch updates currentFragment and
 * resends it to the service.
 */
package com.obdetia.xgps190.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdetia.xgps190.MyViewPagerAdapter;
import com.obdetia.xgps190.R;
import com.obdetia.xgps190.common.CommonValue;
import com.obdetia.xgps190.common.FirmwareUpdater;
import com.obdetia.xgps190.common.XGPSDevice;
import com.obdetia.xgps190.gpsmanager.BluetoothGpsManager;
import com.obdetia.xgps190.gpsmanager.BluetoothGpsProviderService;
import com.obdetia.xgps190.gpsmanager.XGPSParser;
import com.obdetia.xgps190.ui.fragment.AboutFragment;
import com.obdetia.xgps190.ui.fragment.BaseFragment;
import com.obdetia.xgps190.ui.fragment.HUDControlFragment;
import com.obdetia.xgps190.ui.fragment.SatellitesFragment;
import com.obdetia.xgps190.ui.fragment.SetupFragment;
import com.obdetia.xgps190.ui.fragment.StatusFragment;
import com.obdetia.xgps190.utils.BackPressCloseHandler;
import com.obdetia.xgps190.utils.DLog;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code for the startup permission request made in onCreate; onRequestPermissionsResult
     * handles only this code itself and passes every other code to the superclass.
     */
    private final int REQUEST_CODE_PERMISSIONS = 100;
    public static final int REQUEST_CODE_PERMISSIONS_LOCATION = 3;
    private static final String PERMISSIONS[] = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private static final int REQUEST_SELECT_DEVICE = 1;
    /**
     * Request code for the system enable-Bluetooth prompt started in onResume; onActivityResult
     * answers it by looking for a receiver.
     */
    private static final int REQUEST_ENABLE_BT = 2;

    private TextView title_text;
    private AlertDialog warningDialog;
    private BottomNavigationView mainNavigation;

    /**
     * Menu id of the overlay fragment shown over the pager, or -1 when none is shown; setFragment
     * uses it to ignore a repeat request for the same overlay.
     */
    private int current_menu_id = -1;
    private ViewPager vPagerFunc;
    private MyViewPagerAdapter vpAdapter;
    private BackPressCloseHandler mBackpressCloseHandler;
    private BaseFragment currentFragment;
    private BluetoothDevice mSelectedDevice;
    /**
     * Title of the pager page that was showing before an overlay opened, restored when the user
     * taps the already selected navigation item.
     */
    private String back_title_text;

    private boolean backgroundMode = false;
    final Context context = this;
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Null until onServiceConnected; each send method checks it, so messages sent before binding
     * are dropped rather than queued.
     */
    private Messenger mServiceMessenger = null;


    /**
     * Bottom bar handler: it first removes any overlay, then either moves the pager or, for the
     * page already shown, restores its title and fragment.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener()
    {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            if(current_menu_id != -1) {
                setFragment(-1);
            }

            // The item's order value is used directly as the pager position, so menu item orders
            // must match page indices; a mismatch would show the wrong page.
            if(item.getOrder() != vPagerFunc.getCurrentItem()) {
                // Switching without animation fires onPageSelected, which updates currentFragment,
                // the title and the service.
                vPagerFunc.setCurrentItem(item.getOrder(), false);
            }
            else {
                // 이미 해당 메뉴의 Fragmnet이 보여지는 중 일때
                if(back_title_text != null) {
                    title_text.setText(back_title_text);
                    // The overlay had replaced currentFragment, so the pager's own page is taken
                    // back here because no page change will fire.
                    currentFragment = (BaseFragment) vpAdapter.getItem(vPagerFunc.getCurrentItem());
                    sendCurrentFragmentToService(currentFragment);
                }
            }

            return true;
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DLog.v("MainActivity onCreate " + savedInstanceState + ", fragment :" + currentFragment);

        // Shared singleton keeps a reference to the live activity so other code can reach it; each
        // recreate overwrites it with the new instance.
        CommonValue.getInstance().mainActivity = this;

        mBackpressCloseHandler = new BackPressCloseHandler(this);


        // Phones can be pinned to portrait through a boolean resource that differs by device
        // configuration.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Keeps the display on while this activity is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The receiver is registered here and unregistered in onDestroy.
        waitToEnableBluetooth();

        initializeUI();

        // Runtime permissions exist only from Marshmallow on; older versions grant them at install
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> listPermissionsNeeded = new ArrayList<>();
            for (String perm : PERMISSIONS) {
                if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(perm);
                }
            }
            // Only missing permissions are requested; if all are granted no prompt appears and
            // onRequestPermissionsResult is not called.
            if (listPermissionsNeeded.size() > 0) {
                requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_CODE_PERMISSIONS);
            }
        }

        // Firmware update
        final Handler handler = new Handler(Looper.getMainLooper());
        // The first check runs 2000 ms after creation; it retries every 1000 ms until the parser
        // reports a non-empty firmware version, then runs the updater once with false and stops.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The poll ends with the activity.
                if (isDestroyed()) {
                    return;
                }
                String firmwareVer = XGPSParser.getInstance().getFirmwareVersion();
                if(firmwareVer == null || firmwareVer.equals("")) {
                    // Reposts this same Runnable until the activity is destroyed.
                    handler.postDelayed(this, 1000);
                } else {
                    FirmwareUpdater updater = new FirmwareUpdater(MainActivity.this);
                    updater.firmwareUpdate(false);
                }
            }
        }, 2000);
    }

    /**
     * XGPSDevice reports through the listener either one bonded receiver (null when none) or a
     * list of several, each routed to a prompt, a direct connect or a chooser.
     */
    private void selectXGPSDevice()
    {
        new XGPSDevice(new XGPSDevice.ConnectionListner() {
            @Override
            public void getDevice(BluetoothDevice bondedDevice) {
                if(bondedDevice == null) {
                    noBondedXGPSDevice();
                }
                else {
                    enableConnectToXGPS(bondedDevice);
                }
            }

            @Override
            public void getSeveralDevices(final ArrayList<BluetoothDevice> devicesOfXGPS) {
                displayDeviceSelectView(devicesOfXGPS);
            }
        });
    }

    private void noBondedXGPSDevice()
    {
        // Warns that no receiver is paired and offers to open the system Bluetooth settings; the
        // dialog is kept in warningDialog so onResume does not stack another one.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(R.string.no_bonded_device);
        alertDialogBuilder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The user goes to pair a receiver, so the next onResume looks for one again.
                warningDialog = null;

                Intent i = new Intent();
                i.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
        warningDialog = alertDialogBuilder.show();
    }

    private void displayDeviceSelectView(final ArrayList<BluetoothDevice> devicesOfXGPS)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.select_device);

        final ArrayAdapter<String> dialogAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
        // Names are added in list order, so the index the user taps maps back to the same entry of
        // devicesOfXGPS.
        for (BluetoothDevice devObj : devicesOfXGPS) {
            dialogAdapter.add(devObj.getName());
        }
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        alert.setAdapter(dialogAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                enableConnectToXGPS(devicesOfXGPS.get(which));
            }
        });

        alert.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void enableConnectToXGPS(BluetoothDevice device)
    {
        // Logs the local adapter's address, not the chosen device's address.
        DLog.i("enableConnectToXGPS device: "+mBluetoothAdapter.getAddress());

        if(device.getName() != null) {
            DLog.v("find the bonded device : " + device.getName());
            Toast.makeText(getApplicationContext(), "...connecting to " + device.getName(), Toast.LENGTH_LONG).show();
        }

        // The explicit package limits the action to this app's own service.
        Intent gpsProviderIntent = new Intent("com.obdetia.xgps190.gpsmanager.intent.action.START_GPS_PROVIDER");
        gpsProviderIntent.setPackage(this.getPackageName());
        // Starting the service as well as binding keeps it running after unbindService; it stops
        // only through stopService in onDestroy when the activity finishes.
        startService(gpsProviderIntent);
        bindService(gpsProviderIntent, mConnection, Context.BIND_AUTO_CREATE);

        // Set after bindService, but onServiceConnected is delivered later on the main thread, so
        // the address it reads is already in place; onDestroy also uses this field to know a bind
        // was made.
        mSelectedDevice = device;
    }

    private void waitToEnableBluetooth()
    {
        // Watches adapter state and ACL link events; registered once in onCreate and dropped in
        // onDestroy.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        registerReceiver(mBluetoothReceiver, filter);
    }

    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            DLog.i("onReceive : Bluetooth Broadcast"
                    + intent.getAction() + ", "
                    + intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            switch (intent.getAction()) {
                case BluetoothDevice.ACTION_ACL_CONNECTED: {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    BluetoothGpsManager gpsManager = CommonValue.getInstance().gpsManager;
                    if (gpsManager != null) {
                        // Events are matched by address against the manager's current device, so
                        // links of other Bluetooth devices are ignored.
                        if(gpsManager.getCurrentDevice() != null && gpsManager.getCurrentDevice().getAddress().equals(device.getAddress())) {
                            // Enables only when the manager is neither running nor enabled, so a
                            // repeated connect event does not restart a live session.
                            if(!gpsManager.isRunning() && !gpsManager.isEnabled()) {
                                gpsManager.enable();
                            }
                        }
                    }

                }
                break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED: {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    BluetoothGpsManager gpsManager = CommonValue.getInstance().gpsManager;
                    if (gpsManager != null) {
                        if(gpsManager.getCurrentDevice() != null && gpsManager.getCurrentDevice().getAddress().equals(device.getAddress())) {
                            // Losing the link to the current receiver disables the manager until
                            // the next matching connect event enables it again.
                            CommonValue.getInstance().gpsManager.disable();
                        }
                    }
                }
                break;
            }
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once bound, the service is told the shown fragment first and then the chosen device
            // address to connect to.
            mServiceMessenger = new Messenger(service);
            sendCurrentFragmentToService(currentFragment);
            sendBluetoothDeviceToService(mSelectedDevice.getAddress());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Reaches into the bottom bar's internal child views: the first child is cast to the menu
     * view, and each item's large label and icon are resized.
     */
    public void removePaddingFromNavigationItem() {
        BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) mainNavigation.getChildAt(0);
        for (int i = 0; i < bottomNavigationMenuView.getChildCount(); i++) {
            final BottomNavigationItemView item = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(i);
            View largeLabel = item.findViewById(R.id.largeLabel);
            if (largeLabel instanceof TextView) {
                largeLabel.setPadding(0, 0, 0, 0);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Negative side margins of 5 px widen each label past its item slot, and the label
                // sits at the bottom centre.
                layoutParams.setMargins(-5, 0, -5, 0);
                largeLabel.setLayoutParams(layoutParams);
                ((TextView) largeLabel).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            }
            View iconView = item.findViewById(R.id.icon);
            if (iconView instanceof ImageView) {
                ImageView imageView = (ImageView) iconView;
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                // A 10 px bottom margin lifts each icon above its label.
                layoutParams.setMargins(0, 0, 0, 10);
                imageView.setLayoutParams(layoutParams);
            }
        }
    }

    private void initializeUI() {
        // The action bar shows only a custom title layout; title_text and the About and Setup
        // buttons are looked up inside that custom view.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        getSupportActionBar().setCustomView(R.layout.title_layout);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.background_color)));

        title_text = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title);

        setContentView(R.layout.activity_main);

        mainNavigation = (BottomNavigationView) findViewById(R.id.navigation);
        mainNavigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        removePaddingFromNavigationItem();

        ImageButton menuAbout = (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.navigation_about);
        menuAbout.setOnClickListener(this);
        ImageButton menuSetup = (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.navigation_setup);
        menuSetup.setOnClickListener(this);

        vPagerFunc = (ViewPager) findViewById(R.id.viewpager);
        // Page 0 is selected before the adapter is set, so onPageSelected does not run for it;
        // currentFragment is assigned by hand below.
        vPagerFunc.setCurrentItem(0, false);

        // Preferences load before the adapter builds the fragments, so they are in place when the
        // pages are created.
        CommonValue.getInstance().loadPreference(context);

        vpAdapter = new MyViewPagerAdapter(getSupportFragmentManager());
        vPagerFunc.setAdapter(vpAdapter);
        // A limit of 5 keeps up to five pages on each side of the current one alive, so switching
        // does not recreate their fragments.
        vPagerFunc.setOffscreenPageLimit(5);

        currentFragment = (BaseFragment) vpAdapter.getItem(0);
        currentFragment.setActivity(MainActivity.this);
        // The service is bound later; the first page reaches it when onServiceConnected sends
        // currentFragment.
        sendCurrentFragmentToService(currentFragment);

        vPagerFunc.addOnPageChangeListener(mPageChangeListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            // Only a granted enable request goes on to find a receiver; a refusal leaves the app
            // without a connection until the next onResume asks again.
            case REQUEST_ENABLE_BT :
                if(resultCode == Activity.RESULT_OK) {
                    selectXGPSDevice();
                }
                break;
            default :
                // Any other result belongs to an activity started by a fragment and goes to
                // whichever fragment is current, overlay or page.
                getCurrentFragment().onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


    public BaseFragment getCurrentFragment() {
        return currentFragment;
    }


    /**
     * Keeps the page fragment, the bottom bar selection, the shared page number and the title in
     * step with the ViewPager.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            if (currentFragment != null) {
                // The outgoing fragment is told it is hidden before the new one is told it is
                // showing.
                currentFragment.onHiding();
            }

            currentFragment = (BaseFragment) vpAdapter.getItem(position);

            // Setting the bar only when it differs avoids triggering the navigation handler again
            // for a selection that already matches.
            if(mainNavigation.getSelectedItemId() != mainNavigation.getMenu().getItem(position).getItemId()) {
                mainNavigation.setSelectedItemId(mainNavigation.getMenu().getItem(position).getItemId());
            }

            removePaddingFromNavigationItem();

            currentFragment.onShowing();

            sendCurrentFragmentToService(currentFragment);

            // Current_Page is always the position plus one; for example position 2 gives page 3
            // with the ADS-B title.
            if(position == 0) {
                CommonValue.getInstance().Current_Page = 1;
                title_text.setText(R.string.title_status);
            } else if(position == 1) {
                CommonValue.getInstance().Current_Page = 2;
                title_text.setText(R.string.title_satellites);
            } else if(position == 2) {
                CommonValue.getInstance().Current_Page = 3;
                title_text.setText(R.string.title_adsb);
            } else if(position == 3) {
                CommonValue.getInstance().Current_Page = 4;
                title_text.setText(R.string.title_traffic);
            } else if(position == 4) {
                CommonValue.getInstance().Current_Page = 5;
                title_text.setText(R.string.title_hudcontrol);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    /**
     * Shows the overlay fragment for a menu id in R.id.content, or removes it for -1, and then
     * sends the resulting currentFragment to the service.
     */
    private void setFragment(int id) {
        // The pager page's title is saved only when no overlay is showing, so opening Setup over
        // About keeps the original page title for the restore.
        if(!(currentFragment instanceof AboutFragment) && !(currentFragment instanceof SetupFragment)) {
            back_title_text = title_text.getText().toString();
        }
        if(current_menu_id == id) {
            return;
        }

        current_menu_id = id;

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // When back stack entries exist, every listed fragment is removed and one entry is popped
        // for each fragment.
        if (fragmentManager.getBackStackEntryCount() > 0)
        {
            List<Fragment> fragments = fragmentManager.getFragments();
            for (Fragment frag : fragments)
            {
                if (frag == null) continue;
                fragmentManager.beginTransaction().remove(frag).commit();
                fragmentManager.popBackStack();
            }
        }




        if(id != -1) { // -1 is delete fragment
            switch(id) {
                case R.id.navigation_status: {
                    title_text.setText(R.string.title_setup);
                    currentFragment = StatusFragment.newInstance();
                    // commitAllowingStateLoss lets the swap proceed even after the activity state
                    // is saved, at the cost of that change being lost if the activity is
                    // recreated.
                    fragmentManager.beginTransaction().replace(R.id.content,currentFragment).commitAllowingStateLoss();
                } break;
                case R.id.navigation_satellites: {
                    title_text.setText(R.string.title_satellites);
                    currentFragment = SatellitesFragment.newInstance();
                    fragmentManager.beginTransaction().replace(R.id.content,currentFragment).commitAllowingStateLoss();
                } break;
                case R.id.navigation_about: {
                    title_text.setText(R.string.title_about);
                    currentFragment = AboutFragment.newInstance();
                    fragmentManager.beginTransaction().replace(R.id.content,currentFragment).commitAllowingStateLoss();
                } break;
                case R.id.navigation_setup: {
                    title_text.setText(R.string.title_setup);
                    currentFragment = SetupFragment.newInstance();
                    fragmentManager.beginTransaction().replace(R.id.content,currentFragment).commitAllowingStateLoss();
                } break;
                default : break;
            }
        }
        else {// Delete fragment
            // After removal currentFragment still points at the removed overlay; the navigation
            // handler then replaces it through onPageSelected or the restore branch.
            fragmentManager.beginTransaction().remove(currentFragment).commitAllowingStateLoss();
        }

        sendCurrentFragmentToService(currentFragment);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0) {
                    for (int permissionResult : grantResults) {
                        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                } else {
                    // Empty results mean the request was cancelled, so each still-missing
                    // permission is requested again one at a time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        for (String perm : PERMISSIONS) {
                            if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{perm}, REQUEST_CODE_PERMISSIONS);
                            }
                        }
                    }
                }
                return;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }


    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // backgroundMode is true from onPause until the next onResume, and showToast shows text
        // only while it is false.
        backgroundMode = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        backgroundMode = false;

        // While the HUD control page is current, the Bluetooth check and device search are
        // skipped, and setActivity is not called.
        if(currentFragment instanceof HUDControlFragment) {
            return;
        }

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // With the adapter off the system prompt is shown and the device search waits for its
        // result in onActivityResult.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else {//BluetoothAdapter.STATE_ON
            // warningDialog is set while the "no bonded device" prompt stands and cleared when it
            // leads to Bluetooth settings, so a cancelled prompt is not shown again in this
            // activity instance.
            if((mSelectedDevice == null || !CommonValue.getInstance().BT_CONNECTED) && warningDialog == null) {
                selectXGPSDevice();
            }
        }

        // Each resume gives the current fragment this instance, since a recreate leaves fragments
        // holding the old one.
        currentFragment.setActivity(this);
        DLog.v("MainActivity onResume isConnect : " + CommonValue.getInstance().BT_CONNECTED + ", this : " + this);
    }

    @Override
    public void onBackPressed() {
        // Back presses go to BackPressCloseHandler instead of the default finish.
        mBackpressCloseHandler.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Both action bar buttons pass their view id, which is also the menu id that setFragment
        // stores and compares.
        switch (view.getId()) {
            case R.id.navigation_setup: {
                setFragment(view.getId());
            } break;
            case R.id.navigation_about: {
                setFragment(view.getId());
            } break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        DLog.v("MainActivity onDestroy");
        // This instance's receiver and binding end with it, a recreate included.
        unregisterReceiver(mBluetoothReceiver);
        // bindService is called only from enableConnectToXGPS, which also sets mSelectedDevice, so
        // unbinding without a device would fail on a connection never bound.
        if (mSelectedDevice != null) {
            unbindService(mConnection);
        }
        // The rest of the cleanup runs only when the activity is finishing, not on a recreate.
        if (isFinishing()) {
            DLog.v("MainActivity onDestroy isFinishing");
            // An exception from savePreference is swallowed.
            try {
                CommonValue.getInstance().savePreference(context);
            } catch (Exception e) {
            }

            Intent gpsProviderIntent = new Intent("com.obdetia.xgps190.gpsmanager.intent.action.START_GPS_PROVIDER");
            gpsProviderIntent.setPackage(this.getPackageName());
            // Stops the started service before the process ends so location updates do not outlive
            // the app.
            stopService(gpsProviderIntent);

            // Ends the whole process after finishing, so singletons such as CommonValue start
            // fresh next launch.
            System.exit(0);
        }

    }

    public void showToast(String msg) {
        // Messages that arrive while the activity is paused are dropped, not queued.
        if(!backgroundMode) {
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends LED settings only while the service's manager exists and reports a connection. The
     * four bytes are rate, color, half the rate and color again. For example, rate 10 and color 3
     * give {10, 3, 5, 3}. Values above 127 wrap when cast, so rate 200 gives -56 with 100 as its
     * half.
     */
    public void SendLedSetting(int rate, int color) {
        if(BluetoothGpsProviderService.gpsManager != null && BluetoothGpsProviderService.gpsManager.connected) {
            byte[] ledCmd = new byte[4];
            ledCmd[0] = (byte) rate;
            ledCmd[1] = (byte) color;
            ledCmd[2] = (byte) (rate / 2);
            ledCmd[3] = (byte) color;
            BluetoothGpsProviderService.gpsManager.sendLedCommand(ledCmd);
        }
    }

    /**
     * Does nothing unless the service's manager exists and is connected; the request is made on
     * the manager directly, not through the Messenger.
     */
    public void SendChargeInfo() {
        if(BluetoothGpsProviderService.gpsManager != null && BluetoothGpsProviderService.gpsManager.connected) {
            BluetoothGpsProviderService.gpsManager.GetCharingInfo();
        }
    }

    public void SendSetSatInfo() {
        if(BluetoothGpsProviderService.gpsManager != null && BluetoothGpsProviderService.gpsManager.connected) {
            BluetoothGpsProviderService.gpsManager.SetSatInfo();
        }
    }

    /**
     * Handed to the service as replyTo on each outgoing message; built during construction on the
     * main thread, so its handler uses the main looper.
     */
    private final Messenger mMessenger = new Messenger(new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

            }
            return false;
        }
    }));

    /**
     * The fragment object itself travels in obj, which a Messenger can deliver only within the
     * same process; a RemoteException from a dead service is ignored.
     */
    private void sendCurrentFragmentToService(BaseFragment currentFragment) {
        if (mServiceMessenger != null) {
            try {
                Message msg = Message.obtain(null,
                        BluetoothGpsProviderService.MSG_SEND_TO_SERVICE, currentFragment);
                msg.replyTo = mMessenger;
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * The device address goes as a String in obj; the service receives it after the fragment
     * message in onServiceConnected.
     */
    private void sendBluetoothDeviceToService(String deviceAddr) {
        if (mServiceMessenger != null) {
            try {
                Message msg = Message.obtain(null,
                        BluetoothGpsProviderService.MSG_SEND_TO_XGPS_DEVICE, deviceAddr);
                msg.replyTo = mMessenger;
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Switches the service's mock location on or off; obj holds the boolean boxed as a Boolean,
     * and the call is dropped while unbound.
     */
    public void setMockEnabled(boolean enable) {
        if (mServiceMessenger != null) {
            try {
                Message msg = Message.obtain(null,
                        BluetoothGpsProviderService.MSG_SEND_TO_MOCK_ENABLED, enable);
                msg.replyTo = mMessenger;
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }
    }
}
