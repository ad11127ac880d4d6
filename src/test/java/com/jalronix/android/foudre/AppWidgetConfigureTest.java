/*
 * Robolectric test of the home screen widget. It creates one widget instance, taps its button and
 * expects FoudreActivity to start with the "appwidget" extra set to true. Built from that same
 * intent, the measurement screen must then finish after a single tap on its main button. That tap
 * must also raise the count in the default preferences to 1 and write "valeurs" to "mypreffiles".
 */
package com.jalronix.android.foudre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetConfigureTest {

    @Test
    public void widgetButtonOpensAMeasurementThatIsAlreadyTiming() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int[] ids = shadowOf(manager).createWidgets(AppWidgetConfigure.class, R.layout.widget, 1);

        shadowOf(manager).getViewFor(ids[0]).findViewById(R.id.buttonwid).performClick();
        // Runs the work queued on the main looper by the tap before the started activity is read.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FoudreActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("appwidget", false));

        // Timing started with the screen: the first tap is the thunder's and saves the strike.
        Activity activity = Robolectric.buildActivity(FoudreActivity.class, started).setup().get();
        activity.findViewById(R.id.imageButton1).performClick();
        assertTrue(activity.isFinishing());
        // The default 0 makes a missing count fail the check, just as an unsaved measurement
        // would.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("nbmesure", 0));
        assertTrue(app.getSharedPreferences("mypreffiles", Context.MODE_PRIVATE).contains("valeurs"));
    }
}
