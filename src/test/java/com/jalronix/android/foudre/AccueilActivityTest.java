/*
 * Robolectric tests of the home screen's routing. click taps a view and returns the next intent
 * the shadow activity recorded as started, so each assertion sees what that one tap opened. The
 * first test walks the four measurement buttons, expecting mesuretype 0 to 3 in order, then the
 * map with no stored history, then the fixed screens. The second test seeds the strike history and
 * checks the map's extras.
 */
package com.jalronix.android.foudre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccueilActivityTest {

    private Intent click(Activity home, int buttonId) {
        home.findViewById(buttonId).performClick();
        // Null when the tap started nothing, which then fails the caller on getComponent.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void homeScreenOpensEachScreenWithItsExtras() {
        Activity home = Robolectric.setupActivity(AccueilActivity.class);
        int[] measureButtons = {R.id.buttonmesure, R.id.buttondirection, R.id.buttonautomatic, R.id.buttonphoto};
        // The index doubles as the expected type, so the order of measureButtons must match the
        // tags the layout gives these buttons.
        for (int type = 0; type < 4; type++) {
            Intent intent = click(home, measureButtons[type]);
            assertEquals(FoudreActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(type, intent.getIntExtra("mesuretype", -1));
        }
        Intent map = click(home, R.id.buttonmap);
        assertEquals(GMapActivity.class.getName(), map.getComponent().getClassName());
        // Nothing was written to "mypreffiles" in this test, so the map intent must carry no
        // distance.
        assertFalse(map.hasExtra("distance"));
        assertEquals(HistActivity.class.getName(), click(home, R.id.buttonhist).getComponent().getClassName());
        assertEquals(StatActivity.class.getName(), click(home, R.id.buttonstat).getComponent().getClassName());
        assertEquals(Prefs.class.getName(), click(home, R.id.buttonprefs).getComponent().getClassName());
        assertEquals(HelpActivity.class.getName(), click(home, R.id.buttonhelp).getComponent().getClassName());
    }

    @Test
    public void mapButtonPassesTheNewestStoredStrike() {
        Activity home = Robolectric.setupActivity(AccueilActivity.class);
        // Slot 0 holds "1821" and "135.0". Because 1821 ends in 1, the text "18211:" checks that
        // the cut lands before the slot-1 marker and not inside the number.
        home.getSharedPreferences("mypreffiles", Context.MODE_PRIVATE).edit()
                .putString("valeurs", "0:18211:5002:03:04:05:06:07:08:09:010:")
                .putString("direc", "0:135.01:45.02:0.03:0.04:0.05:0.06:0.07:0.08:0.09:0.010:").commit();
        Intent map = click(home, R.id.buttonmap);
        assertEquals(1821, map.getIntExtra("distance", 0));
        // A zero delta works because 135.0 parses exactly.
        assertEquals(135f, map.getFloatExtra("direction", 0f), 0f);
    }
}
