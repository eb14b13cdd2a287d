// The host's part of the start (stand-in for the Android system around the app): grants the
// permissions, turns Bluetooth on, hosts the app's services, starts MainActivity with the device and
// server stand-ins in place, and runs the main looper while real time passes.
package com.obdetia.xgps190.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydevia.cast.CydeviaCastService;
import com.obdetia.xgps190.common.CommonValue;
import com.obdetia.xgps190.cydevia.network.HudNetworkService;
import com.obdetia.xgps190.gpsmanager.BluetoothGpsProviderService;
import com.obdetia.xgps190.gpsmanager.XGPSParser;
import com.obdetia.xgps190.ui.activity.MainActivity;
import com.obdetia.xgps190.ui.fragment.AboutFragment;
import com.obdetia.xgps190.ui.fragment.AdsbFragment;
import com.obdetia.xgps190.ui.fragment.HUDControlFragment;
import com.obdetia.xgps190.ui.fragment.SatellitesFragment;
import com.obdetia.xgps190.ui.fragment.SetupFragment;
import com.obdetia.xgps190.ui.fragment.StatusFragment;
import com.obdetia.xgps190.ui.fragment.TrafficFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public final class AppHost {
	private AppHost() {
	}

	/** Puts the stand-ins and the app's services in place and starts MainActivity. */
	public static ActivityController<MainActivity> start() {
		return start(ReceiverStandIn.DEFAULT_NAME);
	}

	/** As start(), with these receivers bonded (none for no names). */
	public static ActivityController<MainActivity> start(String... receiverNames) {
		Application app = RuntimeEnvironment.getApplication();
		// A new process for every start: the pages' shared instances begin empty.
		StatusFragment.reset();
		SatellitesFragment.reset();
		AdsbFragment.reset();
		TrafficFragment.reset();
		HUDControlFragment.reset();
		SetupFragment.reset();
		AboutFragment.reset();
		ServiceHost.clear();
		BluetoothGpsProviderService.gpsManager = null;
		resetSingleton(CommonValue.class);
		resetSingleton(XGPSParser.class);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		startServers();
		TetheringStandIn.install();
		ReceiverStandIn.install(receiverNames);
		ReceiverStandIn.start();

		Intent gpsProvider = new Intent(BluetoothGpsProviderService.ACTION_START_GPS_PROVIDER);
		gpsProvider.setPackage(app.getPackageName());
		ServiceHost.host(BluetoothGpsProviderService.class, gpsProvider);
		ServiceHost.host(HudNetworkService.class, new Intent(app, HudNetworkService.class));
		ServiceHost.host(CydeviaCastService.class, new Intent(app, CydeviaCastService.class));
		HudStandIn.install(app);

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		run(200);
		return controller;
	}

	/** The firmware servers on this machine, and the settings that point the app at them. */
	private static void startServers() {
		try {
			FirmwareServer.start();
			FirmwareServer.trustInHost();
			HudOtaReceiver.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("lambda.endpoint", FirmwareServer.baseUrl());
		System.setProperty("hud.info.url", FirmwareServer.hudInfoUrl());
	}

	private static void resetSingleton(Class<?> cls) {
		try {
			Field instance = cls.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets millis of real time pass, running the main looper and the started services meanwhile. */
	public static void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			ServiceHost.deliverStarts();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
		ServiceHost.deliverStarts();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the shown TextViews below view, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				out.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
