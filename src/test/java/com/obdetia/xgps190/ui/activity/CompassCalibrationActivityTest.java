/*
 * Runs compass calibration end to end from the setup page, then tests CalibrationView on its own.
 * The first test starts the app with AppHost and opens the setup tab. It follows the intent
 * started by the calibration button and steps through calibration with OK, then checks the red
 * dots drawn and the final message. The second test lays out a bare 400 by 400 pixel view and
 * passes coordinates to it directly. AppHost.run advances time between actions so the receiver's
 * replies can arrive, and ReceiverStandIn.stop runs after every test.
 */
package com.obdetia.xgps190.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdetia.xgps190.R;
import com.obdetia.xgps190.gpsmanager.XGPSParser;
import com.obdetia.xgps190.standin.AppHost;
import com.obdetia.xgps190.standin.ReceiverStandIn;
import com.obdetia.xgps190.ui.fragment.SetupFragment;
import com.obdetia.xgps190.ui.views.CalibrationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompassCalibrationActivityTest {

	@After
	public void tearDown() {
		ReceiverStandIn.stop();
	}

	@Test
	public void setupOpensCalibrationWhoseStepsPlotTheDeltasAndEndInSuccess() {
		MainActivity main = AppHost.start().get();
		AppHost.run(1500);
		main.getSupportActionBar().getCustomView().findViewById(R.id.navigation_setup).performClick();
		AppHost.run(200);
		// The test relies on newInstance() returning the fragment already on screen, because only
		// that fragment has a view to click.
		SetupFragment.newInstance().getView().findViewById(R.id.btn_compass_calibration).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(CompassCalibrationActivity.class.getName(), started.getComponent().getClassName());

		CompassCalibrationActivity activity = Robolectric.buildActivity(CompassCalibrationActivity.class, started)
				.setup().get();
		AppHost.run(100);
		// The graph is switched on before the steps so the deltas sent during them get drawn.
		activity.findViewById(R.id.btn_toggle_graph).performClick();
		View ok = activity.findViewById(R.id.btn_ok);
		// Four OK presses, each followed by 1.5 seconds, move through the steps, and the receiver
		// is still calibrating afterwards.
		for (int step = 1; step <= 4; step++) {
			ok.performClick();
			AppHost.run(1500);
		}
		assertTrue(ReceiverStandIn.get().isCalibrating());
		View graph = activity.findViewById(R.id.calibration_view);
		Bitmap plot = Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888);
		graph.draw(new Canvas(plot));
		int red = activity.getResources().getColor(R.color.red);
		// Only pixels exactly equal to the red colour resource are counted.
		int dots = 0;
		for (int x = 0; x < plot.getWidth(); x++) {
			for (int y = 0; y < plot.getHeight(); y++) {
				dots += plot.getPixel(x, y) == red ? 1 : 0;
			}
		}
		// each delta arrives as it is sent and gets its own dot; deltas delivered in bursts stack up (about 24)
		assertTrue("plotted pixels " + dots, dots > 60);

		// A fifth press ends calibration: the message shows the success text with the parser's
		// field strength filled in.
		ok.performClick();
		AppHost.run(500);
		String result = ((TextView) activity.findViewById(R.id.tv_calibration_message)).getText().toString();
		assertEquals(activity.getString(R.string.calibration_success, XGPSParser.getInstance().getCalFieldStrength()),
				result);
		assertFalse(ReceiverStandIn.get().isCalibrating());
	}

	@Test
	public void aPlotBuiltInCodeKeepsEveryDotThroughTwoRescalesInARow() {
		Context context = RuntimeEnvironment.getApplication();
		LinearLayout parent = new LinearLayout(context);
		CalibrationView graph = new CalibrationView(context);
		parent.addView(graph, new LinearLayout.LayoutParams(400, 400));
		parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 400, 400);
		// the last two samples each shrink the scale, to 0.8 * 200 / 390 at the end
		int[][] samples = { { 10, 10 }, { -10, -10 }, { 300, 0 }, { 0, -390 } };
		for (int[] sample : samples) {
			graph.setCoordinate(sample[0], sample[1]);
		}
		Bitmap plot = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		graph.draw(new Canvas(plot));
		// The largest magnitude, 390, is mapped to 80 percent of the 200-pixel half width, about
		// 0.41 per unit, so (0, -390) is checked at x = 199, y = 200 - 160 - 1 = 39.
		float scale = 0.8f * 200 / 390;
		// Every sample is checked at the final scale, so dots drawn before a rescale must have
		// been moved with it.
		for (int[] sample : samples) {
			assertEquals(sample[0] + "," + sample[1], context.getResources().getColor(R.color.red),
					plot.getPixel((int) (200 + sample[0] * scale - 1), (int) (200 + sample[1] * scale - 1)));
		}
	}
}
