/*
 * Fetches the current weather in the background for the position stored under "lat" and "lng".
 * doInBackground appends XML mode, metric units and the coordinates to the "weatherserver"
 * setting, parses the answer with SensorXmlHandler and returns its reading, or null on any
 * exception. onPostExecute then runs on the main thread. It toasts an error when no reading or no
 * temperature came back. Otherwise it stores the rounded temperature unless "autoweather" is off,
 * and toasts the reading. The context must be passed to execute, because onPostExecute uses the
 * one doInBackground kept.
 */
package com.jalronix.android.foudre;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.SAXParserFactory;

/**
 * Fetches the current weather at the stored position and keeps its temperature for the distance
 * formula. The service's address is the "weatherserver" setting.
 */
public class WeatherTask extends AsyncTask<Context, Void, WeatherData> {
    /**
     * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it.
     */
    private Context context;

    @Override
    protected WeatherData doInBackground(Context... contexts) {
        context = contexts[0];
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String server = prefs.getString("weatherserver",
                "https://api.openweathermap.org/data/2.5/weather?appid=YOUR_API_KEY");
        try {
            // Missing coordinates default to 0, giving lat=0.0&lon=0.0. The setting must already
            // contain a query string, since every parameter is appended with &.
            URL url = new URL(server + "&mode=xml&units=metric&lat=" + prefs.getFloat("lat", 0)
                    + "&lon=" + prefs.getFloat("lng", 0));
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // SensorXmlHandler matches localName, which only a namespace-aware parser fills in.
            factory.setNamespaceAware(true);
            SensorXmlHandler handler = new SensorXmlHandler();
            InputStream in = url.openStream();
            try {
                // The finally closes the stream whether parsing succeeds or throws.
                factory.newSAXParser().parse(in, handler);
            } finally {
                in.close();
            }
            return handler.getReading();
        } catch (Exception e) {
            // URL, network and parse failures all become null, which onPostExecute reports with
            // the weathererror toast.
            return null;
        }
    }

    @Override
    protected void onPostExecute(WeatherData reading) {
        if (reading == null || reading.getTemperature() == null) {
            Toast.makeText(context, R.string.weathererror, Toast.LENGTH_LONG).show();
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // FoudreActivity reads the temperature with Integer.parseInt, so it is stored whole.
        if (prefs.getBoolean("autoweather", true)) {
            // A reading of "23.6" is stored as "24", and "-0.4" as "0".
            prefs.edit().putString("temperature",
                    String.valueOf(Math.round(Float.parseFloat(reading.getTemperature())))).commit();
        }
        // Shown even when "autoweather" is off. The three values fill the weatherreading
        // placeholders in this order.
        Toast.makeText(context, context.getString(R.string.weatherreading, reading.getTemperature(),
                reading.getHumidity(), reading.getPressure()), Toast.LENGTH_LONG).show();
    }
}
