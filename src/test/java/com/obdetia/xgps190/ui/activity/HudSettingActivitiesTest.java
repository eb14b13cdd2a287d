/*
 * Tests the HUD's Bluetooth and Wi-Fi settings pages against HudStandIn, which is reached through
 * a hosted HudNetworkService. connectHud installs HudStandIn, hosts the service, registers an
 * empty service listener, restarts the service and connects GATT to HudStandIn.ADDRESS, so each
 * test starts with a live link. Time moves only through idle(), which advances the main looper's
 * clock. Assertions read what the HUD received through HudStandIn.getReceived and lastReceived.
 * Both tests first open and close a page once, then check that the closed page neither keeps
 * answering the HUD nor stays reachable.
 */
package com.obdetia.xgps190.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydevia.network.packet.HudPacket;
import com.cydevia.network.packet.command.BluetoothDisableCommandPacket;
import com.cydevia.network.packet.command.BluetoothEnableCommandPacket;
import com.cydevia.network.packet.command.CustomCommandPacket;
import com.obdetia.xgps190.R;
import com.obdetia.xgps190.XGPSApplication;
import com.obdetia.xgps190.common.XHUD;
import com.obdetia.xgps190.cydevia.network.HudError;
import com.obdetia.xgps190.cydevia.network.HudNetworkService;
import com.obdetia.xgps190.standin.HudStandIn;
import com.obdetia.xgps190.standin.ServiceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.ref.WeakReference;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HudSettingActivitiesTest {
    private XGPSApplication mApp;
    private HudStandIn mHud;

    /**
     * Moves the main looper's clock forward by millis and runs each task that falls due in that
     * span; no real time passes.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Counts, among all packets HudStandIn has received, the custom-command packets whose command
     * equals the given string.
     */
    private int customCommandsSent(String command) {
        int count = 0;
        for (HudPacket packet : HudStandIn.getReceived()) {
            if (packet instanceof CustomCommandPacket && command.equals(((CustomCommandPacket) packet).getCustomCommand())) {
                count++;
            }
        }
        return count;
    }

    @Before
    public void connectHud() {
        mApp = (XGPSApplication) RuntimeEnvironment.getApplication();
        mHud = HudStandIn.install(mApp);
        ServiceHost.host(HudNetworkService.class, new Intent(mApp, HudNetworkService.class));
        // A listener is set before the restart; its callback does nothing here.
        mApp.setOnHudNetworkServiceChanged(new XGPSApplication.OnHudNetworkServiceChanged() {
            @Override
            public void onHudNetworkServiceChanged(boolean bConnect) {
            }
        });
        mApp.restartHudNetworkService();
        idle(10);
        // Connecting has to report success at once, and after half a second of looper time the
        // link must not be going down.
        assertEquals(HudError.SUCCESS, mApp.hudNetworkManager.connectGatt(HudStandIn.ADDRESS, false));
        idle(500);
        assertFalse(mApp.hudNetworkManager.isGattDisconnectedOrDisconnecting());
    }

    @Test
    public void bluetoothScanPairAndRecoverFromDiscoveryError() {
        // a first visit that is left again must not keep answering the HUD
        Robolectric.buildActivity(HudBluetoothSettingActivity.class).setup().pause().stop().destroy();
        ActivityController<HudBluetoothSettingActivity> controller = Robolectric.buildActivity(HudBluetoothSettingActivity.class).setup();
        HudBluetoothSettingActivity activity = controller.get();
        // Five seconds cover the page's scan: one paired and two found devices are listed, and the
        // progress bar is hidden.
        idle(5000);
        ListView paired = (ListView) activity.findViewById(R.id.lv_paired_device);
        ListView found = (ListView) activity.findViewById(R.id.lv_found_device);
        assertEquals(1, paired.getAdapter().getCount());
        assertEquals(2, found.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.pb_scan_device).getVisibility());

        // Pairing the first found device moves it from the found list to the paired list.
        shadowOf(found).performItemClick(0);
        idle(3000);
        assertEquals(2, paired.getAdapter().getCount());
        assertEquals(1, found.getAdapter().getCount());
        // Exactly one pairing command; a second one would come from the page destroyed above still
        // answering.
        assertEquals(1, customCommandsSent(XHUD.CMD_PAIRED));
        activity.onBackPressed();
        // Going back returns the name of the newly paired device in the result intent.
        assertEquals("Headset H1", shadowOf(activity).getResultIntent().getStringExtra(HudBluetoothSettingActivity.KEY_CONNECTED_DEVICE));
        controller.pause().stop().destroy();

        // the HUD's discovery fails: OK turns its Bluetooth off and on, which clears the fault
        mHud.discoveryBroken = true;
        // With discovery broken, the page raises an error dialog within a second.
        HudBluetoothSettingActivity retry = Robolectric.buildActivity(HudBluetoothSettingActivity.class).setup().get();
        idle(1000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Confirming sends both a disable and an enable packet; afterwards Bluetooth is on, the
        // fault is cleared and the page is finishing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1500);
        assertNotNull(HudStandIn.lastReceived(BluetoothDisableCommandPacket.class));
        assertNotNull(HudStandIn.lastReceived(BluetoothEnableCommandPacket.class));
        assertTrue(mHud.bluetoothEnabled);
        assertFalse(mHud.discoveryBroken);
        assertTrue(retry.isFinishing());
    }

    @Test
    public void wifiListStaysUniqueAndJoinsWithPassword() {
        // a first visit that is left again is not kept by the HUD link
        WeakReference<HudWifiSettingActivity> left = new WeakReference<>(
                Robolectric.buildActivity(HudWifiSettingActivity.class).setup().pause().stop().destroy().get());
        shadowOf(Looper.getMainLooper()).runToEndOfTasks(); // the page's own view tasks run out
        // System.gc() is only a request, so it is repeated up to 20 times; if the reference is
        // still set after that, something kept the destroyed page alive.
        for (int i = 0; i < 20 && left.get() != null; i++) {
            System.gc();
        }
        assertNull(left.get());

        ActivityController<HudWifiSettingActivity> controller = Robolectric.buildActivity(HudWifiSettingActivity.class).setup();
        HudWifiSettingActivity activity = controller.get();
        // the HUD repeats its scan result while scanning
        idle(12000);
        ListView list = (ListView) activity.findViewById(R.id.lv_available_device);
        // The row count equals the number of access points, so repeated scan results add no
        // duplicate rows.
        assertEquals(mHud.accessPoints.size(), list.getAdapter().getCount());

        // a wrong password: the HUD's timeout ends the wait
        View waiting = activity.findViewById(R.id.pb_wait_pairing);
        // Picking the first network opens a dialog whose view is the password EditText.
        shadowOf(list).performItemClick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("hangar2023");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait spinner shows right after confirming, and six seconds later the HUD's timeout
        // has hidden it with no network joined.
        idle(100);
        assertEquals(View.VISIBLE, waiting.getVisibility());
        idle(6000);
        assertEquals(View.GONE, waiting.getVisibility());
        assertEquals(null, mHud.connectedWifi);

        shadowOf(list).performItemClick(0);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("hangar2024");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the right password, the network is joined within three seconds and the first row
        // shows it as connected.
        idle(3000);
        assertEquals("Hangar-WiFi", mHud.connectedWifi);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Hangar-WiFi", ((TextView) first.findViewById(R.id.tv_device_name)).getText().toString());
        assertEquals(activity.getString(R.string.connected), ((TextView) first.findViewById(R.id.tv_connection_status)).getText().toString());

        activity.onBackPressed();
        idle(100);
        // Going back stops the scan with exactly one stop command.
        assertEquals(1, customCommandsSent(XHUD.CMD_WIFI_SCAN_STOP));
        controller.pause().stop().destroy();
    }
}
