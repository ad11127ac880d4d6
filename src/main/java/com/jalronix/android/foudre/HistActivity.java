/*
 * Shows the ten most recent stored lightning strikes, either as a chart or as a scrolling table,
 * and lets the user wipe them. onCreate parses distances and times from the "mypreffiles"
 * preferences into two parallel ten-slot arrays. Every later step reads those arrays: the chart
 * builder, the table builder, refreshTask (which feeds the chart new ages), and the clear dialog
 * (which zeroes them). graphMode is shared state: the toggle button flips it and rebuilds
 * histContainer from scratch, and refreshTask reposts itself only while it is true. Table rows
 * take their unit and date format from the default preferences.
 */
package com.jalronix.android.foudre;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HistActivity extends Activity {
	/**
	 * Slot k of this array and of lightningTimes describe the same strike; a distance of 0 marks
	 * an empty slot, which the table skips.
	 */
	private int[] lightningDistances = new int[10];
	/**
	 * Milliseconds since the epoch, after onCreate multiplies the stored value by 1000; the toggle
	 * and refreshTask leave slots with time 0 off the chart.
	 */
	private long[] lightningTimes = new long[10];
	private String shortUnit;
	private String graphLabel;
	private String tableLabel;
	private LinearLayout histContainer;
	private LayoutParams layoutParams;
	private ImageView iconView;
	private TextView valueText;
	private String valueLabel;
	private View separatorView;
	private Context appContext = this;
	private Button graphButton;
	private ChartView histogramView;
	private Bitmap lightningIcon;
	/**
	 * True while the chart is shown; it starts true, so onCreate takes the chart branch.
	 */
	private Boolean graphMode = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	   	setContentView(R.layout.historique);
	   	
	   	shortUnit = getString(R.string.shortmeter);
	   	TextView titleText =(TextView)findViewById(R.id.texttitre);
	   	Button buttonClear =(Button)findViewById(R.id.buttoneffacer);
	   	Button buttonRetour = (Button)findViewById(R.id.buttonretour);
	   	graphButton = (Button)findViewById(R.id.buttongraph);
	   	histContainer = (LinearLayout)findViewById(R.id.Linearlayouthist1);
	   	lightningIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.minieclair);

	   	titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
	   	buttonClear.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22);
	   	graphButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22);
	   	buttonRetour.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22);
	   	
	   	graphLabel = getString(R.string.butgraph);
	   	tableLabel = getString(R.string.butgraph_table);
	   	
	   	// Same private file and keys that the clear dialog overwrites: "valeurs" holds distances
	   	// and "milis" holds times.
	   	SharedPreferences eclairPreferences = getSharedPreferences("mypreffiles", MODE_PRIVATE);
	   	
	   	// Each string is a run of "k:" labels, each followed by the value for slot k, and ends
	   	// with a "10:" label; the default gives every slot 0.
	   	String lightningDistancesString = eclairPreferences.getString("valeurs", "0:01:02:03:04:05:06:07:08:09:010:");
	   	String lightningTimeMiliString = eclairPreferences.getString("milis", "0:01:02:03:04:05:06:07:08:09:010:");
	   	
		for(int k=0;k<10;k++)
		{
			// The value for slot k runs from two characters after the first "k:" up to the first
			// "(k+1):". With the default string, k=0 reads from index 2 to the "1:" at index 3,
			// which gives "0". The fixed +2 fits the single-digit labels 0 to 9.
			lightningDistances[k]=Integer.parseInt(lightningDistancesString.substring(lightningDistancesString.indexOf(String.valueOf(k)+":")+2,lightningDistancesString.indexOf(String.valueOf(k+1)+":")));
			// Stored times are in seconds and become milliseconds here, so Date and the age
			// arithmetic below both work in ms.
			lightningTimes[k]=1000L*Long.parseLong(lightningTimeMiliString.substring(lightningTimeMiliString.indexOf(String.valueOf(k)+":")+2,lightningTimeMiliString.indexOf(String.valueOf(k+1)+":")));	
		}
	   	if (graphMode)
		{
	   		graphButton.setText(tableLabel);
	   		long currentTime = System.currentTimeMillis();
			int[] histDistances = new int[10];
			int[] histAges = new int[10];
			// Only entries at most 60 minutes old reach the chart. All others get -1, and their
			// distance stays 0.
			for(int k = 0 ; k<10;k++)
			{
				if (Math.round((currentTime - lightningTimes[k])/60000f) <= 60)
				{
					// The age unit is 600 ms, a hundredth of a minute: a strike 30 minutes old
					// gives 1,800,000 / 600 = 3000. The rounded 60-minute cap admits anything
					// under 60.5 minutes, so ages stay at or below about 6050.
					histAges[k] = Math.round((currentTime - lightningTimes[k])/600f);
					histDistances[k] = lightningDistances[k];
				}
				else
				{
					// A slot with time 0 also lands here, because its age measured from the epoch
					// is far above 60 minutes.
					histAges[k] = -1;
				}
			}
			// The chart gets these freshly built arrays, not the member fields, so ages only
			// advance when refreshTask passes new ones through setData.
			histogramView = new ChartView(HistActivity.this, histAges, histDistances, lightningIcon);
		    histContainer.addView(histogramView);
		    // The first refresh comes 2 s after the chart is created.
		    histogramView.postDelayed(refreshTask, 2000);
	
		}
	   	else
	   	{
	   		graphButton.setText(graphLabel);
	   		// The table is a ScrollView wrapping one vertical LinearLayout. Each non-empty slot
	   		// adds a 2-pixel separator and a horizontal row holding an icon, the distance and the
	   		// time.
	   		ScrollView histScroll = new ScrollView(getApplicationContext());
		    histContainer.addView(histScroll);
			layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			LinearLayout lightningLayout = new LinearLayout(getBaseContext());
			lightningLayout.setOrientation(LinearLayout.VERTICAL);
			lightningLayout.setLayoutParams(layoutParams);
			histScroll.addView(lightningLayout);
			
			Bitmap redIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.attentionrouge);
			Bitmap orangeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.attentionjaune);
			Bitmap yellowIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.attentionvert);
			SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(this.appContext);
		
			// Entries with a zero distance are cleared slots and get no row.
			for(int k=0;k<10;k++)
			{
				if (lightningDistances[k] != 0)
				{
					layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
					separatorView = new View(getBaseContext());
					separatorView.setLayoutParams(layoutParams);
					separatorView.setBackgroundColor(Color.rgb(255,255,112));
					lightningLayout.addView(separatorView);
					layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					LinearLayout dataLayout = new LinearLayout(getBaseContext());
					dataLayout.setLayoutParams(layoutParams);
					lightningLayout.addView(dataLayout);
					iconView = new ImageView(getBaseContext());
					// The distance band picks both the icon and the text colour. Under 1000 gives
					// attentionrouge with red text, under 10000 gives attentionjaune with yellow
					// text, and anything else gives attentionvert with green text; 4500, for
					// example, falls in the middle band.
					if (lightningDistances[k]<1000) iconView.setImageBitmap(redIcon);
					else if (lightningDistances[k]<10000) iconView.setImageBitmap(orangeIcon);
					else iconView.setImageBitmap(yellowIcon);
					iconView.setPadding(3, 3, 3, 3);
					dataLayout.addView(iconView);
					layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
					valueText = new TextView(getBaseContext());
					// The first entry of distanceunit_array means metres, and the stored distance is
					// shown as it is; any other choice converts to feet.
					if (myPreferences.getString("distunit", getResources().getStringArray(R.array.distanceunit_array)[0]).
							contentEquals(getResources().getStringArray(R.array.distanceunit_array)[0]))
					{
						valueLabel = String.valueOf(lightningDistances[k]) + " " + shortUnit;
					}
					else
					{
						// The feet value is the stored distance times 3.33, rounded: 500 becomes
						// "1665 ft".
						valueLabel = String.valueOf(Math.round((float)(3.33*lightningDistances[k])))+" ft";
					}
					valueText.setText(valueLabel);
					valueText.setPadding(5, 0, 0, 0);
					valueText.setTextSize(33);
					if (lightningDistances[k]<1000) valueText.setTextColor(Color.rgb(240,3,1));
					else if (lightningDistances[k]<10000) valueText.setTextColor(Color.rgb(255,228,15));
					else valueText.setTextColor(Color.rgb(115,227,40));	
					valueText.setLayoutParams(layoutParams);
					valueText.setGravity(Gravity.CENTER);
					dataLayout.addView(valueText);
					valueText = new TextView(getBaseContext());
					layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					valueText.setPadding(0, 0, 5, 0);
					// The pattern is the date pattern, a space, then the time pattern. With the
					// defaults a strike reads dd-MM-yyyy kk:mm, where kk is the 1–24 hour.
					SimpleDateFormat sdf = new SimpleDateFormat(myPreferences.getString("dateform", "dd-MM-yyyy")+" "+myPreferences.getString("heureform", "kk:mm"));
					valueText.setText(sdf.format(new Date(lightningTimes[k])));
					valueText.setLayoutParams(layoutParams);
					valueText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					valueText.setTextColor(Color.rgb(255,255,112));
					valueText.setTextSize(18);		
					dataLayout.addView(valueText);
				}
			}
	   	}
		buttonRetour.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});
		appContext = this;
		
		graphButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Switching to the table does three things: the label changes to the graph text,
				// graphMode goes false so the next refreshTask run does not repost, and
				// removeAllViews drops the chart before the table is rebuilt the same way as in
				// onCreate.
				if (graphMode)
				{
					graphButton.setText(graphLabel);
					graphMode = false;
					histContainer.removeAllViews();	
			   		ScrollView histScroll = new ScrollView(getApplicationContext());
				    histContainer.addView(histScroll);
					layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					LinearLayout lightningLayout = new LinearLayout(getBaseContext());
					lightningLayout.setOrientation(LinearLayout.VERTICAL);
					lightningLayout.setLayoutParams(layoutParams);
					histScroll.addView(lightningLayout);
	
					Bitmap redIcon = BitmapFactory.decodeResource(getResources(), R.drawable.attentionrouge);
					Bitmap orangeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.attentionjaune);
					Bitmap yellowIcon = BitmapFactory.decodeResource(getResources(), R.drawable.attentionvert);
					SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
					
					for(int k=0;k<10;k++)
					{
						if (lightningDistances[k] != 0)
						{
							layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
							View lineView = new View(getBaseContext());
							lineView.setLayoutParams(layoutParams);
							lineView.setBackgroundColor(Color.rgb(255,255,112));
							lightningLayout.addView(lineView);
							layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							LinearLayout dataLayout = new LinearLayout(getBaseContext());
							dataLayout.setLayoutParams(layoutParams);
							lightningLayout.addView(dataLayout);
							iconView = new ImageView(getBaseContext());
							if (lightningDistances[k]<1000) iconView.setImageBitmap(redIcon);
							else if (lightningDistances[k]<10000) iconView.setImageBitmap(orangeIcon);
							else iconView.setImageBitmap(yellowIcon);
							iconView.setPadding(3, 3, 3, 3);
							dataLayout.addView(iconView);
							layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
							valueText = new TextView(getBaseContext());
							if (myPreferences.getString("distunit", getResources().getStringArray(R.array.distanceunit_array)[0]).
									contentEquals(getResources().getStringArray(R.array.distanceunit_array)[0]))
							{
								valueLabel = String.valueOf(lightningDistances[k]) + " " + shortUnit;
							}
							else
							{
								valueLabel = String.valueOf(Math.round((float)(3.33*lightningDistances[k])))+" ft";
							}
							valueText.setText(valueLabel);
							valueText.setPadding(5, 0, 0, 0);
							valueText.setTextSize(33);
							if (lightningDistances[k]<1000) valueText.setTextColor(Color.rgb(240,3,1));
							else if (lightningDistances[k]<10000) valueText.setTextColor(Color.rgb(255,228,15));
							else valueText.setTextColor(Color.rgb(115,227,40));	
							valueText.setLayoutParams(layoutParams);
							valueText.setGravity(Gravity.CENTER);
							dataLayout.addView(valueText);
							valueText = new TextView(getBaseContext());
							layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
							valueText.setPadding(0, 0, 5, 0);
							SimpleDateFormat sdf = new SimpleDateFormat(myPreferences.getString("dateform", "dd-MM-yyyy")+" "+myPreferences.getString("heureform", "kk:mm"));
							valueText.setText(sdf.format(new Date(lightningTimes[k])));
							valueText.setLayoutParams(layoutParams);
							valueText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							valueText.setTextColor(Color.rgb(255,255,112));
							valueText.setTextSize(18);		
							dataLayout.addView(valueText);
						}
					}
				}
				else
				{
					// Switching back creates a new ChartView and assigns it to histogramView, so
					// later refreshTask runs update the chart that is actually in the container.
					graphButton.setText(tableLabel);
					graphMode = true;
					histContainer.removeAllViews();	
			   		long currentTime = System.currentTimeMillis();
					int[] histDistances = new int[10];
					int[] histAges = new int[10];
					for(int k = 0 ; k<10;k++)
					{
						// Slots cleared to time 0 are rejected explicitly as well as by age; the
						// non-short-circuit & evaluates both operands, neither of which has side
						// effects.
						if ((Math.round((currentTime - lightningTimes[k])/60000f) <= 60) & lightningTimes[k] !=0)
						{
							histAges[k] = Math.round((currentTime - lightningTimes[k])/600f);
							histDistances[k] = lightningDistances[k];
						}
						else
						{
							histAges[k] = -1;
						}
					}
		
					histogramView = new ChartView(appContext, histAges, histDistances, lightningIcon);
					histogramView.postDelayed(refreshTask, 2000);
				    histContainer.addView(histogramView);
						
				}
			}
	    });
		
		buttonClear.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Opens the managed dialog with id 4, built by onCreateDialog.
				showDialog(4);
			}
		});

	}
	
	/**
	 * Builds a full-screen translucent dialog from custom_dialog; only id 4 gets its texts and
	 * listeners. With showDialog the dialog for an id is created once and then reused.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Dialog customDialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);  
		customDialog.setContentView(R.layout.custom_dialog);  
		TextView text = (TextView) customDialog.findViewById(R.id.text);
		TextView titleText = (TextView) customDialog.findViewById(R.id.texttitle);
		Button confirmButton = (Button) customDialog.findViewById(R.id.cusdial_but1);
		Button cancelButton = (Button) customDialog.findViewById(R.id.cusdial_but2);
		if (id==4)
		{
			titleText.setText(R.string.Effacer);
			text.setText(R.string.sureffacer);
			confirmButton.setText(R.string.Effacerbutton);
			confirmButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// Confirming wipes the visible chart or table and writes the empty defaults
					// back under all three history keys ("dates" uses commas) with a synchronous
					// commit. It then replaces both member arrays with zeros, which refreshTask
					// and later toggles read. graphMode is left unchanged, so the container stays
					// empty until the next toggle.
					histContainer.removeAllViews();
					SharedPreferences historyPreferences = getSharedPreferences("mypreffiles", MODE_PRIVATE);
					SharedPreferences.Editor editor = historyPreferences.edit();
					editor.putString("valeurs", "0:01:02:03:04:05:06:07:08:09:010:");
					editor.putString("dates", "0,01,02,03,04,05,06,07,08,09,010,");
					editor.putString("milis", "0:01:02:03:04:05:06:07:08:09:010:");
					editor.commit();
					lightningDistances = new int[]{0,0,0,0,0,0,0,0,0,0};
					lightningTimes=new long[]{0L,0L,0L,0L,0L,0L,0L,0L,0L,0L};
					customDialog.cancel();
				}
			});
			cancelButton.setText(R.string.Annuler);
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					customDialog.cancel();
				}
			});
		}
		return customDialog;
	}
	
	/**
	 * Recomputes chart ages from the member arrays with the same rule as the toggle and hands them
	 * to the current histogramView.
	 */
	private Runnable refreshTask = new Runnable()
	{
	    @Override
	    public void run() 
	    {
	    	// Any exception is swallowed, and because the repost sits inside the try, it also ends
	    	// the refresh chain.
	    	try
	    	{
	    		long currentTime = System.currentTimeMillis();
				int[] histDistances = new int[10];
				int[] histAges = new int[10];
				for(int k = 0 ; k<10;k++)
				{
					if ((lightningTimes[k] != 0) & (Math.round((currentTime - lightningTimes[k])/60000f) <= 60))
					{
						histAges[k] = Math.round((currentTime - lightningTimes[k])/600f);
						histDistances[k] = lightningDistances[k];
					}
					else
					{
						histAges[k] = -1;
					}
				}

	    		histogramView.setData(histAges, histDistances);
	    		
	    		if (graphMode)
	    		{
	    			// The refresh repeats every second while the chart is showing; once graphMode
	    			// is false the chain ends after this run.
	    			histogramView.postDelayed(this, 1000);
	    		}
	    	}
	    	catch (Exception e)
	    	{
	    	
	    	}
	    }
	};
}
