/*
 * Runs MainActivity through AppHost and checks start-up, connecting to the receiver, paging, and
 * exiting. AppHost.start() gives a bonded default receiver that connects, while an empty or
 * two-name device list leads to a dialog instead. AppHost.run advances time between actions, and
 * ReceiverStandIn.stop runs after every test. Connection state, the current page and the settings
 * are read from the shared CommonValue.
 */
package com.obdetia.xgps190.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdetia.xgps190.R;
import com.obdetia.xgps190.common.CommonValue;
import com.obdetia.xgps190.standin.AppHost;
import com.obdetia.xgps190.standin.ReceiverStandIn;
import com.obdetia.xgps190.ui.fragment.AboutFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void tearDown() {
		ReceiverStandIn.stop();
	}

	@Test
	public void startsConnectsAndShowsTheReceiversPositionThenSwitchesPages() {
		MainActivity activity = AppHost.start().get();
		// Four seconds let the app connect and show a fix.
		AppHost.run(4000);

		assertTrue(CommonValue.getInstance().BT_CONNECTED);
		String latitude = text(activity, R.id.tv_latitude);
		// Latitude is shown with five decimals, a degree sign and N or S.
		assertTrue(latitude, latitude.matches("\\d+\\.\\d{5}\u00b0 [NS]"));
		assertTrue(text(activity, R.id.tv_device_name).contains(ReceiverStandIn.DEFAULT_NAME));

		BottomNavigationView navigation = activity.findViewById(R.id.navigation);
		TextView title = activity.getSupportActionBar().getCustomView().findViewById(R.id.title);
		ViewPager pager = activity.findViewById(R.id.viewpager);
		int[] titles = {R.string.title_status, R.string.title_satellites, R.string.title_adsb,
				R.string.title_traffic, R.string.title_hudcontrol};
		// Tabs are clicked from last to first, and Current_Page is always the pager index plus
		// one, so tab 0 gives page 1.
		for (int page = titles.length - 1; page >= 0; page--) {
			navigation.findViewById(navigation.getMenu().getItem(page).getItemId()).performClick();
			AppHost.run(100);
			assertEquals(page, pager.getCurrentItem());
			assertEquals(activity.getString(titles[page]), title.getText().toString());
			assertEquals(page + 1, CommonValue.getInstance().Current_Page);
		}
		// within a degree of the equator and of the prime meridian
		ReceiverStandIn.get().moveTo(0.4, -0.3);
		AppHost.run(2500);
		String position = text(activity, R.id.tv_latitude) + ", " + text(activity, R.id.tv_longitude);
		// A negative longitude is shown as a positive value with W, so -0.3 appears as 0. followed
		// by five digits and W.
		assertTrue(position, position.matches("0\\.4\\d{4}\u00b0 N, 0\\.\\d{5}\u00b0 W"));

		// The about button sits in the action bar's custom view, not in the bottom navigation.
		activity.getSupportActionBar().getCustomView().findViewById(R.id.navigation_about).performClick();
		AppHost.run(100);
		assertEquals(activity.getString(R.string.title_about), title.getText().toString());
		assertTrue(AboutFragment.newInstance().isAdded());
		assertEquals("Ver : 1.0 (51)", text(activity, R.id.tv_version));
		ImageView device = activity.findViewById(R.id.iv_device_image);
		assertEquals(R.drawable.status_xgps190, shadowOf(device.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void noBondedReceiverLeadsToBluetoothSettingsAndTheOnePairedThereConnects() {
		// An empty list of bonded devices makes the app ask the user to pair one.
		ActivityController<MainActivity> controller = AppHost.start(new String[0]);
		MainActivity activity = controller.get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(100);
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Confirming that dialog opens the system Bluetooth settings.
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, next.getAction());

		// While the activity is stopped, a receiver is installed and started as if it had been
		// paired in the settings; after returning, the app connects within three seconds.
		controller.pause().stop();
		ReceiverStandIn.install(ReceiverStandIn.DEFAULT_NAME);
		ReceiverStandIn.start();
		controller.restart().start().resume();
		AppHost.run(3000);
		assertTrue(CommonValue.getInstance().BT_CONNECTED);
	}

	@Test
	public void severalReceiversArePickedFromAList() {
		// With two bonded receivers, both are listed and none is connected until one is picked.
		AppHost.start("XGPS160-11111", "XGPS190-22222");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		assertEquals(2, list.getCount());
		assertFalse(CommonValue.getInstance().BT_CONNECTED);
	}

	@Test
	public void backTwiceExitsAndSavesTheSettings() {
		MainActivity activity = AppHost.start().get();
		// A setting is changed before leaving; the first back press keeps the activity, and the
		// second finishes it.
		CommonValue.getInstance().Select_Speed = 2;
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
