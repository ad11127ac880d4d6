/*
 * Robolectric tests of the map screen, run with native graphics, a geocoder shadow and a local
 * weather server that is started from the settings before each test and stopped after it. setUp
 * grants location permissions and stores position 48.86, 2.35 at 15 °C. The tests cover drawing
 * from the history, drawing the extras when history is off with a camera that fits them, cycling
 * and saving the map type, storing location fixes and refreshing the weather on a far one, the
 * offline toast, and geocoding the address setting. map fetches the GoogleMap through getMapAsync
 * and idles so the callback has run.
 */
package com.jalronix.android.foudre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GMapActivityTest.ShadowTestGeocoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // labels need real text measurement
public class GMapActivityTest {
    private static final String EMPTY = "0:01:02:03:04:05:06:07:08:09:010:";
    private Application app;
    private SharedPreferences settings;
    private WeatherServer server;

    /** A geocoder that knows one address. */
    @Implements(Geocoder.class)
    public static class ShadowTestGeocoder {
        /**
         * Makes Geocoder.isPresent return true in these tests.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Replaces the listener form of getFromLocationName. "Lyon" yields one address at 45.76,
         * 4.84, "Atlantis" hands the listener null, and any other name gets an empty list.
         */
        @Implementation
        protected void getFromLocationName(String name, int max, double a, double b, double c, double d,
                Geocoder.GeocodeListener listener) {
            List<Address> found = new ArrayList<>();
            if (name.equals("Lyon")) {
                Address address = new Address(Locale.FRANCE);
                address.setLatitude(45.76);
                address.setLongitude(4.84);
                found.add(address);
            }
            // No backend answers "Atlantis": the lookup gives null.
            listener.onGeocode(name.equals("Atlantis") ? null : found);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        settings = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The tests below expect "temperature" to change from "15" only after a weather update, to
        // "24" or "17".
        settings.edit().putFloat("lat", 48.86f).putFloat("lng", 2.35f).putString("temperature", "15").commit();
        server = WeatherTaskTest.startWeatherServer(settings);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Activity open(Intent intent) {
        Activity activity = Robolectric.buildActivity(GMapActivity.class, intent).setup().get();
        // Lets work posted during setup, such as map callbacks and toasts, run before the test
        // looks.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private GoogleMap map(Activity activity) {
        // The one-element array lets the lambda store the map. It stays null if the callback has
        // not run by the idle below.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    /**
     * Titles joined with ';'. A null title appears as "null", as StringBuilder.append writes it.
     */
    private String titles(GoogleMap map) {
        StringBuilder titles = new StringBuilder();
        for (MarkerOptions marker : map.getMarkers())
            titles.append(marker.getTitle()).append(';');
        return titles.toString();
    }

    @Test
    public void historyDrawsTheRecentStrikesOnly() {
        // Times are in seconds. Slots 0 and 4 are now, slot 1 is 5 min old and slot 3 three hours
        // old, while slot 2 holds 0 in both strings. Slot 4 is as new as slot 0, yet the expected
        // markers leave it out.
        long now = System.currentTimeMillis() / 1000;
        app.getSharedPreferences("mypreffiles", Context.MODE_PRIVATE).edit()
                .putString("valeurs", "0:20021:30002:03:20004:50005:06:07:08:09:010:")
                .putString("milis", "0:" + now + "1:" + (now - 300) + "2:03:" + (now - 3 * 3600) + "4:" + now
                        + "5:06:07:08:09:010:")
                .putString("direc", "0:90.01:0.02:0.03:0.04:0.05:0.06:0.07:0.08:0.09:0.010:")
                .putString("exp", "0:true1:false2:false3:false4:false5:false6:false7:false8:false9:false10:").commit();
        Activity activity = open(new Intent(app, GMapActivity.class));
        GoogleMap map = map(activity);

        // Newest (directed: arc, highlight, marker), the one 5 min old (circle, label), the position.
        assertEquals("2002 Metre;null;" + activity.getString(R.string.etesici) + ";", titles(map));
        assertEquals(3, map.getPolylines().size());
        // The second polyline must have alpha 200 and the colour 0, 60, 255.
        assertEquals(Color.argb(200, 0, 60, 255), map.getPolylines().get(1).getColor());
        // Direction 90 is east, so the newest strike's marker must lie more than 0.01° east of
        // longitude 2.35.
        assertTrue(map.getMarkers().get(0).getPosition().longitude > 2.35 + 0.01);
        ViewGroup layout = activity.findViewById(R.id.layoutmap);
        // The ad view is expected as the layout's last child, and the map fragment must have been
        // laid out with a non-zero height.
        assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.map).getView().getHeight() > 0);
    }

