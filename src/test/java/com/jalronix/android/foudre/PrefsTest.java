/*
 * Opens the Prefs screen under Robolectric and calls its preferences' listeners directly instead
 * of tapping the list. The tests check that turning autoweather off enables the temperature entry
 * and that the Russian locale has no font entry. They also check that each button entry starts its
 * screen or intent, or resets its stored flags.
 */
package com.jalronix.android.foudre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    /**
     * Runs the preference's click listener by hand and returns the next activity Prefs started; it
     * throws if the key has no preference or no listener, and returns null if nothing was started.
     */
    private Intent click(Prefs prefs, String key) {
        Preference preference = prefs.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return shadowOf(prefs).getNextStartedActivity();
    }

    @Test
    public void autoWeatherSwitchEnablesTheTemperature() {
        Prefs prefs = Robolectric.setupActivity(Prefs.class);
        Preference temperature = prefs.findPreference("temperature");
        // With default settings the temperature entry starts disabled; passing false to the
        // autoweather listener, as an unchecked switch would, enables it.
        assertFalse(temperature.isEnabled());
        Preference autoweather = prefs.findPreference("autoweather");
        autoweather.getOnPreferenceChangeListener().onPreferenceChange(autoweather, false);
        assertTrue(temperature.isEnabled());
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianHasNoFontSetting() {
        // Under the ru qualifier the screen is built without a "font" entry, so findPreference
        // gives null.
        assertNull(Robolectric.setupActivity(Prefs.class).findPreference("font"));
    }

    @Test
    public void buttonEntriesStartTheirScreens() {
        Prefs prefs = Robolectric.setupActivity(Prefs.class);
        Intent expert = click(prefs, "buttonexpert");
        assertEquals(HelpActivity.class.getName(), expert.getComponent().getClassName());
        // The expert and auto help entries open HelpActivity with help set to 1 and 2, the same
        // pages HelpActivityTest opens directly.
        assertEquals(1, expert.getIntExtra("help", 0));
        assertEquals(2, click(prefs, "buttonauto").getIntExtra("help", 0));
        assertEquals(CalibrationActivity.class.getName(), click(prefs, "compasscalib").getComponent().getClassName());
        // Feedback goes through a chooser whose wrapped EXTRA_INTENT is an ACTION_SEND.
        Intent mail = click(prefs, "buttonautofeedback");
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(Intent.ACTION_VIEW, click(prefs, "translate").getAction());

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(prefs);
        // dialog4 and nbmesures are set first so the reset shows its effect: dialog4 goes back to
        // false and nbmesures to 0.
        settings.edit().putBoolean("dialog4", true).putInt("nbmesures", 7).commit();
        click(prefs, "buttonresetdialog");
        assertFalse(settings.getBoolean("dialog4", true));
        assertEquals(0, settings.getInt("nbmesures", -1));
    }
}
