/*
 * Fills the default preferences with measurement statistics, opens StatActivity and reads its five
 * value fields into one string joined by ';'. Distances show in m, or converted to ft when
 * distunit is Feet. With nothing stored, or after a confirmed reset, every field shows a dash.
 */
package com.jalronix.android.foudre;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StatActivityTest {
    /**
     * Created anew with each test instance, once the Robolectric application is in place.
     */
    private final SharedPreferences settings =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private String texts(Activity activity) {
        // The order matches the expected strings: measurement count, the three distances, then
        // photo count.
        int[] ids = {R.id.textnbmesure, R.id.textmoyenne, R.id.textplusfaible, R.id.textplusgrande, R.id.TextViewnbphoto};
        StringBuilder texts = new StringBuilder();
        for (int id : ids)
            texts.append(((TextView) activity.findViewById(id)).getText()).append(';');
        return texts.toString();
    }

    private void storeStatistics() {
        settings.edit().putInt("nbmesure", 3).putInt("moyenne", 300).putInt("plusfaible", 100)
                .putInt("plusgrande", 600).putInt("nbphoto", 5).commit();
    }

    @Test
    public void statisticsInMetresAndReset() {
        storeStatistics();
        Activity activity = Robolectric.setupActivity(StatActivity.class);
        assertEquals("3;300 m;100 m;600 m;5;", texts(activity));

        activity.findViewById(R.id.buttoneffacerstat).performClick();
        // Confirming the dialog turns every field into a dash and resets the stored values: counts
        // to 0 and plusfaible to 1000000.
        ShadowDialog.getLatestDialog().findViewById(R.id.cusdial_but1).performClick();
        assertEquals("-;-;-;-;-;", texts(activity));
        assertEquals(0, settings.getInt("nbmesure", -1));
        assertEquals(1000000, settings.getInt("plusfaible", 0));
        assertEquals(0, settings.getInt("nbphoto", -1));
    }

    @Test
    public void statisticsInFeet() {
        storeStatistics();
        settings.edit().putString("distunit", "Feet").commit();
        // Feet are the metres times 3.33: 300 gives 999, 100 gives 333 and 600 gives 1998; the two
        // counts are not converted.
        assertEquals("3;999 ft;333 ft;1998 ft;5;", texts(Robolectric.setupActivity(StatActivity.class)));
    }

    @Test
    public void noMeasurementShowsDashes() {
        assertEquals("-;-;-;-;-;", texts(Robolectric.setupActivity(StatActivity.class)));
    }
}
