/*
 * Home screen that opens one screen per button tap. onCreate makes the activity the click listener
 * of the nine buttons. onClick chooses the target: a button with a tag opens FoudreActivity with
 * the tag parsed as the integer "mesuretype"; the map button opens GMapActivity and, when
 * "mypreffiles" holds a strike history, also passes the newest distance and direction; the other
 * ids open fixed screens, with help as the fallthrough.
 */
package com.jalronix.android.foudre;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

/**
 * Home screen: one button for each screen of the app. The measurement buttons carry their
 * measurement type as their tag.
 */
public class AccueilActivity extends Activity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accueil);
        // Each id must exist in the accueil layout, or findViewById returns null and
        // setOnClickListener throws.
        int[] buttons = {R.id.buttonmesure, R.id.buttondirection, R.id.buttonautomatic, R.id.buttonphoto,
                R.id.buttonmap, R.id.buttonhist, R.id.buttonstat, R.id.buttonprefs, R.id.buttonhelp};
        for (int id : buttons)
            findViewById(id).setOnClickListener(this);
    }

    public void onClick(View v) {
        Intent intent;
        int id = v.getId();
        // The tag test runs before any id test, so a tagged button always opens a measurement. The
        // tag must be a decimal string, or parseInt throws.
        if (v.getTag() != null) {
            intent = new Intent(this, FoudreActivity.class);
            intent.putExtra("mesuretype", Integer.parseInt((String) v.getTag()));
        } else if (id == R.id.buttonmap) {
            intent = new Intent(this, GMapActivity.class);
            SharedPreferences prefs = getSharedPreferences("mypreffiles", MODE_PRIVATE);
            String values = prefs.getString("valeurs", null);
            // Without a stored history the intent carries no distance or direction extra.
            if (values != null) {
                // Slot 0, the newest strike, stands between "0:" and "1:".
                String directions = prefs.getString("direc", "0:01:");
                // With "0:18211:500..." the first "1:" starts at index 6, giving "1821". A
                // distance whose text ends in 1 is still cut correctly, because the search needs
                // the 1 to be followed by the colon.
                intent.putExtra("distance", Integer.parseInt(values.substring(2, values.indexOf("1:"))));
                // With "0:135.01:45.0..." this yields "135.0", so 135. The default "0:01:" yields
                // "0".
                intent.putExtra("direction", Float.parseFloat(directions.substring(2, directions.indexOf("1:"))));
            }
        } else if (id == R.id.buttonhist) {
            intent = new Intent(this, HistActivity.class);
        } else if (id == R.id.buttonstat) {
            intent = new Intent(this, StatActivity.class);
        } else if (id == R.id.buttonprefs) {
            intent = new Intent(this, Prefs.class);
        } else {
            // Any untagged button not matched above lands here, the help button among them.
            intent = new Intent(this, HelpActivity.class);
        }
        startActivity(intent);
    }
}