    @Test
    public void withoutHistoryTheStrikeFromTheExtrasIsDrawnAndTheCameraFitsIt() {
        // With "histmap" off, only the strike from the extras is drawn. Slot 0 of "exp" is "true",
        // as in the history test.
        settings.edit().putBoolean("histmap", false).commit();
        app.getSharedPreferences("mypreffiles", Context.MODE_PRIVATE).edit()
                .putString("exp", "0:true1:false2:false3:false4:false5:false6:false7:false8:false9:false10:").commit();
        Activity activity = open(new Intent(app, GMapActivity.class).putExtra("distance", 8330).putExtra("direction", 0f));
        GoogleMap map = map(activity);

        assertEquals("8330 Metre;" + activity.getString(R.string.etesici) + ";", titles(map));
        PolylineOptions arc = map.getPolylines().get(0);
        // 8330 m is 8.33 km, and at 111.11 km per degree of latitude point 200 of the arc must sit
        // at about 48.86 + 0.075, due north for direction 0.
        assertEquals(48.86 + 8.33 / 111.11, arc.getPoints().get(200).latitude, 0.001);
        LatLngBounds bounds = map.getCameraUpdate().bounds;
        // The camera bounds reach 0.09° on each side, a little beyond the 0.075° radius.
        assertEquals(48.86 - 0.09, bounds.southwest.latitude, 0.001);
        assertEquals(48.86 + 0.09, bounds.northeast.latitude, 0.001);
    }

    @Test
    public void mapTypeButtonCyclesAndIsSaved() {
        // Only create runs, so the map has not been delivered when the first tap below happens.
        Activity activity = Robolectric.buildActivity(GMapActivity.class, new Intent(app, GMapActivity.class)).create().get();
        activity.findViewById(R.id.button1).performClick(); // before the map is delivered: no change
        GoogleMap map = map(activity);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        int[] expected = {GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_NORMAL};
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.button1).performClick();
            assertEquals(expected[i], map.getMapType());
            // For i = 0, 1, 2, (i + 1) % 3 + 1 gives 2, 3, 1, the saved codes for hybrid, terrain
            // and normal.
            assertEquals((i + 1) % 3 + 1, settings.getInt("maptype", 0));
        }
    }

    @Test
    public void farLocationStoresItAndUpdatesTheWeather() {
        open(new Intent(app, GMapActivity.class));
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        // A nearby fix must be stored while the temperature stays "15", meaning no weather update.
        Location near = new Location(LocationManager.GPS_PROVIDER);
        near.setLatitude(48.5);
        near.setLongitude(2.0);
        shadowOf(locationManager).simulateLocation(near);
        ShadowLooper.idleMainLooper();
        assertEquals(48.5f, settings.getFloat("lat", 0), 0.001f);
        assertEquals("15", settings.getString("temperature", ""));

        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS); // past the 5 s update interval
        Location far = new Location(LocationManager.GPS_PROVIDER);
        far.setLatitude(40.7);
        far.setLongitude(-74.0);
        // Stamps the far fix with the current elapsed time, which is after the 6 s idle.
        far.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(far);
        ShadowLooper.idleMainLooper();
        assertEquals(40.7f, settings.getFloat("lat", 0), 0.001f);
        // The far move must fetch the weather again, and the server's answer is stored as "24".
        assertEquals("24", settings.getString("temperature", ""));
    }

    @Test
    public void offlineShowsTheToast() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, opening the map must show the interneterror toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open(new Intent(app, GMapActivity.class));
        assertEquals(app.getString(R.string.interneterror), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addressSettingIsGeocodedWhenGeolocationIsOff() {
        // With geolocation off, the screen is expected to geocode the "adresse" setting.
        settings.edit().putBoolean("geolocalisation", false).putString("adresse", "Lyon").commit();
        open(new Intent(app, GMapActivity.class));
        // Lyon is found: its latitude is stored, the addok toast names it and the temperature
        // becomes "17".
        assertEquals(45.76f, settings.getFloat("lat", 0), 0.001f);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.addok) + "Lyon"));
        assertEquals("17", settings.getString("temperature", ""));

        // An empty result gives the adderror toast and leaves the stored position at Lyon.
        settings.edit().putString("adresse", "Nowhere").commit();
        open(new Intent(app, GMapActivity.class));
        assertEquals(app.getString(R.string.adderror) + "Nowhere", ShadowToast.getTextOfLatestToast());
        assertEquals(45.76f, settings.getFloat("lat", 0), 0.001f);

        // A null result must give the same adderror toast.
        settings.edit().putString("adresse", "Atlantis").commit();
        open(new Intent(app, GMapActivity.class));
        assertEquals(app.getString(R.string.adderror) + "Atlantis", ShadowToast.getTextOfLatestToast());
    }
}
