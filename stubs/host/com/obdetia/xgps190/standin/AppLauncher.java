// The start (the host's part and no more): starts MainActivity under Robolectric with the stand-ins,
// taps the tab or title-bar button named by -Dstart.tab, runs for -Dstart.seconds, then writes a
// screenshot and prints the texts shown. Run it with the README's start command.
package com.obdetia.xgps190.standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.BottomNavigationView;
import android.view.View;

import com.obdetia.xgps190.R;
import com.obdetia.xgps190.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	private static final List<String> TABS = Arrays.asList("Status", "Satellites", "ADS-B", "Traffic", "HUD");

	@Test
	public void start() throws Exception {
		String tab = System.getProperty("start.tab", "Status");
		long seconds = Long.parseLong(System.getProperty("start.seconds", "10"));
		// a common phone screen, larger than Robolectric's default
		RuntimeEnvironment.setQualifiers("w360dp-h640dp");
		MainActivity activity = AppHost.start().get();

		AppHost.run(1000);
		tap(activity, tab);
		AppHost.run(seconds * 1000);

		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File out = new File("target", "start-" + tab + ".png");
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("screenshot: " + out.getAbsolutePath());
		View title = activity.getSupportActionBar().getCustomView();
		System.out.println("title bar: " + AppHost.texts(title));
		System.out.println("shown: " + AppHost.texts(decor));
	}

	private static void tap(MainActivity activity, String tab) {
		if ("Setup".equals(tab) || "About".equals(tab)) {
			int id = "Setup".equals(tab) ? R.id.navigation_setup : R.id.navigation_about;
			activity.getSupportActionBar().getCustomView().findViewById(id).performClick();
			return;
		}
		int index = TABS.indexOf(tab);
		if (index < 0) {
			throw new IllegalArgumentException("start.tab is one of " + TABS + ", Setup, About");
		}
		BottomNavigationView navigation = activity.findViewById(R.id.navigation);
		navigation.findViewById(navigation.getMenu().getItem(index).getItemId()).performClick();
	}
}
