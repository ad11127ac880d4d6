/*
 * Shows measurement statistics kept in the default SharedPreferences and lets the user reset them.
 * onCreate fills five text views from the keys nbmesure, nbphoto, moyenne, plusfaible and
 * plusgrande. It shows dashes when the count is 0 and converts distances to feet when distunit is
 * not the first distanceunit_array entry. The clear button opens dialog 4, whose confirm button
 * blanks the views and writes reset values back.
 */
package com.jalronix.android.foudre;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class StatActivity extends Activity {

    private TextView countView, averageView, minView, maxView, photoCountView;
    private String unitLabel;
    /**
     * Set in onCreate before the clear button can be pressed; the confirm listener edits the
     * preferences through it.
     */
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.statistiques);

	Button clearButton = (Button) findViewById(R.id.buttoneffacerstat);
	Button backButton = (Button) findViewById(R.id.buttonretourstat);
	countView = (TextView) findViewById(R.id.textnbmesure);
	averageView = (TextView) findViewById(R.id.textmoyenne);
	minView = (TextView) findViewById(R.id.textplusfaible);
	maxView = (TextView) findViewById(R.id.textplusgrande);
	photoCountView = (TextView) findViewById(R.id.TextViewnbphoto);
	unitLabel = getString(R.string.shortmeter);

	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

	int totalCount = settings.getInt("nbmesure", 0);
	// A count of 0 means no data, so every field, including the photo count, shows a dash.
	if(totalCount == 0) {
	    countView.setText("-");
	    averageView.setText("-");
	    minView.setText("-");
	    maxView.setText("-");
	    photoCountView.setText("-");
	}else {
	    countView.setText(String.valueOf(settings.getInt("nbmesure", 0)));
	    photoCountView.setText(String.valueOf(settings.getInt("nbphoto", 0)));
	    Log.d("resource", getResources().getStringArray(R.array.distanceunit_array)[0]);
	    Log.d("pref", settings.getString("distunit", "a"));
	    if(settings.getString("distunit", getResources().getStringArray(R.array.distanceunit_array)[0]).contentEquals(getResources().getStringArray(R.array.distanceunit_array)[0])) {
		averageView.setText(String.valueOf(settings.getInt("moyenne", 0)) + " " + unitLabel);
		minView.setText(String.valueOf(settings.getInt("plusfaible", 0)) + " " + unitLabel);
		maxView.setText(String.valueOf(settings.getInt("plusgrande", 0)) + " " + unitLabel);
	    }else {
		// Stored values are in meters; multiplying by 3.33 and rounding gives feet, so 1200 shows
		// as 3996 ft.
		averageView.setText(String.valueOf(Math.round((float) (3.33 * settings.getInt("moyenne", 0)))) + " ft");
		minView.setText(String.valueOf(Math.round((float) (3.33 * settings.getInt("plusfaible", 0)))) + " ft");
		maxView.setText(String.valueOf(Math.round((float) (3.33 * settings.getInt("plusgrande", 0)))) + " ft");
	    }
	}
	backButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
		StatActivity.this.finish();
	    }
	});

	context = StatActivity.this;
	clearButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
		// Uses the managed-dialog API: the first call for id 4 builds the dialog in
		// onCreateDialog, and later calls reuse it.
		showDialog(4);
	    }
	});
    }

    @Override
    protected Dialog onCreateDialog(int id) {
	// A dialog built for any id other than 4 keeps the layout's default texts and has no
	// listeners.
	final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

	dialog.setContentView(R.layout.custom_dialog);

	TextView text = (TextView) dialog.findViewById(R.id.text);
	TextView titleText = (TextView) dialog.findViewById(R.id.texttitle);
	Button confirmButton = (Button) dialog.findViewById(R.id.cusdial_but1);
	Button cancelButton = (Button) dialog.findViewById(R.id.cusdial_but2);

	if(id == 4) {
	    titleText.setText(R.string.reinitialiser);
	    text.setText(R.string.surereset);
	    confirmButton.setText(R.string.reinitialiser);
	    confirmButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		    // Resets the views and the stored statistics together. plusfaible goes back to 1000000
		    // rather than 0. commit writes synchronously before the dialog closes.
		    countView.setText("-");
		    averageView.setText("-");
		    minView.setText("-");
		    maxView.setText("-");
		    photoCountView.setText("-");
		    
		    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		    editor.putInt("moyenne", 0);
		    editor.putInt("nbmesure", 0);
		    editor.putInt("plusfaible", 1000000);
		    editor.putInt("plusgrande", 0);
		    editor.putInt("nbphoto", 0);
		    editor.commit();
		    dialog.cancel();
		}
	    });
	    cancelButton.setText(R.string.Annuler);
	    cancelButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		    dialog.cancel();
		}
	    });
	}   

	return dialog;
    }

}
