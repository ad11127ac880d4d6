/*
 * Wires up the settings screen loaded from prefs.xml. Click listeners open two help pages,
 * calibration, an email chooser, a browser and a weather test, and one resets stored counters. The
 * "temperature" entry is enabled only while "autoweather" is off; onCreate sets this once from the
 * saved value, and a change listener keeps it in step afterwards. On a Russian locale the "font"
 * entry is removed from the "general" screen.
 */
package com.jalronix.android.foudre;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.Locale;

public class Prefs extends PreferenceActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        Preference tempPref = findPreference("temperature");
        // With no saved value, autoweather counts as on, so temperature starts disabled.
        tempPref.setEnabled(!prefs.getBoolean("autoweather", true));

        // Setting up preference screen listeners
        Preference expertHelpPref = findPreference("buttonexpert");
        expertHelpPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
	   	    	// Creating the intent to start the help page
                Bundle bund = new Bundle();
                // The "help" extra tells HelpActivity which help page to open: 1 here, and 2 from
                // the buttonauto entry below.
                bund.putInt("help", 1);
                Intent helpIntent = new Intent(Prefs.this, HelpActivity.class);
                helpIntent.putExtras(bund);
                startActivity(helpIntent);
               return true;
            }
         });
        
        Preference compassPref = findPreference("compasscalib");
        compassPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
        	@Override
            public boolean onPreferenceClick(Preference preference)
        	{
	   	    	// Creating the intent to start the calibration page
                Intent calibrationIntent = new Intent(Prefs.this, CalibrationActivity.class);
                startActivity(calibrationIntent);
        		return true;
        	}
        });
        
        Preference feedbackPref = findPreference("buttonautofeedback");
        feedbackPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
        	@Override
            public boolean onPreferenceClick(Preference preference)
        	{
				Intent emailIntent = new Intent(Intent.ACTION_SEND); 
				emailIntent.setType("text/plain"); 
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
		        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Lightning Locator feedback"); 
				// The send intent gets a fixed subject and recipient, and createChooser wraps it
				// so the user picks a mail app.
				emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));

        		return true;
        	}
        });
   
        Preference autoPref = findPreference("buttonauto");
        autoPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {             
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
	   	    	// Creating the intent to start the help page
                Bundle bund = new Bundle();
                bund.putInt("help", 2);
                Intent helpIntent = new Intent(Prefs.this, HelpActivity.class);
                helpIntent.putExtras(bund);
                startActivity(helpIntent);
                return true;
            }
         });
        
        Preference testweatherPref = findPreference("testweather");
        testweatherPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
        	{
            	// WeatherTask runs with the application context rather than this activity.
            	new WeatherTask().execute(getApplicationContext());
				return true;
        	}
        });

        Preference autoweatherPref = findPreference("autoweather");
        autoweatherPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
        {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				Preference tempPref = findPreference("temperature");
				// The listener sees the new value before it is saved; returning true lets it
				// persist, and the negation keeps temperature editable only while automatic
				// weather is off.
				tempPref.setEnabled(!(Boolean)newValue);  
				return true;
			}
        });
        
        
        Preference resetdialogPref = findPreference("buttonresetdialog");
        resetdialogPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
        	@Override
            public boolean onPreferenceClick(Preference preference)
        	{
        		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        		SharedPreferences.Editor editor = mySharedPreferences.edit();
        		// Resets dialog4 and dialog5 to false and nbmesures to 0 in the default
        		// preferences; commit writes them synchronously before the click returns.
        		editor.putBoolean("dialog4", false);
        		editor.putBoolean("dialog5", false);
        		editor.putInt("nbmesures", 0);
        		editor.commit();
        		return true;
        	}
        });

        Preference translatePref = findPreference("translate");
        translatePref.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
				// Opens the translation page in whatever app handles ACTION_VIEW for that web
				// address.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.getlocalization.com/LightningLocator/")); 
				startActivity(browserIntent);
                return true;
            }
         });
        
        // With a Russian locale, the font preference is removed.
        String currentLanguage =Locale.getDefault().getLanguage();
        if (currentLanguage.contentEquals("ru"))
        {
        	Preference fontPref = findPreference("font");
        	// The removal goes through the "general" PreferenceScreen, which is expected to
        	// contain the "font" entry.
        	PreferenceScreen generalScreen = (PreferenceScreen)findPreference("general");
        	generalScreen.removePreference(fontPref);
        }
     }
}
