/*
 * Robolectric test that the calibration compass follows the orientation sensor and that the return
 * button closes the screen. An orientation sensor is added before the activity is set up, so one
 * exists when the activity looks for it. The first value of each event is expected to show as the
 * compass view's north orientation.
 */
package com.jalronix.android.foudre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CalibrationActivityTest {

    @Test
    public void compassFollowsTheOrientationSensor() {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        Activity activity = Robolectric.setupActivity(CalibrationActivity.class);
        CompassView compass = activity.findViewById(R.id.compassViewcalib);

        // Two bearings, one close to 360, each checked after its own event.
        for (float north : new float[] {123f, 350f}) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(sensor, new float[] {north, 0, 0}).build());
            // Idles 300 ms of simulated time, so work the event posted with a delay inside that
            // span has run before the check.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            // The 0.01 tolerance allows for float rounding.
            assertEquals(north, compass.getNorthOrientation(), 0.01f);
        }
        activity.findViewById(R.id.buttonretourcalib).performClick();
        assertTrue(activity.isFinishing());
    }
}
