/*
 * Seeds the strike history in the "mypreffiles" preferences, opens HistActivity and checks that
 * its graph button swaps the ChartView for a scrollable table and back again. The table's distance
 * texts are read through rows(). The expected texts show the stored distances in metres, or in
 * feet when distunit is Feet. Clearing through the confirmation dialog rewrites the stored values
 * and leaves the table empty.
 */
package com.jalronix.android.foudre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistActivityTest {

    @Before
    public void storeStrikes() {
        // Runs before each test, so every activity reads the same two stored strings; the times in
        // "milis" are built from the current epoch seconds, one at now and one 600 seconds
        // earlier.
        long now = System.currentTimeMillis() / 1000;
        RuntimeEnvironment.getApplication().getSharedPreferences("mypreffiles", Context.MODE_PRIVATE).edit()
                .putString("valeurs", "0:5001:02:150003:04:05:06:07:08:09:010:")
                .putString("milis", "0:" + now + "1:02:" + (now - 600) + "3:04:05:06:07:08:09:010:").commit();
    }

    /** The distance texts of the table's rows. */
    private String rows(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.Linearlayouthist1);
        // The table is the first child of a ScrollView, which is itself the container's first
        // child; this holds only while the table, not the chart, is showing.
        LinearLayout table = (LinearLayout) ((ScrollView) container.getChildAt(0)).getChildAt(0);
        StringBuilder texts = new StringBuilder();
        // Starts at 1 and steps by 2, so children 1, 3, 5 and so on are read and the even ones
        // skipped; the distance is child 1 of each read row, and every text gets a trailing ';',
        // so an empty table gives an empty string.
        for (int i = 1; i < table.getChildCount(); i += 2)
            texts.append(((TextView) ((ViewGroup) table.getChildAt(i)).getChildAt(1)).getText()).append(';');
        return texts.toString();
    }

    @Test
    public void chartTogglesToATableOfTheStoredStrikes() {
        Activity activity = Robolectric.setupActivity(HistActivity.class);
        ViewGroup container = activity.findViewById(R.id.Linearlayouthist1);
        Button toggle = activity.findViewById(R.id.buttongraph);
        assertTrue(container.getChildAt(0) instanceof ChartView);

        toggle.performClick();
        // Two rows are expected, 500 m and 15000 m, and the button label switches to butgraph
        // while the table shows.
        assertEquals("500 m;15000 m;", rows(activity));
        assertEquals(activity.getString(R.string.butgraph), toggle.getText().toString());

        toggle.performClick();
        assertTrue(container.getChildAt(0) instanceof ChartView);
    }

    @Test
    public void tableInFeet() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("distunit", "Feet").commit();
        Activity activity = Robolectric.setupActivity(HistActivity.class);
        activity.findViewById(R.id.buttongraph).performClick();
        // Feet are expected at 3.33 per metre: 500 m gives 1665 ft and 15000 m gives 49950 ft.
        assertEquals("1665 ft;49950 ft;", rows(activity));
    }

    @Test
    public void clearingEmptiesTheHistory() {
        Activity activity = Robolectric.setupActivity(HistActivity.class);
        activity.findViewById(R.id.buttoneffacer).performClick();
        // cusdial_but1 on the latest dialog confirms the clearing; "valeurs" must then equal the
        // fixed string below and the table must have no rows.
        ShadowDialog.getLatestDialog().findViewById(R.id.cusdial_but1).performClick();

        assertEquals("0:01:02:03:04:05:06:07:08:09:010:", activity.getSharedPreferences("mypreffiles",
                Context.MODE_PRIVATE).getString("valeurs", ""));
        activity.findViewById(R.id.buttongraph).performClick();
        assertEquals("", rows(activity));
    }
}
