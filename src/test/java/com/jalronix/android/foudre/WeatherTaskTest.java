/*
 * Runs WeatherTask against a local WeatherServer loaded with a stations CSV. Each test points the
 * weatherserver preference at that server and makes AsyncTask work run on the calling thread, so
 * only the task's main-thread steps wait for the looper. The tests check the stored rounded
 * temperature and the toast, both from the Prefs test entry and by direct execution. They also
 * check what is kept when the service is down or automatic weather is off. The last test drives
 * SensorXmlHandler alone with a SAX parser.
 */
package com.jalronix.android.foudre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherTaskTest {
    private Application app;
    private SharedPreferences settings;
    private WeatherServer server;

    /** Starts the weather service stand-in and points the app at it. */
    static WeatherServer startWeatherServer(SharedPreferences settings) throws Exception {
        // The URL below takes its port from getPort, not from the 0 passed in.
        WeatherServer server = new WeatherServer(0, Paths.get("stubs", "weather", "stations.csv"));
        settings.edit().putString("weatherserver",
                "http://127.0.0.1:" + server.getPort() + "/data/2.5/weather?appid=test").commit();
        // With Runnable::run as the executor, every later AsyncTask runs its background step
        // synchronously on the caller's thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return server;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        settings = PreferenceManager.getDefaultSharedPreferences(app);
        // Each test gets its own server, stopped again in tearDown.
        server = startWeatherServer(settings);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Stores the position the task reads, runs the task and idles the main looper, so the stored
     * temperature and the toast are in place before asserting.
     */
    private void updateAt(float lat, float lng) {
        settings.edit().putFloat("lat", lat).putFloat("lng", lng).commit();
        new WeatherTask().execute(app);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsEntryStoresTheNearestStationsRoundedTemperature() {
        settings.edit().putFloat("lat", 45.7f).putFloat("lng", 4.9f).commit();
        Prefs prefs = Robolectric.setupActivity(Prefs.class);
        Preference test = prefs.findPreference("testweather");
        // Clicking testweather runs the same update from the settings screen; 17.2 °C is stored
        // rounded as "17".
        test.getOnPreferenceClickListener().onPreferenceClick(test);
        ShadowLooper.idleMainLooper();
        assertEquals("17", settings.getString("temperature", ""));
        assertEquals("Temperature 17.2 °C, humidity 64 %, pressure 1011 hPa", ShadowToast.getTextOfLatestToast());

        // At 64.1, -21.5 a different station is expected, stored as "-4".
        updateAt(64.1f, -21.5f);
        assertEquals("-4", settings.getString("temperature", ""));
    }

    @Test
    public void unreachableServiceToastsAndKeepsTheTemperature() {
        settings.edit().putString("temperature", "12").commit();
        // With the server stopped the request fails: the earlier "12" stays and the weathererror
        // toast shows.
        server.stop();
        updateAt(45.7f, 4.9f);
        assertEquals("12", settings.getString("temperature", ""));
        assertEquals(app.getString(R.string.weathererror), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manualTemperatureIsKeptWhenAutoWeatherIsOff() {
        // With autoweather false the reading is still fetched and shown in the toast, but the
        // manually entered "12" is not overwritten.
        settings.edit().putBoolean("autoweather", false).putString("temperature", "12").commit();
        updateAt(45.7f, 4.9f);
        assertEquals("12", settings.getString("temperature", ""));
        assertEquals("Temperature 17.2 °C, humidity 64 %, pressure 1011 hPa", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void handlerReadsOnlyItsElementsAndStartsAFreshReadingPerDocument() throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        SensorXmlHandler handler = new SensorXmlHandler();
        // The city and wind elements also carry value attributes; the asserted temperature 5.5 and
        // pressure 990 show that only the handler's own elements are read.
        parser.parse(new ByteArrayInputStream(("<current><city name=\"x\" value=\"1\"/><temperature value=\"5.5\"/>"
                + "<humidity value=\"40\"/><pressure value=\"990\"/><wind value=\"3\"/></current>")
                .getBytes(StandardCharsets.UTF_8)), handler);
        assertEquals("5.5", handler.getReading().getTemperature());
        assertEquals("990", handler.getReading().getPressure());

        // A second document holding only humidity, parsed with the same handler, yields no
        // temperature, so each document starts a new reading rather than adding to the last.
        parser.parse(new ByteArrayInputStream("<current><humidity value=\"41\"/></current>"
                .getBytes(StandardCharsets.UTF_8)), handler);
        assertNull(handler.getReading().getTemperature());
        assertEquals("41", handler.getReading().getHumidity());
    }
}
