/*
 * Times the gap between a lightning flash and its thunder, turns it into a distance in metres, and
 * stores it as the newest of ten saved measurements. A java.util.Timer counts 10 ms ticks into
 * tickCount from the first press (startMeasurement) until the second press (finishMeasurement).
 * saveMeasurement then converts ticks to metres using the temperature setting, rewrites the
 * history strings and running statistics, and finishes the activity with RESULT_OK. measureType
 * from the launching intent picks the flow: 1 shows a compass so the press also records a bearing,
 * 2 and 3 hand off to PhotosoundActivity, and any other value uses the plain button. The
 * orientation listener feeds compassView, and the click handlers read it into targetBearing.
 */
package com.jalronix.android.foudre;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FoudreActivity extends Activity
{
    private TextView textView;
    private ImageButton mainButton, pointButton;
    private ImageButton compassButton1, compassButton2, compassButton3, compassButton4, compassButton5, compassButton6, compassButton7, compassButton8;
    private Bitmap backBitmap, eclairBitmap;
    private LinearLayout contentLayout;
    private Vibrator vibrator;
    /**
     * Tracks the measurement cycle: 0 is idle, 1 is timing, 2 is finished. The main button only
     * checks whether it is 0.
     */
    private byte state;
    private Typeface typeface;
    private String eclairText, foudreText;
    private Timer timer;
    /**
     * Incremented on the Timer thread and read or reset on the UI thread, hence volatile. One tick
     * is meant to be 10 ms.
     */
    private volatile int tickCount;
    /**
     * targetBearing is in degrees and is saved with the measurement. distance is in metres and is
     * set by saveMeasurement.
     */
    private float targetBearing, distance;   
    private CompassView compassView;
    private boolean compassEnabled;
    private SensorManager sensorManager;
    private Sensor sensor;
    /**
     * Degrees added to every azimuth reading so the compass follows the display rotation.
     */
    private int screenRotation;
    private boolean largeFont;
    /**
     * Scratch arrays that hold the ten parsed history entries between reading and rewriting them
     * in saveMeasurement.
     */
    private int[] measurements;
    private long[] timestamps;
    private float[] directions;
    private Boolean[] experiments;
    /**
     * Defaults to 0 when the intent carries no "mesuretype" extra.
     */
    private int measureType;
    
    public FoudreActivity() {
    	super();
    
        tickCount = 0;
        
    	// Size 10 matches the ten entries kept in each history string.
    	measurements = new int[10];
    	timestamps = new long[10];
    	directions = new float[10];
    	experiments = new Boolean[10];
    }
    
    /**
     * Runs on the Timer's own thread at the rate set in startMeasurement. It only counts, so
     * elapsed time is tickCount times the period.
     */
    private class TickTask extends TimerTask {
        @Override
        public void run()
        {
            tickCount++;            
        }
    }
    
    /**
     * Rebuilds the idle screen and resets state, tickCount and compassEnabled. This lets it also
     * be reused from onActivityResult.
     */
    private void setupMainView()
    {
        setContentView(R.layout.main);
        textView = (TextView) findViewById(R.id.textView1);
        textView.setTypeface(typeface);
        mainButton = (ImageButton) findViewById(R.id.imageButton1);
        state=0;
        tickCount=0;
        compassEnabled=false;
        textView.setText(eclairText);
        if (largeFont) textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
        // Nothing is scheduled on this Timer yet. It exists so startMeasurement and onDestroy have
        // something to cancel.
        timer = new Timer();    
        mainButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            { 
                // The first press starts timing. Any later press finishes with bearing 0, because
                // this view has no compass.
                if (state == 0)          	
            	   startMeasurement();
                else 
                {
                	targetBearing=0;
                	finishMeasurement();
                }
            }
        }
        );
    }    
    /**
     * Posted 400 ms after the press. It replaces the flash image with the normal background and
     * shows the second prompt.
     */
    private Runnable mainUpdater = new Runnable() {
		public void run() {
	        BitmapDrawable spotDrawable;
        	spotDrawable = new BitmapDrawable(backBitmap);            			
            mainButton.setBackgroundDrawable(spotDrawable);
            textView.setText(foudreText);
		}
    };
    /**
     * Ends the 400 ms flash background of the eight-arrow compass screen.
     */
    private Runnable backgroundResetter = new Runnable() {
		public void run() {
			contentLayout.setBackgroundResource(R.drawable.back);
		}
    };
    /**
     * Ends the 400 ms flash image on the single point button.
     */
    private Runnable pointUpdater = new Runnable() {
		public void run() {
	        BitmapDrawable spotDrawable;
        	spotDrawable = new BitmapDrawable(backBitmap);            			
            pointButton.setBackgroundDrawable(spotDrawable);
		}
    };       
    /**
     * Every call ends with finish(), so a measurement is saved at most once per activity instance.
     */
    private void saveMeasurement(int ticks, float bearing) {
        int i;
        String oldvalues,oldmilis,oldbearings,localvalue,localtimestamp,localbearing,localexperiment;
        String  values,timestamps_string,bearings,experiments_string;
        SharedPreferences mesPrefs, originalPrefs, userPrefs;
        SharedPreferences.Editor originalEd,mesEd;
        int temperature;
        
        userPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());        
        // The temperature setting is stored as text. A non-integer value makes parseInt throw.
        temperature = Integer.parseInt(userPrefs.getString("temperature", "15"));
        // Speed of sound is roughly 331.5 + 0.607·T m/s, and a 10 ms tick turns that into metres
        // per tick. At 15 °C that is 3.40605 m, so 300 ticks (3 s) gives 1021.8 m.
        distance = (float) (ticks * (3.315 + 0.00607 * temperature));	
        
        mesPrefs = getSharedPreferences("mypreffiles", MODE_PRIVATE);
        // Each history is "0:v0" "1:v1" … "9:v9" followed by "10:". The defaults parse as ten zero
        // entries.
        oldvalues = mesPrefs.getString("valeurs", "0:01:02:03:04:05:06:07:08:09:010:"); //Recupere les anciennes valeurs min
        oldmilis = mesPrefs.getString("milis", "0:01:02:03:04:05:06:07:08:09:010:"); //Recupere les anciennes valeurs min
        oldbearings = mesPrefs.getString("direc", "0:01:02:03:04:05:06:07:08:09:010:"); //Recupere les anciennes valeurs dir
        experiments_string = mesPrefs.getString("exp", "0:01:02:03:04:05:06:07:08:09:010:"); //Recupere les anciennes valeurs exp      
        
        /* Read the ten previous entries */
        for (i=0;i<10;i++) {
        	// Parsing works because a colon only ever follows an index digit. For "0:12001:850…",
        	// indexOf("0:")+2 is 2 and indexOf("1:") is 6, giving "1200". A value containing ':'
        	// would break these bounds.
        	localvalue = oldvalues.substring(oldvalues.indexOf(String.valueOf(i)+":")+2, oldvalues.indexOf(String.valueOf(i+1)+":"));
        	measurements[i]=Integer.parseInt(localvalue);
        	localtimestamp = oldmilis.substring(oldmilis.indexOf(String.valueOf(i)+":")+2, oldmilis.indexOf(String.valueOf(i+1)+":"));
        	timestamps[i]=Long.parseLong(localtimestamp);
        	localbearing= oldbearings.substring(oldbearings.indexOf(String.valueOf(i)+":")+2, oldbearings.indexOf(String.valueOf(i+1)+":"));
        	directions[i]=Float.parseFloat(localbearing);
        	localexperiment = experiments_string.substring(experiments_string.indexOf(String.valueOf(i)+":")+2, experiments_string.indexOf(String.valueOf(i+1)+":"));
        	// parseBoolean yields false for anything but "true", so the default "0" entries read
        	// as false.
        	experiments[i]=Boolean.parseBoolean(localexperiment);
        }
        
        /* New entry first, then the nine most recent old ones */
        values = "0:" + String.valueOf(Math.round(distance));
        // Stored in whole seconds, not milliseconds.
        timestamps_string = "0:" + String.valueOf(System.currentTimeMillis()/1000);
        // Float concatenation gives text such as "0:45.0", which parseFloat reads back.
        bearings = "0:" + bearing;
        // Marks the entry as true for every measureType except 0.
        experiments_string= "0:" + String.valueOf((measureType!=0));
        for (i=0;i<9;i++) {
        	values = values + String.valueOf(i+1) + ":" + String.valueOf(measurements[i]);
        	timestamps_string= timestamps_string + String.valueOf(i+1) + ":" + timestamps[i];
        	bearings = bearings + String.valueOf(i+1) + ":" + directions[i];
        	experiments_string = experiments_string + String.valueOf(i+1) + ":" + experiments[i];
        }
        // The closing "10:" marker is what lets the next read find the end of entry 9.
        values = values + "10:";
        bearings = bearings + "10:";
        timestamps_string=timestamps_string + "10:";
        experiments_string = experiments_string + "10:";
        
        originalPrefs = getSharedPreferences("mypreffiles", MODE_PRIVATE);
        originalEd = originalPrefs.edit();
        originalEd.putString("valeurs", values);
        originalEd.putString("milis", timestamps_string);
        originalEd.putString("direc", bearings);
        originalEd.putString("exp", experiments_string);
        // Photo measurements (type 2) keep "lastimage". All other types reset it to "vide".
        if (measureType !=2) originalEd.putString("lastimage","vide");
        originalEd.commit();
        
        userPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mesEd = userPrefs.edit();
        // Running mean in integer arithmetic: with nbmesure 3, moyenne 1000 and a new 1400, it
        // stores (3000+1400)/4 = 1100. All reads see the old values because the editor has not
        // committed yet.
        mesEd.putInt("moyenne", (userPrefs.getInt("nbmesure", 0)*userPrefs.getInt("moyenne", 0)+Math.round(distance))/(userPrefs.getInt("nbmesure", 0)+1));//maj moyenne
        mesEd.putInt("nbmesure", userPrefs.getInt("nbmesure", 0)+1);//maj nombre de mesure
        // The defaults 1000000 and 0 make the first measurement set both the minimum and the
        // maximum.
        if (Math.round(distance) < userPrefs.getInt("plusfaible", 1000000)) mesEd.putInt("plusfaible", Math.round(distance));//maj plusfaible
        if (Math.round(distance) > userPrefs.getInt("plusgrande", 0)) mesEd.putInt("plusgrande", Math.round(distance));//maj plusgrande
        mesEd.commit();
        setResult(RESULT_OK);
        finish();
    }
    
    private void startMeasurement() {
        // The idle Timer from setupMainView is stopped, and a fresh Timer is made each time
        // because a cancelled Timer cannot be scheduled again.
        timer.cancel();
        timer=new Timer();
        // First tick after 10 ms, then every 10 ms. This matches the metres-per-tick factor in
        // saveMeasurement.
        timer.scheduleAtFixedRate(new TickTask(), 10, 10);
        SharedPreferences userPrefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Type 1 shows a compass. A "mesure" setting containing "1" selects the eight-arrow
        // screen, and any other value selects a single point button.
        if (measureType == 1) {
        	if (userPrefs.getString("mesure", "1").contains("1"))
        	{
        		setContentView(R.layout.maincompas);
        		compassView =(CompassView)findViewById(R.id.compassView);
        		compassEnabled=true;
        		TextView text = (TextView)findViewById(R.id.textViewmaincompas);
        		text.setTypeface(typeface);
        		if (largeFont) text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        		contentLayout=(LinearLayout) findViewById(R.id.layoutcompass);
        		compassButton1=(ImageButton)findViewById(R.id.button1);
        		compassButton2=(ImageButton)findViewById(R.id.button2);
        		compassButton3=(ImageButton)findViewById(R.id.button3);
        		compassButton4=(ImageButton)findViewById(R.id.button4);
        		compassButton5=(ImageButton)findViewById(R.id.button5);
        		compassButton6=(ImageButton)findViewById(R.id.button6);
        		compassButton7=(ImageButton)findViewById(R.id.button7);
        		compassButton8=(ImageButton)findViewById(R.id.button8);
        		Bitmap arrowbitmap, arrowbitmapc1, arrowbitmapc2, arrowbitmapc3,arrowbitmapc4, arrowbitmapc5, arrowbitmapc6, arrowbitmapc7, arrowbitmapc8;
        		Matrix matrix;
        		int width, height;
        		BitmapDrawable arrow;
        		// One arrow image is rotated eight times. Each button's angle matches the offset
        		// its click handler adds.
        		arrowbitmap= BitmapFactory.decodeResource(this.getResources(), R.drawable.fleche);
        		width = arrowbitmap.getWidth();
        		height = arrowbitmap.getHeight();
        		matrix = new Matrix();
        		matrix.postRotate(315);
        		// The final true turns on filtering, which smooths the rotated pixels.
        		arrowbitmapc1= Bitmap.createBitmap(arrowbitmap, 0, 0, width, height, matrix, true);
        		arrow= new BitmapDrawable(arrowbitmapc1);
        		compassButton1.setImageDrawable(arrow);
        		matrix = new Matrix();
        		matrix.postRotate(0);
        		arrowbitmapc2= Bitmap.createBitmap(arrowbitmap, 0, 0, width, height, matrix, true);
        		arrow=new BitmapDrawable(arrowbitmapc2);
        		compassButton2.setImageDrawable(arrow);
        		matrix = new Matrix();
        		matrix.postRotate(45);
        		arrowbitmapc3= Bitmap.createBitmap(arrowbitmap, 0, 0, width, height, matrix, true);
        		arrow=new BitmapDrawable(arrowbitmapc3);
        		compassButton3.setImageDrawable(arrow);
        		matrix = new Matrix();
        		matrix.postRotate(270);
        		arrowbitmapc4= Bitmap.createBitmap(arrowbitmap, 0, 0, width, height, matrix, true);
        		arrow=new BitmapDrawable(arrowbitmapc4);
        		compassButton4.setImageDrawable(arrow);
        		matrix = new Matrix();
        		matrix.postRotate(90);
        		arrowbitmapc5= Bitmap.createBitmap(arrowbitmap, 0, 0, width, height, matrix, true);
        		arrow=new BitmapDrawable(arrowbitmapc5);
        		compassButton5.setImageDrawable(arrow);
        		matrix = new Matrix();
        		matrix.postRotate(225);
        		arrowbitmapc6= Bitmap.createBitmap(arrowbitmap, 0, 0, width, height, matrix, true);
        		arrow=new BitmapDrawable(arrowbitmapc6);
        		compassButton6.setImageDrawable(arrow);
        		matrix = new Matrix();
        		matrix.postRotate(180);
        		arrowbitmapc7= Bitmap.createBitmap(arrowbitmap, 0, 0, width, height, matrix, true);
        		arrow=new BitmapDrawable(arrowbitmapc7);
        		compassButton7.setImageDrawable(arrow);
        		matrix = new Matrix();
        		matrix.postRotate(135);
        		arrowbitmapc8= Bitmap.createBitmap(arrowbitmap, 0, 0, width, height, matrix, true);
        		arrow=new BitmapDrawable(arrowbitmapc8);
        		compassButton8.setImageDrawable(arrow);
        		// Each handler adds the live compass heading to its button's offset. For example,
        		// 315 plus a heading of 100 gives 415, which is stored without wrapping to 0–360.
        		compassButton1.setOnClickListener(new OnClickListener()
        		{
        			public void onClick(View v) {
        				targetBearing = 315;
        				targetBearing = targetBearing + compassView.getNorthOrientation();
        				finishMeasurement();
        			}
        		}
        				);
        		compassButton2.setOnClickListener(new OnClickListener()
        		{
        			public void onClick(View v) {
        				targetBearing = 0;
        				targetBearing = targetBearing + compassView.getNorthOrientation();
        				finishMeasurement();
        			}
        		}
        				);
        		compassButton3.setOnClickListener(new OnClickListener()
        		{
        			public void onClick(View v) {
        				targetBearing = 45;
        				targetBearing = targetBearing + compassView.getNorthOrientation();
        				finishMeasurement();
        			}
        		}
        				);
        		compassButton4.setOnClickListener(new OnClickListener()
        		{
        			public void onClick(View v) {
        				targetBearing = 270;
        				targetBearing = targetBearing + compassView.getNorthOrientation();
        				finishMeasurement();
        			}
        		}
        				);
        		compassButton5.setOnClickListener(new OnClickListener()
        		{
        			public void onClick(View v) {
        				targetBearing = 90;
        				targetBearing = targetBearing + compassView.getNorthOrientation();
        				finishMeasurement();
        			}
        		}
        				);
        		compassButton6.setOnClickListener(new OnClickListener()
        		{
        			public void onClick(View v) {
        				targetBearing = 225;
        				targetBearing = targetBearing + compassView.getNorthOrientation();
        				finishMeasurement();
        			}
        		}
        				);
        		compassButton7.setOnClickListener(new OnClickListener()
        		{
        			public void onClick(View v) {
        				targetBearing = 180;
        				targetBearing = targetBearing + compassView.getNorthOrientation();
        				finishMeasurement();
        			}
        		}
        				);
        		compassButton8.setOnClickListener(new OnClickListener()
        		{
        			public void onClick(View v) {
        				targetBearing = 135;
        				targetBearing = targetBearing + compassView.getNorthOrientation();
        				finishMeasurement();
        			}	
        		}
        				);
        		// Flashes the screen background. backgroundResetter restores it 400 ms later.
        		contentLayout.setBackgroundResource(R.drawable.eclair);
        		contentLayout.postDelayed(backgroundResetter, 400);
        	} else
        	{
        		setContentView(R.layout.mainpoint);
        		compassView = (CompassView) findViewById(R.id.compassViewpoint);
        		compassEnabled = true;
        		TextView text = (TextView)findViewById(R.id.textViewmainpoint);
        		text.setTypeface(typeface);
        		if (largeFont) text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        		pointButton = (ImageButton) findViewById(R.id.imageButtonpoint);
        		BitmapDrawable spotDrawable = new BitmapDrawable(eclairBitmap);
        		pointButton.setBackgroundDrawable(spotDrawable);
        		pointButton.setOnClickListener( new OnClickListener() {
        			public void onClick(View v) {
        				// In point mode the bearing is simply the heading the device faces when
        				// pressed.
        				targetBearing = compassView.getNorthOrientation();
        				finishMeasurement();
        			}
        		}
        				);
            	textView.setText("");
        		pointButton.postDelayed(pointUpdater, 400);
        	}
        } else {
        	// Taken for every measureType except 1. The main button itself shows the flash image.
        	BitmapDrawable spotDrawable;
        	spotDrawable = new BitmapDrawable(eclairBitmap);            			
        	mainButton.setBackgroundDrawable(spotDrawable);
        	contentLayout=(LinearLayout) findViewById(R.id.layoutmain);
	    	textView.setText("");
	    	// The prompt text is blank for 400 ms, then mainUpdater swaps in the second prompt.
	    	mainButton.postDelayed(mainUpdater, 400);
        }
        // Set last so the next press on the main button goes to finishMeasurement.
        state = 1;
    }    
    private void finishMeasurement()
    {
        // Cancelling the timer before reading tickCount freezes the count being saved.
        state = 2;
        timer.cancel();
        // saveMeasurement calls finish(), but finish() does not return early, so the reset and
        // vibration below still run.
        saveMeasurement(tickCount,targetBearing);
        tickCount=0;
        SharedPreferences userPrefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Vibration is on unless the "vibrate" setting is false. It lasts 800 ms.
        if (userPrefs.getBoolean("vibrate",true)) vibrator.vibrate(800);   
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode
        , Intent intent)
    {
    	// Request 1 is PhotosoundActivity. Request 2 is handled as a return from another screen
    	// that either chains into PhotosoundActivity or goes back to the main view.
    	switch (requestCode) {

    	case 1:
    		switch (resultCode) {
    		case RESULT_OK:
    			// Type 3 only takes a photo, so it saves nothing.
    			if (measureType != 3 ) {
    				
    				// "dist" must be an integer string and "orient" a float string. A missing or
    				// malformed extra makes parsing throw.
    				String distresult = intent.getStringExtra("dist");
    				String bearingresult = intent.getStringExtra("orient");
    				saveMeasurement(Integer.parseInt(distresult),Float.parseFloat(bearingresult));
    			} else {
    				this.finish();
    			}
    			break;
    		// Any result other than RESULT_OK, including a cancel, ends this activity without
    		// saving.
    		default:
    			// No photo/sound
    			this.finish();
    		}

    		break;
    	
    	case 2:
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    		boolean auto;
    		// When "automatic" is on, the photo/sound step starts again at once instead of showing
    		// the flash button.
    		auto=prefs.getBoolean("automatic", false);
    		if (auto) {
    			startActivityForResult(new Intent(this, PhotosoundActivity.class), 1);
    		} else {
    			this.setupMainView();
    		}
    		break;
    
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        SharedPreferences prefs;
        Bundle bundle;
        
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        // Without a "mesuretype" extra, measureType stays 0.
        bundle = this.getIntent().getExtras();
        if (bundle != null) {
	        if (bundle.containsKey("mesuretype")) {
 				measureType = this.getIntent().getIntExtra("mesuretype", 0); 				
	        }
        }
        
        // Types 2 and 3 skip sensors, fonts and the timer screen entirely. For those types
        // vibrator, sensorManager and timer remain null.
        if (measureType != 2 && measureType != 3) {
        	vibrator =(Vibrator)getSystemService(VIBRATOR_SERVICE); 
        	sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        	// The first orientation sensor is used. If the device has none, sensor stays null.
        	List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
        	if (sensorList.size() > 0)
        	{
        		sensor = sensorList.get(0);
        	}
        	// The display rotation becomes degrees added to the sensor azimuth; ROTATION_0 leaves
        	// screenRotation at its default 0.
        	int rotation = this.getWindow().getWindowManager().getDefaultDisplay().getOrientation();
        	switch (rotation)       
        	{
        	case Surface.ROTATION_90: screenRotation = 90; break;
        	case Surface.ROTATION_180: screenRotation = 180; break;
        	case Surface.ROTATION_270: screenRotation = 270; break;
        	}
        	// The same "font" setting enlarges the text and switches from the asset font to the
        	// default typeface.
        	largeFont = prefs.getBoolean("font", false);
        	backBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.back);                        
        	eclairBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.eclair);        
        	if (prefs.getBoolean("font", false))
        	{
        		typeface = Typeface.DEFAULT;
        	} else
        	{
        		typeface = Typeface.createFromAsset(this.getAssets(), "HARRYP__.TTF");            
        	}
        	eclairText = getString(R.string.Eclairtape);
        	foudreText = getString(R.string.Foudretape);
        	/* Set up all parts */
        	setupMainView();
        	// A launch from the widget with "appwidget" true starts timing at once, so the user
        	// skips the first press.
        	if (bundle != null) {
        		if (bundle.containsKey("appwidget")) {        			
        			boolean clickedwidget;
        			clickedwidget = this.getIntent().getBooleanExtra("appwidget", false);
        			if (clickedwidget) startMeasurement();
        		}
        	}
        } 
        else 
        {
        	// "photoonly" is true only for type 3. The result comes back in onActivityResult under
        	// request code 1.
        	Intent intent = new Intent(this, PhotosoundActivity.class);
        	Bundle args = new Bundle();
			args.putBoolean("photoonly", (measureType == 3)) ;
			intent.putExtras(args);
        	startActivityForResult(intent, 1);        	
        }        
    }    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // timer is created only by setupMainView, so for types 2 and 3 it is null here. The empty
        // catch absorbs the resulting exception.
        try {timer.cancel();} catch (Exception e) {}	//on arrete le compteur
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        try
        {
            // Registered on every resume and unregistered in onStop, so headings arrive only while
            // the activity is visible.
            if (sensorManager != null)
            	sensorManager.registerListener(orientationListener,
            			sensor,
						SensorManager.SENSOR_DELAY_NORMAL);
        }
        catch (Exception e)
        {
            // Um, nothing to do
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        
        try
        {
            // Without this, the sensor would keep delivering events after the activity is hidden.
            if (sensorManager != null)
            	sensorManager.unregisterListener(orientationListener);
        }
        catch (Exception e)
        {
            // Um, nothing to do
        }
    }
    
    private final SensorEventListener orientationListener = new SensorEventListener() 
    {
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        { 
        	
        }
        
        public void onSensorChanged(SensorEvent event)
        {        	
            // compassEnabled becomes true only after a compass layout has set compassView, which
            // keeps early events from reaching a null view. values[0] is the azimuth in degrees,
            // to which the screen rotation is added.
            if (compassEnabled) compassView.setNorthOrientation(event.values[0] + screenRotation);
        }
    };
}
