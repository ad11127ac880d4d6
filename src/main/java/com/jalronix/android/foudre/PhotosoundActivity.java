/*
 * Measures how long passes between a flash seen by the camera preview and the sound that follows
 * it, then returns that count and a compass heading to the calling activity. The int field mode
 * drives everything: idle (0) and light calibration (1) poll the preview, sound calibration (2)
 * polls the microphone, and a measurement moves from waiting for light (3) to waiting for sound
 * (4). The sampling runnables reschedule themselves on soundView only while mode still matches, so
 * changing mode stops them. When light is detected in mode 3, a Timer starts counting 10 ms ticks
 * and sound sampling begins; the SoundView action in mode 4 ends the run and finishes with the
 * tick count. In photo-only mode the detection instead saves the captured frames and finishes at
 * once.
 */
package com.jalronix.android.foudre;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PhotosoundActivity extends Activity
{
    private Button measureButton;
    private Button lightButton;
    private Button soundButton;
    private SoundMeter soundMeter;
    private SoundView soundView;
    private CameraLightView lightPreviewView;
    /**
     * Starts at 10 only to size lightHistory; lightRunnable overwrites it on every poll with the
     * preview's pixel count (height times width).
     */
    private int sampleCount = 10;
	private int[] lightHistory = new int[sampleCount];
    /**
     * Volatile because DistanceCounterTask increments it on the Timer thread while the UI thread
     * resets it and reads it for the result.
     */
    private volatile int distanceCount =0;
    private int mode = 0; //0:idle; 1:light calibration; 2:sound calibration; 3:light detection; 4:sound detection; 5:finished
    private Bitmap subtitleBitmap;
    private ImageView imageView;
    private String photosTakenMessage;
    private EditText coefEditText;
    private TextView coefLabel;
    private TextView legendText;
    private LinearLayout buttonLayout;
    private TextView titleText;
    private float soundThreshold, lightThreshold;
    private float soundCoef, lightCoef;
    /**
     * Moving average of the last ten preview maxima, floored at 1 by lightRunnable.
     */
    private float lightLevel;
    /**
     * Heading read from compassView at the moment light is detected; returned as the "orient"
     * extra.
     */
    private float orientation;
    private boolean vibrateEnabled;
    private boolean photoOnly;
    private Vibrator vibrator;
    /**
     * Added to the sensor azimuth to follow display rotation; stays 0 for ROTATION_0.
     */
    private int northOffset;
    private Timer measureTimer;
    private String lastImagePath;
    private String autoTitleText;
    private String lightDetectionText;
    private String soundDetectionText;
    private String startMeasurementText;
    private String cancelMeasurementText;
    private String lightCalibrationText;
    private String soundCalibrationText;
    private String backText;
    private SharedPreferences preferences;
    private boolean expertMode;
    
    //----- sensor ----------
	private SensorManager sensorManager;
	private Sensor sensor;
	private CompassView compassView;
	/**
	 * Registered in onResume and unregistered in onStop, and only when expert mode created
	 * sensorManager. An azimuth of 30 with ROTATION_90 (offset 90) sets the compass to 120.
	 */
	private final SensorEventListener orientationListener =  new SensorEventListener() {
	       public void onSensorChanged(SensorEvent event) {
	    	   if(expertMode)compassView.setNorthOrientation(event.values[0]+northOffset);
	       }

	       public void onAccuracyChanged(Sensor sensor, int accuracy) {
	       }
	};
	
	// Counts 10 ms ticks between the flash and the detected sound
	private class DistanceCounterTask extends TimerTask
    {
	    /**
	     * Scheduled every 10 ms from onLightDetected, so distanceCount times 10 approximates the
	     * elapsed milliseconds; 300 ticks is about 3 s.
	     */
	    @Override
	    public void run() 
	    {
	    	PhotosoundActivity.this.distanceCount++;
	    }
    }
	
	/**
	 * Builds a bitmap of exactly width by height by scaling each axis separately; note height
	 * comes before width. A 400x100 source asked for height 50, width 200 gets scale 0.5 on both
	 * axes. If reading the size throws, 10x10 is used as the source size.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap, int height, int width)
	{
		int bheight = 10;
    	int bwidth = 10;
    	try
    	{
    		bwidth = bitmap.getWidth();
	    	bheight = bitmap.getHeight();
    	}
    	catch(Exception e)
    	{
    		
    	}
    	float scalew = ((float)width) / bwidth;
    	float scaleh = ((float)height) / bheight;
    	Matrix matrix = new Matrix();
    	 // resize the bitmap
    	matrix.postScale(scalew, scaleh);
        return Bitmap.createBitmap(bitmap, 0, 0, bwidth, bheight, matrix, true);
	}
	
    
	/**
	 * Copies source into a new bitmap of the same size and config, then draws subtitle with its
	 * top-left 210 px from the right and 50 px from the bottom. With the 200x50 subtitle made in
	 * onCreate and a 1920x1080 frame, it lands at (1710, 1030), 10 px in from the right edge.
	 */
	private Bitmap overlayBitmap(Bitmap source,  Bitmap subtitle)
	{
        Bitmap bmpOverlay = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        Canvas canvas = new Canvas(bmpOverlay);
        canvas.drawBitmap(source, new Matrix(), null);
        canvas.drawBitmap(subtitle, source.getWidth()-210, source.getHeight()-50, null);
        return bmpOverlay;
	}
	
	
	/**
	 * Polls the preview every 100 ms while mode is 0, 1 or 3; in any other mode it stops
	 * rescheduling itself.
	 */
	private Runnable lightRunnable = new Runnable()
	{
		public void run()
		{
			
			sampleCount =  lightPreviewView.getheight() * lightPreviewView.getwidth(); 
			int val = (int)lightPreviewView.getlocalmax();
			// moving average over the last 10 local maxima
			int sum = val;
    		// Shifts slots 1..9 down one place while adding them, then stores val in slot 9, so
    		// sum covers exactly ten values. With history all 20 and val 30, sum is 9*20+30 = 210
    		// and lightLevel is 21.
    		for(int i = 0; i < 9; i++)
    		{
    			lightHistory[i] = lightHistory[i+1];
    			sum += lightHistory[i+1];
    		}
    		lightHistory[9] = val;
    		lightLevel = sum / 10f;
    		if(lightLevel < 1) lightLevel = 1;
    		// Preview threshold in raw units: (lightThreshold/2)^2 * pixels / lightCoef^2 +
    		// lightLevel. With threshold 9, 100 pixels, coef 1 and level 21 this is 20.25*100 + 21
    		// = 2046.
    		lightPreviewView.setseuil((float)(Math.pow(lightThreshold / 2f, 2) * sampleCount / Math.pow(lightCoef, 2) + lightLevel));
            // Inverts the previous formula, so a preview maximum exactly at the preview threshold
            // draws a bar equal to lightThreshold; bar and slider share one scale.
            soundView.setLevel((float)Math.sqrt((val-lightLevel)/(sampleCount / Math.pow(lightCoef, 2))) * 2);
    		if((mode == 0) || (mode == 1) || (mode == 3))
            soundView.postDelayed(lightRunnable, 100);
		}
	};
	
	/**
	 * Posted 500 ms after sound sampling starts, so a sound action before then has no listener. In
	 * mode 4 the listener stops timer, audio and sampling, then returns the result; in other modes
	 * except 5 it only vibrates.
	 */
	private Runnable actionRunnable = new Runnable()
	{
		public void run()
		{
			soundView.setOnActionListener(new SoundView.ActionListener(){
				public void onAction()
				{
					if(mode!=5)
					{
						if(mode == 4)
						{
							mode = 5;
							measureTimer.cancel();
							mode = 0;
							soundMeter.stop();
							soundView.removeCallbacks(lightRunnable); 
							soundView.removeCallbacks(soundSampler);
							soundView.setLevel(0f);
							// lastImagePath was set when the flash photo was saved under the same
							// "savepic" setting.
							if (preferences.getBoolean("savepic", true)) {
								try
								{
									MediaScannerConnection.scanFile(getApplicationContext(), new String[] { lastImagePath }, null, null); 
								}
								catch(Exception e)
								{
									
								}
							}
		    				
		    				final Intent intent = new Intent();
		    				// Both extras are strings; "dist" is the raw count of 10 ms ticks, not
		    				// a time or distance.
		    				intent.putExtra("dist",String.valueOf(distanceCount));
		    				intent.putExtra("orient",String.valueOf(orientation));
		    				setResult(RESULT_OK,intent);
		    				finish();
						}
						if(vibrateEnabled) vibrator.vibrate(400);
					}
				}
			});
		}
	};
	
	/**
	 * Polls the microphone every 80 ms while mode is 2 or 4; the bar shows level * 2 * soundCoef.
	 */
	private Runnable soundSampler = new Runnable()
	{
		public void run()
		{
			double val = soundMeter.getLevel();
			soundView.setLevel((float)val * 2*soundCoef);
			if((mode == 2) || (mode == 4)) soundView.postDelayed(soundSampler, 80);
		}
	};
	
    /** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photosound);
        photosTakenMessage = getString(R.string.photosprises);
        imageView = (ImageView) findViewById(R.id.imageView1);
        measureButton = (Button) findViewById(R.id.Button01);
        lightButton = (Button) findViewById(R.id.button1);
        soundButton = (Button) findViewById(R.id.button2);
        buttonLayout = (LinearLayout) findViewById(R.id.layoutboutons);
        coefLabel = (TextView) findViewById(R.id.textViewcoef);
        coefEditText = (EditText) findViewById(R.id.editTextcoef);
        titleText = (TextView) findViewById(R.id.textViewtitleauto);
        legendText = (TextView) findViewById(R.id.textViewlegendebar);
        Bundle bundle = this.getIntent().getExtras();
        // photoOnly stays false unless the caller passes the "photoonly" extra.
        if( (bundle!= null) && bundle.containsKey("photoonly"))
        {
        	photoOnly = getIntent().getBooleanExtra("photoonly", false);
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        vibrateEnabled = preferences.getBoolean("vibrate", true);
        compassView= (CompassView) findViewById(R.id.compassView);
        // Expert mode defaults to on. The first orientation sensor is taken; if none exists,
        // sensor stays null.
        if(preferences.getBoolean("expert", true))
        {
	        expertMode = true;
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		    if(sensors.size() > 0) sensor = sensors.get(0);
		    
		    
		    int screenOrientation = getWindow().getWindowManager().getDefaultDisplay().getOrientation();
			switch (screenOrientation) {
			case Surface.ROTATION_90:
				northOffset = 90;
				break;
			case Surface.ROTATION_180:
				northOffset = 180;
				break;
			case Surface.ROTATION_270:
				northOffset = 270;
				break;
			}
		 
        }
		else
		{
			expertMode = false;
			compassView.setVisibility(View.GONE);
		}
        
        autoTitleText = getString(R.string.titleauto);
        lightDetectionText = getString(R.string.lightdetection);
        soundDetectionText = getString(R.string.sounddetection);
        startMeasurementText = getString(R.string.startmeasurement);
        cancelMeasurementText = getString(R.string.cancelmeasurement);
        lightCalibrationText = getString(R.string.lightcalibration);
        soundCalibrationText = getString(R.string.soundcalibration);
        backText = getString(R.string.Retour);
        // Coefficients default to 1 and thresholds to 9 when nothing is stored yet.
        lightCoef = preferences.getFloat("lightcoef",1f);
        soundCoef = preferences.getFloat("soundcoef",1f);
        lightThreshold = preferences.getFloat("lightseuil",9f);
        soundThreshold = preferences.getFloat("soundseuil",9f);
        // Returning false lets the editor's default action handling continue after the value is
        // stored.
        coefEditText.setOnEditorActionListener(new OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				Editor editor = preferences.edit();
				// The typed coefficient goes to whichever calibration is open; in any other mode
				// the editor commits with no change. Text that is not a number changes nothing.
				try
				{
					if(mode == 1)
					{
						editor.putFloat("lightcoef",Float.parseFloat(coefEditText.getText().toString()));
						lightCoef = Float.parseFloat(coefEditText.getText().toString());
					}
					if(mode == 2)
					{
						editor.putFloat("soundcoef",Float.parseFloat(coefEditText.getText().toString()));
						soundCoef = Float.parseFloat(coefEditText.getText().toString());
					}
				}
				catch(NumberFormatException e)
				{
					
				}
            	editor.commit();
				return false;
			}});
		// Arguments are height then width, giving a 200 px wide, 50 px high subtitle for
		// overlayBitmap.
		subtitleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.soustitre);
		subtitleBitmap = scaleBitmap(subtitleBitmap, 50, 200);
		soundMeter = new SoundMeter();
        soundView = (SoundView) findViewById(R.id.soundView1);
        soundView.setseuil(lightThreshold);
        legendText.setText(R.string.lightlevel);
        // A slider change updates the sound threshold in modes 2 and 4 and the light threshold
        // otherwise, and is stored immediately.
        soundView.setOnSeuilListener(new SoundView.SeuilListener(){

			@Override
			public void onSeuilChanged(float seuil) {
				Editor editor = preferences.edit();
				if((mode == 2) || (mode == 4))
				{
					soundThreshold = seuil;
					editor.putFloat("soundseuil", seuil);
				}
				else
				{
					lightThreshold = seuil;
					editor.putFloat("lightseuil", seuil);
				}
            	editor.commit();
				
			}});
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        
        // From API 23 the three permissions are checked at runtime; setupViews runs now or after
        // onRequestPermissionsResult grants them.
        if (Build.VERSION.SDK_INT >= 23) 
		{
	        if ( ( (checkSelfPermission(Manifest.permission.CAMERA)) ==  PackageManager.PERMISSION_GRANTED) && 
	        	 ( (checkSelfPermission(Manifest.permission.RECORD_AUDIO)) ==  PackageManager.PERMISSION_GRANTED) &&
	        	 ( (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) ==  PackageManager.PERMISSION_GRANTED))
				setupViews();
			else 
			{
				String[] permissions = new String[]{Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE};
				// 31880 is the request code matched in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(PhotosoundActivity.this, permissions, 31880);
			}
		}
		else
			setupViews();
    }
    
    /**
     * Runs from onCreate or from the permission result; it adds the preview, wires the three
     * buttons and the light listener, and starts light polling after one second.
     */
    private void setupViews()
    {
    	lightPreviewView = new CameraLightView(this, null);
    	LayoutParams param = new LayoutParams(
              LayoutParams.FILL_PARENT,
              LayoutParams.FILL_PARENT);
    	lightPreviewView.setLayoutParams(param); 
    	
    	
    	measureButton.setOnClickListener(new OnClickListener(){
			
			public void onClick(View v) {
				
			// Light polling already runs in idle and its condition includes mode 3, so starting a
			// measurement needs no new post.
			if(mode == 0)  
			{
				
				mode = 3;
				soundView.setseuil(lightThreshold);
				lightPreviewView.setVisibility(View.VISIBLE);
				buttonLayout.setVisibility(View.GONE);
				measureButton.setText(cancelMeasurementText);
				titleText.setText(lightDetectionText);
				legendText.setText(R.string.lightlevel);	
			}
			else
			{
				// Cancelling stops the audio and the tick counter only if they were started (mode 4),
				// then restarts light sampling after a second.
				if((mode == 4)||(mode == 3))
				{
					// A Timer and audio exist only after a flash moved the run to mode 4.
					if(mode == 4){soundMeter.stop(); measureTimer.cancel();}
					mode = 0;
					// Removing pending callbacks before posting keeps a single lightRunnable chain
					// instead of two polling at once.
					soundView.removeCallbacks(lightRunnable);
					soundView.removeCallbacks(soundSampler);
					soundView.setseuil(lightThreshold);
					legendText.setText(R.string.lightlevel);
					lightPreviewView.setVisibility(View.VISIBLE);
					soundView.postDelayed(lightRunnable, 1000);
					buttonLayout.setVisibility(View.VISIBLE);
					measureButton.setText(startMeasurementText);
					lightButton.setText(lightCalibrationText);
				    soundButton.setText(soundCalibrationText);
					titleText.setText(autoTitleText);
					soundView.setseuil(lightThreshold);
				}
			}
				
			}
    		
    	});
    	
    	// From idle this opens light calibration; in either calibration mode it serves as the back
    	// button to idle.
    	lightButton.setOnClickListener(new OnClickListener(){
			
			public void onClick(View v) {
				
				if(mode == 0)  //Light button
				{
					mode = 1;	
					lightPreviewView.setVisibility(View.VISIBLE);
					measureButton.setVisibility(View.GONE);
					lightButton.setText(backText);
					soundButton.setText(soundCalibrationText);
					coefEditText.setVisibility(View.VISIBLE);
					coefLabel.setVisibility(View.VISIBLE);
					titleText.setText(lightCalibrationText);
					coefEditText.setText(String.valueOf(lightCoef));
					soundView.setseuil(lightThreshold);
					legendText.setText(R.string.lightlevel);
				}
				else
				{
					if((mode == 1)||(mode == 2))
					{
						// Only sound calibration has the microphone running.
						if(mode == 2)soundMeter.stop();
						mode = 0;
						soundView.removeCallbacks(lightRunnable); 
						soundView.removeCallbacks(soundSampler);
						lightPreviewView.setVisibility(View.VISIBLE);
						soundView.postDelayed(lightRunnable, 1000);
						buttonLayout.setVisibility(View.VISIBLE);
						measureButton.setVisibility(View.VISIBLE);
						measureButton.setText(startMeasurementText);
						lightButton.setText(lightCalibrationText);
					    soundButton.setText(soundCalibrationText);
						titleText.setText(autoTitleText);
						soundView.setseuil(lightThreshold);
						legendText.setText(R.string.lightlevel);
						coefEditText.setVisibility(View.GONE);
						coefLabel.setVisibility(View.GONE);
					}
				}
			}
    		
    	});
    	
    	// From idle or light calibration it enters sound calibration and starts audio; in sound
    	// calibration it returns to light calibration.
    	soundButton.setOnClickListener(new OnClickListener(){
			
			public void onClick(View v) {
				
				if(mode == 0) //sound button
				{
					mode = 2;
					// The preview is hidden while the microphone is calibrated.
					lightPreviewView.setVisibility(View.GONE);
					measureButton.setVisibility(View.GONE);
					lightButton.setText(backText);
					soundButton.setText(lightCalibrationText);
					titleText.setText(soundCalibrationText);
					coefEditText.setVisibility(View.VISIBLE);
					coefLabel.setVisibility(View.VISIBLE);
					coefEditText.setText(String.valueOf(soundCoef));
					soundView.setseuil(soundThreshold);
					legendText.setText(R.string.soundlevel);
					startSoundMeasurement();
				}
				else
				{
					if(mode == 1)
					{
						mode = 2;
						lightPreviewView.setVisibility(View.GONE);
						measureButton.setVisibility(View.GONE);
						lightButton.setText(backText);
						soundButton.setText(lightCalibrationText);
						titleText.setText(soundCalibrationText);
						coefEditText.setText(String.valueOf(soundCoef));
						soundView.setseuil(soundThreshold);
						legendText.setText(R.string.soundlevel);
						startSoundMeasurement();
					}
					else
					{
						// In sound calibration the same button goes back to light calibration.
						if(mode == 2)
						{
							soundMeter.stop();
							mode = 1;	
							lightPreviewView.setVisibility(View.VISIBLE);
							measureButton.setVisibility(View.GONE);
							lightButton.setText(backText);
							soundButton.setText(soundCalibrationText);
							titleText.setText(lightCalibrationText);
							soundView.removeCallbacks(lightRunnable); 
							soundView.removeCallbacks(soundSampler);
							coefEditText.setText(String.valueOf(lightCoef));
							soundView.setseuil(lightThreshold);
							legendText.setText(R.string.lightlevel);
							soundView.postDelayed(lightRunnable, 1000);
						}
					}
				}
				
			}
    	});
    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.layoutsurface);
    	layout.addView(lightPreviewView);
    	lightPreviewView.setphotoonly(photoOnly);
    	// Detection acts only in mode 3; every mode except 5 still vibrates.
    	lightPreviewView.setOnLightListener(new CameraLightView.OnLightListener(){

			public void onLightDetected() 
			{
				if(mode!=5)
				{
					if(mode == 3)
					{
						if(photoOnly)
						{
							mode = 5;
							// Each non-null saved frame gets the subtitle overlay and a file named
							// by month, day, hour, minute and second plus its index; the frame at
							// index 2 is shown.
							final Bitmap[] savedBitmaps = lightPreviewView.getbitmapsaved();
							imageView.setImageBitmap(savedBitmaps[2]);
							lightPreviewView.setVisibility(View.GONE);
							for(int i = 0; i < savedBitmaps.length; i++)
		    				{	
								 if(savedBitmaps[i]!=null)
								 {
			    				 ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			    				 overlayBitmap(savedBitmaps[i],subtitleBitmap).compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		    			         // Dashes only, as for a single photo: FAT storage refuses colons.
		    			         SimpleDateFormat s = new SimpleDateFormat("MM-dd-HH-mm-ss");
		    	    		     File extfolder = new File(Environment.getExternalStorageDirectory() + File.separator + "LightningLocator" + File.separator);
		    	    		     extfolder.mkdirs(); 
		    	    		     String sfile = s.format(new Date()) + "-" + String.valueOf(i) + ".jpg";
								
		    	    		     lastImagePath = extfolder + File.separator + sfile;
		    	    		     File file = new File(lastImagePath);
		    			         try 
		    			         {
			    			         file.createNewFile();
			                         try (FileOutputStream fo = new FileOutputStream(file)) {
			                             fo.write(bytes.toByteArray());
			                         }
			    					 try
			    					 {
			    						 MediaScannerConnection.scanFile(getApplicationContext(), new String[] { lastImagePath }, null, null); 
			    					 }
			    					 catch(Exception e)
			    					 {
			    						
			    					 }
			                         
			                      } 
			                      catch (java.io.IOException e) 
			                      {
			                          e.printStackTrace();
			                      }
								 }
		    				
		    				}
							Toast.makeText(getApplicationContext(), photosTakenMessage,
				            Toast.LENGTH_LONG).show();	
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			    			Editor editor = prefs.edit();
			    			int nb = prefs.getInt("nbphoto",0);
			    			// The photo counter rises by 5 whatever number of frames were
			    			// non-null.
			    			editor.putInt("nbphoto", nb+5); 
			    			editor.commit();
			    			setResult(RESULT_OK);
			    			finish();
						}
						else
						{
							// The tick counter starts before the photo is written, so file I/O
							// time is inside the measured interval.
							distanceCount = 0;
							measureTimer = new Timer();
							measureTimer.scheduleAtFixedRate(new DistanceCounterTask(),10,10);	
						imageView.setImageBitmap(lightPreviewView.getbitmap());
						lightPreviewView.setVisibility(View.GONE);
						if (preferences.getBoolean("savepic", true)) {
							ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							overlayBitmap(lightPreviewView.getbitmap(), subtitleBitmap).compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		    			    SimpleDateFormat s = new SimpleDateFormat("MM-dd-HH-mm-ss");
		    	    		File extfolder = new File(Environment.getExternalStorageDirectory() + File.separator + "LightningLocator" + File.separator);
		    	    		extfolder.mkdirs(); 
		    		        String sfile = s.format(new Date()) + ".jpg";
		    				lastImagePath = extfolder + File.separator + sfile;
		    				File file = new File(lastImagePath);
		    				try 
		    				{
								file.createNewFile();
		                        try (FileOutputStream fo = new FileOutputStream(file)) {
		                            fo.write(bytes.toByteArray());
		                        }
		                        // The last image path goes to the separate "mypreffiles" store,
		                        // and only after the write succeeded.
		                        SharedPreferences historyPreferences = getSharedPreferences("mypreffiles",MODE_PRIVATE);
		        				Editor editor = historyPreferences.edit();
		        				editor.putString("lastimage", lastImagePath);
		        				editor.commit();
		                    } catch (java.io.IOException e) 
		                    {
		                        e.printStackTrace();
		                    }
		    				
						}
						// Mode 4 is outside lightRunnable's condition, and startSoundMeasurement
						// also removes it, so light polling stops here.
						mode = 4;
						soundView.setseuil(soundThreshold);
						legendText.setText(R.string.soundlevel);
						startSoundMeasurement();
						titleText.setText(soundDetectionText);
						// Read even when expert mode hid the compass.
						orientation = compassView.getNorthOrientation();
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		    			Editor editor = prefs.edit();
		    			int nb = prefs.getInt("nbphoto",0);
		    			editor.putInt("nbphoto", nb+1); 
		    			editor.commit();
						}
					}
					if(vibrateEnabled) vibrator.vibrate(300);
				}
			}});
    	// First light poll one second after setup; later polls chain themselves.
    	soundView.postDelayed(lightRunnable, 1000);
    }
    
    /**
     * measureTimer exists only if a flash was detected; any exception from cancel, including a
     * null timer, is ignored.
     */
    @Override
	protected void onDestroy() 
    {
		super.onDestroy();
		try
		{
			measureTimer.cancel();
		}
		catch(Exception e)
		{
			
		}
	}

    /**
     * Order: slider and legend switch to sound, audio starts, light polling is removed, sampling
     * begins after 50 ms, the action listener is installed after 500 ms, and the bar resets to 0.
     */
    private void startSoundMeasurement()
    {
    	soundView.setseuil(soundThreshold);
		legendText.setText(R.string.soundlevel);
		soundMeter.start();
		soundView.removeCallbacks(lightRunnable);
		soundView.postDelayed(soundSampler, 50);
		soundView.postDelayed(actionRunnable, 500);
		soundView.setLevel(0f);
    }
    
    @Override
	public void onRequestPermissionsResult(int requestCode,
          String permissions[], int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      switch (requestCode) {
        // Any refusal shows a toast and closes the activity, since setupViews never runs.
        case 31880: {
          // Camera, microphone and storage must all be granted.
          if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
            && grantResults[1] == PackageManager.PERMISSION_GRANTED
            && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
        	  setupViews();
          } else {
            Toast.makeText(getApplication(), "Permission required", Toast.LENGTH_LONG).show();
            finish();
          }
          return;
        }
      }
    }
    
    @Override
    protected void onResume() 
    {
		super.onResume();
		if(sensorManager != null)
		{
			// sensorManager is set only in expert mode, so non-expert runs register nothing.
			sensorManager.registerListener(orientationListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
    
    @Override
	protected void onStop()
    {
		super.onStop();
		// Stops orientation updates and audio when hidden; an exception from stopping the meter is
		// ignored.
		if(sensorManager != null)sensorManager.unregisterListener(orientationListener);
		try
		{
			soundMeter.stop();
		}
		catch(Exception e)
		{
			
		}
	}

}
