/*
 * Robolectric tests of the measurement screen. They read results from the default preferences,
 * which hold the statistics and temperature, and from "mypreffiles", which holds strike history as
 * slot strings "0:a1:b...10:". The tests cover a timed measurement that saves a distance, shifts
 * the history and updates count, mean and extremes. They also cover a direction chosen with a
 * compass arrow, saved as arrow plus north, and the point setting, saved as north alone.
 * turnCompassTo sends one sensor event and idles 300 ms so the compass holds the new bearing
 * before the next tap.
 */
package com.jalronix.android.foudre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FoudreActivityTest {
    private Application app;
    private SharedPreferences settings;
    private SharedPreferences history;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = PreferenceManager.getDefaultSharedPreferences(app);
        history = app.getSharedPreferences("mypreffiles", Context.MODE_PRIVATE);
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Added before any activity starts, so the direction tests have an orientation sensor to
        // send events through.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
    }

    /** The text of slot i in a stored "0:a1:b...10:" string. */
    static String slot(String stored, int i) {
        // For "0:1001:2002:..." and i = 1, "1:" is found at 5 and "2:" at 10, so the slot is the
        // text from 7 to 10, "200".
        return stored.substring(stored.indexOf(i + ":") + 2, stored.indexOf((i + 1) + ":"));
    }

    private Activity start(int measureType) {
        Intent intent = new Intent(app, FoudreActivity.class).putExtra("mesuretype", measureType);
        return Robolectric.buildActivity(FoudreActivity.class, intent).setup().get();
    }

    private void turnCompassTo(float north) {
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        SensorEvent event = SensorEventBuilder.newBuilder(sensor, new float[] {north, 0, 0}).build();
        shadowOf(sensorManager).sendSensorEventToListeners(event);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    @Test
    public void twoTapsSaveTheDistanceShiftTheHistoryAndUpdateTheStatistics() throws Exception {
        // Starting state: two measurements with mean 500, extremes 300 and 700, and 30 °C.
        settings.edit().putString("temperature", "30").putInt("nbmesure", 2).putInt("moyenne", 500)
                .putInt("plusfaible", 300).putInt("plusgrande", 700).commit();
        // Slots 0 to 9 hold 100 to 1000. After one save, slots 1 to 9 must read 100 to 900 and
        // 1000 drops out.
        history.edit().putString("valeurs", "0:1001:2002:3003:4004:5005:6006:7007:8008:9009:100010:").commit();
        Activity activity = Robolectric.setupActivity(FoudreActivity.class);

        activity.findViewById(R.id.imageButton1).performClick();
        // Real time passes between the taps, so the saved distance varies from run to run.
        Thread.sleep(300);
        activity.findViewById(R.id.imageButton1).performClick();

        String values = history.getString("valeurs", "");
        int distance = Integer.parseInt(slot(values, 0));
        // At 30 °C this is 3.315 + 0.1821 = 3.4971 m per tick. The accepted 25 to 80 ticks span
        // about 87 to 280 m, around the 300 ms sleep plus run time.
        double metresPerTick = 3.315 + 0.00607 * 30;
        assertTrue("distance " + distance, distance >= 25 * metresPerTick && distance <= 80 * metresPerTick);
        for (int i = 1; i < 10; i++)
            assertEquals(String.valueOf(100 * i), slot(values, i));
        // Slot 0 of "exp" is "false" after this timed measurement, and "true" after the compass
        // measurements below.
        assertEquals("false", slot(history.getString("exp", ""), 0));
        assertEquals("vide", history.getString("lastimage", ""));
        assertEquals(3, settings.getInt("nbmesure", 0));
        // (500 × 2 + distance) / 3 in integer division. For 105 m that is 1105 / 3 = 368.
        assertEquals((1000 + distance) / 3, settings.getInt("moyenne", 0));
        // Every accepted distance, at most about 280 m, is below the old minimum 300, so it
        // becomes the smallest while 700 stays the largest.
        assertEquals(distance, settings.getInt("plusfaible", 0));
        assertEquals(700, settings.getInt("plusgrande", 0));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void compassArrowSavesArrowPlusNorth() {
        // Type 1 matches the direction button of the home screen.
        Activity activity = start(1);
        activity.findViewById(R.id.imageButton1).performClick();
        assertNotNull(activity.findViewById(R.id.layoutcompass));
        turnCompassTo(90);
        // Saved direction is the arrow plus north: 45 + 90 = 135.
        activity.findViewById(R.id.button3).performClick(); // the north-east arrow, 45°

        assertEquals(135f, Float.parseFloat(slot(history.getString("direc", ""), 0)), 0.01f);
        assertEquals("true", slot(history.getString("exp", ""), 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pointSettingSavesTheNorthOrientation() {
        // With "mesure" at "2", the screen after the first tap shows the point button, checked
        // next.
        settings.edit().putString("mesure", "2").commit();
        Activity activity = start(1);
        activity.findViewById(R.id.imageButton1).performClick();
        assertNotNull(activity.findViewById(R.id.imageButtonpoint));
        turnCompassTo(200);
        activity.findViewById(R.id.imageButtonpoint).performClick();

        // No arrow is added here, so the saved direction is north alone, 200.
        assertEquals(200f, Float.parseFloat(slot(history.getString("direc", ""), 0)), 0.01f);
        assertEquals("true", slot(history.getString("exp", ""), 0));
    }
}
