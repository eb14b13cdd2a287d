// Stand-in for the Android system's service handling (the host's part): Robolectric neither creates
// a service on bindService nor runs one on startService, so this creates the app's services and
// delivers their binds and starts.
package com.obdetia.xgps190.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

public final class ServiceHost {
	private static final Map<Intent.FilterComparison, Service> sServices = new HashMap<>();
	private static int sStartId;

	private ServiceHost() {
	}

	/** Creates the service and answers every bind of an intent equal to bindIntent with its binder. */
	public static <T extends Service> T host(Class<T> cls, Intent bindIntent) {
		Application app = RuntimeEnvironment.getApplication();
		// as on a device, unbinding ends a binding without reporting it lost
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		T service = Robolectric.buildService(cls, bindIntent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
				new ComponentName(app, cls), service.onBind(bindIntent));
		sServices.put(new Intent.FilterComparison(bindIntent), service);
		return service;
	}

	/** Runs onStartCommand of the hosted services for the startService calls made so far. */
	public static void deliverStarts() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Service service = sServices.get(new Intent.FilterComparison(intent));
			if (service != null) {
				service.onStartCommand(intent, 0, ++sStartId);
			}
		}
	}

	public static void clear() {
		sServices.clear();
	}
}
