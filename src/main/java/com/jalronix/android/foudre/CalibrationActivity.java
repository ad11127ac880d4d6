/*
 * Shows a CompassView driven by the device's first orientation sensor, so the compass can be
 * checked against a real heading. onCreate finds the sensor and derives a rotation offset from the
 * display orientation. The listener adds that offset to each azimuth and passes it to the view.
 * The listener is registered in onResume and removed in onStop, so readings arrive only while the
 * screen is in use.
 */
package com.jalronix.android.foudre;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.widget.Button;

import java.util.List;

public class CalibrationActivity extends Activity {

   private CompassView compassView;

   private int orientationOffset;
   private SensorManager sensorManager;
   private Sensor compassSensor;
   private Button backButton;

   /**
    * For an orientation sensor, values[0] is the azimuth in degrees. With rotation 90, a reading
    * of 350 becomes 440, which the view's animation later reduces to 80 by modulo 360.
    */
   private final SensorEventListener sensorListener = new SensorEventListener() {

      public void onSensorChanged(SensorEvent event) {
         compassView.setNorthOrientation(event.values[0] + orientationOffset);
      }

      public void onAccuracyChanged(Sensor sensor, int accuracy) {
      }
   };


   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.calib);
      compassView = (CompassView) findViewById(R.id.compassViewcalib);
      sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

      List<Sensor> compassSensors = sensorManager
            .getSensorList(Sensor.TYPE_ORIENTATION);
      // The offset and the back button are set up only when a sensor exists; otherwise
      // compassSensor stays null.
      if (compassSensors.size() > 0) {
         compassSensor = compassSensors.get(0);
         // Compensation de l’orientation des capteurs
         switch (getWindow().getWindowManager().getDefaultDisplay()
               .getOrientation()) {
            case Surface.ROTATION_90:
               orientationOffset = 90;
               break;
            case Surface.ROTATION_180:
               orientationOffset = 180;
               break;
            case Surface.ROTATION_270:
               orientationOffset = 270;
               break;
            // ROTATION_0 keeps the field's default offset of 0.
            default:
               break;
         }
         backButton = (Button) findViewById(R.id.buttonretourcalib);
         backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               finish();
            }
         });
      }

   }

   protected void onResume() {
      super.onResume();
      // sensorManager is assigned in onCreate, so this check guards only against a failed lookup.
      if (sensorManager != null)
         sensorManager.registerListener(sensorListener, compassSensor,
               SensorManager.SENSOR_DELAY_NORMAL);
   }

   protected void onStop() {
      // Unregistering here pairs with the registration in onResume, so sensor callbacks stop once
      // the activity is hidden.
      super.onStop();
      if (sensorManager != null)
         sensorManager.unregisterListener(sensorListener);
   }

}
