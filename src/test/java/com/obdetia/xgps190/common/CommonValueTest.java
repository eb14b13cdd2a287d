/*
 * Sets the unit and format choices on the CommonValue singleton and saves them to preferences. It
 * then zeroes the fields, formats with the zero choices, and loads to show that the saved choices
 * come back and change the output. Worked numbers: 10 knots * 1.852 = 18.52, shown as "18.5 kph";
 * 100 m is about 328 ft; 30.5 minutes is 0.50833 degrees, or 30' 30.0".
 */
package com.obdetia.xgps190.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonValueTest {

    @Test
    public void setupChoicesFormatValuesAndSurviveSaveAndLoad() {
        Context context = RuntimeEnvironment.getApplication();
        CommonValue value = CommonValue.getInstance();
        value.Select_Speed = 2;
        value.Select_Altitude = 1;
        value.Select_Position = 2;
        value.mTrafficDisplayUp = 1;
        value.savePreference(context);

        // Formatting now reads these zeroed fields, not the saved preferences, which gives knots,
        // decimal degrees and feet.
        value.Select_Speed = value.Select_Altitude = value.Select_Position = value.mTrafficDisplayUp = 0;
        assertEquals("10.0 knots", value.getSpeedString("10"));
        assertEquals("37.50833\u00b0 N", value.getPositionString(37, 30.5f, "N"));
        assertEquals("328 ft", value.getAltitudeString("100.0", 3));

        value.loadPreference(context);
        assertEquals(1, value.mTrafficDisplayUp);
        assertEquals("18.5 kph", value.getSpeedString("10"));
        assertEquals("37\u00b0 30' 30.0\" N", value.getPositionString(37, 30.5f, "N"));
        assertEquals("100 m", value.getAltitudeString("100.0", 3));
        // The same altitude with a second argument of 2 instead of 3 gives "--" rather than a
        // value.
        assertEquals("--", value.getAltitudeString("100.0", 2));
    }
}
