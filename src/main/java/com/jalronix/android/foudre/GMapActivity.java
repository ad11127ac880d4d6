/*
 * Shows the user's position on a Google map together with recent lightning strikes, each drawn as
 * a ring or sector at its distance and bearing and labelled with a marker. onCreate loads display
 * settings and the strike passed in the intent, then fixes the position either from location
 * providers (after a permission check) or by geocoding a saved address. initMap fetches the map
 * asynchronously and setupMap picks the map type, fits the camera once and calls refreshMap.
 * refreshMap clears the map and redraws from the shared fields and from a ten-entry strike history
 * kept in preferences, and it runs again on location changes and, in history mode, every five
 * seconds. The position is written back to preferences on every fix, and a jump of over 300 km can
 * start a weather update.
 */
package com.jalronix.android.foudre;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Also the listener for location providers; onLocationChanged moves the centre of everything
 * drawn, and the provider callbacks switch updates between GPS and network.
 */
public class GMapActivity extends FragmentActivity implements LocationListener {

    /**
     * Activity-level map type code: 1 normal, 2 hybrid, 3 terrain. It is persisted under "maptype"
     * and is not a GoogleMap constant, so setupMap and the button listener translate it.
     */
    private int mapType;
    /**
     * Centre of all drawing, in degrees; it starts from the stored "lat"/"lng" floats and is
     * replaced by geocoding or by each location fix.
     */
    private double latitude = 0.0D;
    private double longitude = 0.0D;
    /**
     * Distance of the strike passed in the intent, in metres; the drawing code divides it by 1000
     * for km, and it also sizes the first camera bounds.
     */
    private int distance;
    /**
     * Bearing of the intent's strike in degrees, converted to radians before drawing.
     */
    private double direction;
    private String normalLabel;
    private String satelliteLabel;
    private String terrainLabel;
    private String timeUnitLabel;
    private String shortMinuteUnit;
    private String distanceUnit;
    private String currentPositionTitle;
    /**
     * Small strike icon, used alone for distance markers and stacked above a time label in
     * drawRange's mode 4.
     */
    private Bitmap markerIcon;
    /**
     * 12 dp expressed in pixels for the current screen, so labels keep the same physical size on
     * any density.
     */
    private float labelTextSize;
    /**
     * Set only in onCreate's online branch, so it stays false when no network was found and
     * onResume then starts no location updates.
     */
    private boolean geolocationEnabled;
    private LocationManager locationManager;
    private GoogleMap map;
    private Button mapTypeButton;
    private Button exitButton;
    /**
     * Rounded km between the previously stored position and the new one, compared with 300 to
     * decide on a weather refresh.
     */
    private int distanceGapKm;
    /**
     * Parallel arrays filled by refreshMap's history branch; index 0 is the newest strike. values
     * holds metres, timestamps milliseconds, directions degrees.
     */
    private int[] values = new int[10];
    private long[] timestamps = new long[10];
    private double[] directions = new double[10];
    /**
     * True for entries that carry a bearing and are drawn as a sector with a marker rather than a
     * plain full ring.
     */
    private Boolean[] expanded = new Boolean[10];

    /**
     * Self-rescheduling refresher started from onCreate in history mode, so elapsed-time labels
     * and old strikes update without any new location fix.
     */
    private Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            try {

                // The map arrives asynchronously; until then a tick only reschedules.
                if (GMapActivity.this.map != null) {
                    GMapActivity.this.refreshMap();
                }

                // Reposts through the exit button's handler every 5000 ms. An exception from
                // refreshMap skips this line, and the cycle then ends.
                GMapActivity.this.exitButton.postDelayed(GMapActivity.this.refreshTask, 5000L);
            } catch (Exception e) {
                // ignored
            }
        }
    };

    /**
     * Great-circle (haversine) distance in whole km on a sphere of radius 6371 km. Example:
     * (48.86, 2.35) to (45.76, 4.84) gives about 392, so that move would pass the 300 km weather
     * threshold.
     */
    private int distanceKm(double lat1, double lon1, double lat2, double lon2) {
        int r = 6371;
        // Angle differences in radians; the cosines of both latitudes scale the longitude term for
        // the narrowing of meridians.
        double latRad = Math.toRadians(lat1 - lat2);
        double lonRad = Math.toRadians(lon1 - lon2);
        double a = Math.sin(latRad / 2) * Math.sin(latRad / 2)
                + Math.sin(lonRad / 2) * Math.sin(lonRad / 2) * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        // Central angle in radians; atan2 stays accurate for both very short and very long
        // separations.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        // Arc length in km rounded to the nearest integer, so gaps under 0.5 km give 0.
        return (int) Math.round(r * c);
    }

    /**
     * Puts the top bitmap above the bottom one on a canvas as wide as the wider of the two and as
     * tall as both together, centring the narrower one horizontally.
     */
    private Bitmap stackBitmaps(Bitmap top, Bitmap bottom) {
        float offsetWidthCenter;
        int widthStack = top.getWidth() > bottom.getWidth() ? top.getWidth() : bottom.getWidth();

        Bitmap stackedBitmap = Bitmap.createBitmap(widthStack, top.getHeight() + bottom.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(stackedBitmap);

        // When the top image is the wider one, the bottom image is shifted right by half the width
        // difference; otherwise the top image gets the shift.
        if (top.getWidth() > bottom.getWidth()) {
            offsetWidthCenter = ((float) (top.getWidth() - bottom.getWidth())) / 2;
            canvas.drawBitmap(top, 0, 0, null);
            canvas.drawBitmap(bottom, offsetWidthCenter, top.getHeight(), null);
        } else {
            offsetWidthCenter = ((float) (bottom.getWidth() - top.getWidth() - 10)) / 2;
            canvas.drawBitmap(top, offsetWidthCenter, 0, null);
            canvas.drawBitmap(bottom, 0, top.getHeight(), null);
        }

        return stackedBitmap;
    }

    /**
     * Draws the text onto a translucent light-cyan rectangle sized to the text, giving a custom
     * marker icon.
     */
    private Bitmap createLabelBitmap(String texte, float textSize, int color) {

        // Get text dimensions
        Paint textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setColor(color);
        // Width is the measured text width plus 10 %, rounded. The text is drawn 5 % of that width
        // in from the left, so the extra 10 % becomes equal left and right margins.
        int textWidth = (int) (textPaint.measureText(texte) * 1.1f + 0.5f);

        // The ascent is negative above the baseline, so its negation plus 10 % gives the space
        // above the baseline.
        int textHeight = (int) ((-textPaint.ascent()) * 1.1f + 0.5f);

        // Baseline sits at the bottom of the ascent area; the descent is then added below it for
        // the full bitmap height.
        float baseline = textHeight;
        textHeight = (int) (textHeight + textPaint.descent() + 0.5f);

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        // Create a bitmap
        Bitmap label = Bitmap.createBitmap(textWidth, textHeight, conf);
        Canvas canvas = new Canvas(label);

        // Draw background
        canvas.drawARGB(200, 160, 255, 255);

        // Draw text to canvas
        canvas.drawText(texte, textPaint.measureText(texte) * 0.05f, baseline, textPaint);

        return label;
    }

    /**
     * Builds a polyline arc of radius distance km around center, spanning angle radians centred on
     * direction. Bearings are measured clockwise from north, because the latitude offset uses cos
     * and the longitude offset uses sin.
     */
    private PolylineOptions buildRangeArc(LatLng center, double distance, double direction, double angle, int color, int stroke) {
        // Half of the full span, so the sweep runs from direction minus this to direction plus
        // this.
        double angleRad = angle / 2;
        // 200 steps per half span, so each arc has about 401 points whatever its size; a full
        // circle (angle 2π) uses the same count as a 60° sector.
        double step = angleRad / 200;

        double centerLatitude = center.latitude;
        double centerLongitude = center.longitude;

        /*
        Kilometres per degree of latitude
         */
        double deg111km = 111.11d;

        double polylinePathLatitudes;
        double polylinePathLongitudes;

        // Degrees of longitude per km at this latitude: 1 / (111.11 × cos lat). At 45° that is
        // about 0.0127 °/km, against 0.009 °/km for latitude.
        double homotetyx = 1 / (deg111km * Math.cos(Math.toRadians(centerLatitude)));
        double homotetyy = 1;
        int heightWidthRatio = 1;
        PolylineOptions path = new PolylineOptions();
        path.color(color);
        path.width(stroke);

        // For angle 2π the sweep covers direction−π to direction+π, closing the ring.
        for (double alpha = direction - angleRad; alpha <= direction + angleRad; alpha += step) {

            // Flat-plane approximation: km north and east of the centre converted separately to
            // degrees; this holds for the short ranges drawn here.
            polylinePathLatitudes = centerLatitude + distance * Math.cos(alpha) * homotetyy * (1 / deg111km);
            polylinePathLongitudes = centerLongitude + distance * Math.sin(alpha) * homotetyx * heightWidthRatio;

            /*
             * Add a point on polyline
             */
            path.add(new LatLng(polylinePathLatitudes, polylinePathLongitudes));
        }
        return path;
    }

    /**
     * Obtains the location manager and, if either location permission is held, asks GPS for
     * updates at most every 5000 ms or 5 m. Network updates are added only when that provider is
     * enabled. Both deliver to onLocationChanged.
     */
    private void startLocationUpdates() {
        /*
         * get location manager
         */
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        /*
         * check for geolocations permissions
         */
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            /*
             * request last location update and add listener
             */
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, this);

            // isProviderEnabled is checked so that updates are not requested from a disabled
            // network provider.
            if (locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, this);
            }

            // The confirmation toast is shown only when updates were requested, not when
            // permission is missing.
            String startLocation = this.getString(R.string.geoactiv);
            Toast.makeText(
                    this.getApplicationContext(), startLocation,
                    Toast.LENGTH_SHORT).show();
            Toast.makeText(
                    this.getApplicationContext(), startLocation,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Draws one strike at distance km and direction radians from center. A non-zero angle draws an
     * arc; enlarge adds a highlight line; drawMode picks the marker. Mode 1 gives no marker, 2 the
     * icon with a distance title, 3 a text label of detail, and 4 the icon stacked over that
     * label.
     */
    private void drawRange(LatLng center, double distance, double direction,
                            double angle, String detail, boolean enlarge, int drawMode) {
        double latitudeMarker;
        double longitudeMarker;
        double homotetyx;
        int shownDistance;

        /*
         * draw range area in a sector delimiting by angle and PI for a circle
         */
        if (angle != 0) {
            // Wide translucent cyan arc, 10 px; angle 0 skips arcs so that only the marker is
            // drawn.
            map.addPolyline(buildRangeArc(center, distance, direction, angle,
                    Color.argb(110, 60, 255, 255), 10));
            // A thinner, more opaque blue line is drawn over the same arc so that the newest
            // strike stands out.
            if (enlarge) { // bigger and stroke range to highlight most recent storm strike
                map.addPolyline(buildRangeArc(center, distance, direction, angle,
                        Color.argb(200, 0, 60, 255), 4));
            }
        }

        /*
         * put marker on map for each strike deal considering homotety for projection on a planar
         */
        double deg111km = 111.11d; // kilometres per degree
        // Marker goes at the point of the arc lying on the strike bearing, using the same planar
        // conversion as buildRangeArc.
        latitudeMarker = center.latitude + distance * Math.cos(direction) * (1 / deg111km);
        // Longitude degrees per km at the centre latitude, as in buildRangeArc.
        homotetyx = 1 / (deg111km * Math.cos(Math.toRadians(center.latitude)));
        longitudeMarker = center.longitude + distance * Math.sin(direction) * homotetyx;
        LatLng myLocation = new LatLng(latitudeMarker, longitudeMarker);

        // The unit string saved in settings is compared with the localised metre label; any other
        // value is treated as feet. Example: 2.5 km shows as 2500 with metres, or 2.5 × 1000 ×
        // 3.33 = 8325 with the other unit.
        if (distanceUnit.contentEquals(getString(R.string.Metre))) { // if metre unit

            // km to metres
            shownDistance = Math.round((float) (1000 * distance));

        } else {

            // km to feet
            shownDistance = Math.round((float) (1000 * distance * 3.33));

        }

        // Values outside 1–4 add no marker, though the arc is still drawn.
        switch (drawMode) {

            case 1: // range only, no marker
                break;

            // The icon's tip sits at 95 % of its height, so anchoring there puts the tip on the
            // strike position; the distance appears only when the marker is tapped.
            case 2: // distance label

                String distanceLabel = String.valueOf(shownDistance) + " " + distanceUnit;

                map.addMarker(new MarkerOptions().title(distanceLabel)
                        .icon(BitmapDescriptorFactory.fromBitmap(markerIcon))
                        .anchor(0.5f, 0.95f) // Centers the marker horizontally (0.5) and vertically (0.95)
                        .position(myLocation));

                break;

            // Used by the history view, where detail is the elapsed-time text; the label is
            // centred on the strike point.
            case 3: // elapsed time label

                Bitmap labelMarker = createLabelBitmap(detail,
                        labelTextSize,
                        Color.rgb(0, 49, 207));

                /*
                 * write label
                 */

                map.addMarker(new MarkerOptions().position(myLocation)
                        .icon(BitmapDescriptorFactory.fromBitmap(labelMarker))
                        .anchor(0.5f, 0.5f)); // Centers the marker horizontally (0.5) and vertically (0.5)

                break;

            // The icon takes the upper part of the stacked bitmap, and anchoring at 70 % height
            // brings it near the strike point while the label hangs below.
            case 4: // stack bitmaps → icon + elapsed time label, distance as title

                Bitmap labelMarkerStack = createLabelBitmap(detail,
                        labelTextSize,
                        Color.rgb(0, 49, 207));
                // markerIcon goes on top and the label below, so the time text sits under the
                // strike icon.
                Bitmap stackedBitmap = stackBitmaps(markerIcon, labelMarkerStack);

                /*
                 * write label
                 */

                map.addMarker(new MarkerOptions().title(String.valueOf(shownDistance) + " " + distanceUnit)
                        .icon(BitmapDescriptorFactory.fromBitmap(stackedBitmap))
                        .anchor(0.5f, 0.7f) // Centers the marker horizontally (0.5) and vertically (0.7).
                        .position(myLocation));
                break;

        }
    }

    /**
     * Requests only GPS updates every 5000 ms or 10 m. It relies on locationManager having been
     * set by startLocationUpdates or onResume.
     */
    private void requestGpsUpdates() {
        /*
         * check for geolocations permissions
         */
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 5000, 10, this);
        }
    }

    /**
     * Network counterpart of requestGpsUpdates, with the same 5000 ms / 10 m limits and the same
     * need for locationManager.
     */
    private void requestNetworkUpdates() {
        /*
         * check for geolocations permissions
         */
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 5000, 10, this);
        }
    }

    /**
     * Removes every update request registered for this listener, from GPS and network alike; the
     * callers use this before re-registering a single provider.
     */
    private void stopLocationUpdates() {
        /*
         * check for geolocations permissions
         */
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // locationManager must already be set; onPause wraps this call in a catch for
            // exceptions.
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Requests the map only while none is held; onMapReady stores it and runs setupMap. Because
     * onCreate and onResume both call this, a map already delivered is not fetched again.
     */
    private void initMap() {

        // The fragment with id map must be in the layout set by onCreate, or the cast call fails.
        if (this.map == null) {
            ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // From here the refresher and onLocationChanged begin drawing, since both
                    // check this field for null.
                    GMapActivity.this.map = googleMap;

                    if (GMapActivity.this.map != null) {
                        GMapActivity.this.setupMap();
                    }
                }
            });
        }
    }

    /**
     * One-time map preparation: clears overlays, applies the stored type, registers a single
     * camera fit and draws the current strikes.
     */
    private void setupMap() {

        // Clears whatever a previous map session left before anything is drawn.
        map.clear();

        /*
         * set map type, the button shows the next map type
         * (stored map type: 1 normal, 2 hybrid, 3 terrain)
         */

        switch (mapType) {

            // The button shows the type a tap will switch to, matching the cycle in onCreate's
            // click listener. Codes other than 1–3 leave both the map and the button as they are.
            case 1:
                mapTypeButton.setText(satelliteLabel);
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 2:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                mapTypeButton.setText(terrainLabel);
                break;
            case 3:
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                mapTypeButton.setText(normalLabel);
                break;
        }

        /*
         * zoom on range area and center camera on location
         */

        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            // newLatLngBounds with padding needs a laid-out map, so the fit is done at the first
            // camera change rather than directly in setupMap.
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

                // Degrees of longitude per km at the current latitude; the latitude side uses the
                // constant 0.009000090 °/km, which is 1/111.11.
                double lonDegPerKm = 1 / (111.11 * Math.cos(Math.toRadians(latitude)));
                // metres to km, divided by 0.833 for margin
                LatLng southwest = new LatLng(latitude
                        - (distance / 833.0d * 0.00900009000090001d), longitude
                        - ((distance / 833.0d) * lonDegPerKm));
                // distance is in metres, so distance / 833 equals km / 0.833, about 1.2 times the
                // strike distance. Example: 5000 m gives 6.0 km each side, about 0.054° of
                // latitude, so the strike fits inside the view with a margin.
                LatLng northeast = new LatLng(latitude
                        + ((distance / 833.0d) * 0.00900009000090001d), longitude
                        + ((distance / 833.0d) * lonDegPerKm));

                // Moves the camera to the box with 10 px padding; it is centred on the stored
                // position, not on the strike.
                map.moveCamera(CameraUpdateFactory
                        .newLatLngBounds(new LatLngBounds(southwest, northeast), 10));
                // Removing the listener makes the fit happen only once, so the user's later pans
                // and zooms are kept.
                map.setOnCameraChangeListener(null); // move camera only once

            }
        });

        // Draws the strikes and the position marker immediately, without waiting for the
        // refresher.
        refreshMap();
    }

    /**
     * Redraws everything from the shared fields and the stored history. In single mode it shows
     * the intent's strike; in history mode ("histmap") it shows recent stored strikes within a
     * time limit. Both branches clear the map first, and the position marker is always added last.
     */
    private void refreshMap() {

        // Settings are read again on each call, so option changes take effect at the next refresh.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        LatLng myCoordinates = new LatLng(latitude, longitude);

        /*
        get widget storm strikes data, first index is the most recent
         */
        final String PREFS_NAME = "mypreffiles";
        // Private history file filled elsewhere. Each string holds ten entries as
        // "<index>:<value>" followed by the next index, ending with "10:". The defaults give every
        // entry the value "0", which the drawing loop skips as empty.
        SharedPreferences historyPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        final String distancesString = historyPreferences.getString("valeurs", "0:01:02:03:04:05:06:07:08:09:010:");
        final String timestampsString = historyPreferences.getString("milis", "0:01:02:03:04:05:06:07:08:09:010:");
        final String directionsString = historyPreferences.getString("direc", "0:01:02:03:04:05:06:07:08:09:010:");
        final String expandedString = historyPreferences.getString("exp", "0:01:02:03:04:05:06:07:08:09:010:");

        // Entry 0 is the newest strike; "0:true1:" is the encoding for that entry being expanded.
        boolean expand = expandedString.contains("0:true1:"); // current strike

        // Single mode: only the intent's strike, using its distance and direction fields.
        if (!settings.getBoolean("histmap", true)) { // if widget option not history then only draw last strike

            /*
             * remove marker and draw only the most recent spotted deal
             */
            map.clear();

            double directionRad = Math.toRadians(direction);

            // The "affichage" setting takes "1" (range only), "2" (marker only) or "1 + 2" (both).
            // A strike that is not expanded always gets a full ring without a marker. An expanded
            // one gets a 60° sector here only for "1".
            if (!expand || settings.getString("affichage", "1 + 2").contentEquals("1")) {
                if (expand) {
                    drawRange(myCoordinates, distance / 1000d, directionRad, Math.PI / 3.0, "", true, 1);
                } else {
                    drawRange(myCoordinates, distance / 1000d, directionRad, 2 * Math.PI, "", true, 1);
                }
            }

            // 2PI angle range for only a distance single spot marker or PI/3 for each deal spot
            // display line or angle drawn

            if (expand && settings.getString("affichage", "1 + 2").contentEquals("2")) {
                // Angle 0 suppresses the arc, so only the distance marker is drawn.
                drawRange(myCoordinates, distance / 1000d, directionRad, 0, "", true, 2);
            }

            // Sector and distance marker together, the default display. With an unrecognised
            // setting an expanded strike draws nothing.
            if (expand && settings.getString("affichage", "1 + 2").contentEquals("1 + 2")) {
                drawRange(myCoordinates, distance / 1000d, directionRad, Math.PI / 3.0, "", true, 2);
            }

        } else {

            // History mode: all ten entries are parsed each time, then at most nbDeals + 1 of them
            // are drawn.
            String temp; // grab string part from a variable containing each delimiter sign string data

            /*
             * loop to get data and fill array fields
             */
            for (int i = 0; i < 10; i++) {

                // distance
                temp = distancesString.substring(distancesString.indexOf(String.valueOf(i) + ":") + 2, distancesString
                        .indexOf(String.valueOf(i + 1) + ":"));
                // The value starts two characters past "<i>:" (single-digit index plus colon) and
                // ends where the next index key begins. Example: "0:1500" followed by "1:" gives
                // "1500". For i = 9 the end key is "10:", which is why each string ends with that
                // key.
                values[i] = Integer.parseInt(temp);

                // timestamp
                temp = timestampsString.substring(timestampsString.indexOf(String.valueOf(i) + ":") + 2, timestampsString
                        .indexOf(String.valueOf(i + 1) + ":"));
                // Stored in seconds; multiplied to milliseconds for comparison with
                // System.currentTimeMillis.
                timestamps[i] = (Long.parseLong(temp) * 1000L);

                // direction
                temp = directionsString.substring(directionsString.indexOf(String.valueOf(i) + ":") + 2, directionsString
                        .indexOf(String.valueOf(i + 1) + ":"));
                // Bearing in degrees; converted to radians just before drawing.
                directions[i] = (Float.parseFloat(temp));

                // status
                temp = expandedString.substring(expandedString.indexOf(String.valueOf(i) + ":") + 2, expandedString
                        .indexOf(String.valueOf(i + 1) + ":"));
                // Boolean.parseBoolean returns false for anything other than "true", including the
                // default "0".
                expanded[i] = (Boolean.parseBoolean(temp));

            }

            /*
             * get time limit and number of desired history deals and convert limit to milliseconds
             */
            String timeLimit = settings.getString("timelimit", "120min");
            // The limit is stored as "<n>min"; the digits before the first "m" are the minutes.
            // Example: "120min" gives 120 × 60 × 1000 = 7,200,000 ms.
            int unitIndex = timeLimit.indexOf("m");
            // An int holds this for limits up to about 35,000 minutes.
            int timeLimitMs = Integer.parseInt(timeLimit.substring(0, unitIndex)) * 60 * 1000;
            // The loop below uses nbDeals + 1, so the default "3" covers entries 0 through 3, the
            // four newest.
            int nbDeals = Integer.parseInt(settings.getString("nbhistmap", "3"));

            /*
             * remove marker and draw spot points within time limit and considering deals history amount
             */
            map.clear();
            // Only indexes 0–9 were parsed, so nbDeals must stay below 10.
            for (int i = 0; i < nbDeals + 1; i++) {

                /*
                 * get time elapsed on UTC timezone
                 */
                long current_time = System.currentTimeMillis();
                // Minutes since the strike to one decimal. Example: 150,000 ms gives 2.5 → 25 →
                // 2.5.
                float timeElapsed = ((float) Math.round((current_time - timestamps[i]) / 60000.0f * 10)) / 10;

                /*
                 * skip empty entries and strikes older than the time limit
                 */
                if (values[i] != 0 && current_time - timestamps[i] < timeLimitMs) {

                    /*
                     * draw distances markers and lines considering directions and time elapsed
                     */
                    double directionRad = Math.toRadians(directions[i]);
                    // The elapsed-time text becomes the marker label.
                    String minimarker;
                    String language = Locale.getDefault().getLanguage();

                    // English and Russian put the number before the unit and the label; other
                    // languages put the label first.
                    if (language.contentEquals("en") || language.contentEquals("ru")) {
                        minimarker = String.valueOf(timeElapsed) + " "
                                + shortMinuteUnit + " " + timeUnitLabel;
                    } else {
                        minimarker = timeUnitLabel + " " + String.valueOf(timeElapsed) + " "
                                + shortMinuteUnit;
                    }

                    // Same rules as single mode, but with time labels (mode 3 or 4) and the
                    // highlight only on entry 0.
                    if (!expanded[i] || settings.getString("affichage", "1 + 2").contentEquals("1")) {
                        // 2PI angle range for only a distance single spot marker or PI/3 for each deal spot
                        // display line or angle drawn
                        if (expanded[i]) {
                            drawRange(myCoordinates, values[i] / 1000d, directionRad, Math.PI / 3.0, minimarker, i == 0, 3);
                        } else {
                            drawRange(myCoordinates, values[i] / 1000d, directionRad, 2 * Math.PI, minimarker, i == 0, 3);
                        }
                    }

                    // Marker only: icon stacked over the time label, with the distance as title.
                    if (expanded[i] && settings.getString("affichage", "1 + 2").contentEquals("2")) {
                        drawRange(myCoordinates, values[i] / 1000d, directionRad, 0, minimarker, i == 0, 4);
                    }

                    // Default display: sector plus the stacked icon and time label.
                    if (expanded[i] && settings.getString("affichage", "1 + 2").contentEquals("1 + 2")) {
                        drawRange(myCoordinates, values[i] / 1000d, directionRad, Math.PI / 3.0, minimarker, i == 0, 4);
                    }
                }
            }
        }

        // Added after the clear in both branches, so the position marker is always present and
        // always drawn over the strikes.
        map.addMarker(new MarkerOptions().position(myCoordinates)
                .title(currentPositionTitle)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.androidmarkercarreombre)));
    }

    /**
     * Reports true only when an active network exists and is connected or connecting; any
     * RuntimeException from the lookup counts as offline.
     */
    private boolean isNetworkAvailable() {
        boolean isAvailable = false;
        try {
            final ConnectivityManager connectivityManager = (ConnectivityManager) this
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when no network is active, hence the null check.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                isAvailable = true;
            }
        } catch (RuntimeException e) {
            //
        }
        return isAvailable;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before the buttons and the map fragment are looked
        // up.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map);

        // button1 changes map type and button2 closes the activity; the exit button also serves as
        // the refresher's handler.
        this.mapTypeButton = (Button) this.findViewById(R.id.button1);
        this.exitButton = (Button) this.findViewById(R.id.button2);

        // Default shared preferences: location, display and map-type settings, separate from the
        // strike history file read in refreshMap.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        /*
         * set buttons size
         */
        this.mapTypeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25f);
        this.exitButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25f);

        this.shortMinuteUnit = this.getString(R.string.shortminute);
        // Converts 12 dp to pixels for the label bitmaps.
        this.labelTextSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 12, this.getResources().getDisplayMetrics());

        // Defaults to the first entry of the unit array; drawRange compares it with the metre
        // string to choose the conversion.
        this.distanceUnit = settings
                .getString("distunit", this.getResources().getStringArray(R.array.distanceunit_array)[0]);
        this.currentPositionTitle = this.getString(R.string.etesici);

        // Decoded once and reused for every strike marker and stacked icon.
        this.markerIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.minieclair);

        this.normalLabel = this.getString(R.string.Cartemot);
        this.satelliteLabel = this.getString(R.string.satellite);
        this.terrainLabel = this.getString(R.string.terrain);
        this.timeUnitLabel = this.getString(R.string.Ilya);

        /*
         * get strike distance and direction when intent is sent with parameter extra data
         */
        Bundle extra = this.getIntent().getExtras();

        // Without the extra the strike sits 1 m away, which makes the first camera fit very tight.
        if ((extra != null) && extra.containsKey("distance")) {
            // The value is read from the intent directly; getIntExtra returns 1 if the stored type
            // is not an int.
            this.distance = this.getIntent().getIntExtra("distance", 1);
        } else {
            this.distance = 1;
        }

        // Direction is expected as a float of degrees; the default 0 means north.
        if ((extra != null) && extra.containsKey("direction")) {
            this.direction = this.getIntent().getFloatExtra("direction", 0f);
        } else {
            this.direction = 0;
        }

        /*
         * get latitude, longitude and map type from shared preferences
         */
        this.latitude = settings.getFloat("lat", 0);
        // Stored as floats, so coordinates are kept at float precision between sessions.
        this.longitude = settings.getFloat("lng", 0);
        // The SDK's normal constant is 1, which matches this activity's own code 1 for the normal
        // map.
        this.mapType = settings.getInt("maptype", GoogleMap.MAP_TYPE_NORMAL);

        /*
         * check online status
         */
        if (!this.isNetworkAvailable()) {
            // Offline: the geolocation, geocoding and ad setup below are skipped, but the map and
            // buttons are still set up.
            String notOnlineError = this.getString(R.string.interneterror);
            Toast.makeText(
                    this.getApplicationContext(), notOnlineError, Toast.LENGTH_LONG).show();
            Toast.makeText(
                    this.getApplicationContext(), notOnlineError, Toast.LENGTH_LONG).show();
            Toast.makeText(
                    this.getApplicationContext(), notOnlineError, Toast.LENGTH_LONG).show();
        } else {

            /*
             * check whether geolocation is selected in application settings
             */
            this.geolocationEnabled = settings.getBoolean("geolocalisation", true);

            // With geolocation on, the position comes from providers; otherwise it comes from
            // geocoding the saved address.
            if (this.geolocationEnabled) {
                /*
                 * start last location/activate listener checking
                 * 
                 * device version >= 23
                 */
                if (Build.VERSION.SDK_INT >= 23) {
                    // On API 23 and above, both permissions must be granted before starting here;
                    // otherwise both are requested with code 31880, handled in
                    // onRequestPermissionsResult.
                    if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED
                            && this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        this.startLocationUpdates();
                    } else {
                        // request location permissions
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                                31880);
                    }
                } else { // device version < 23
                    // Below API 23, permissions are granted at install, so updates start directly.
                    this.startLocationUpdates();
                }
            } else {

                /*
                 * get location with given address
                 */

                Geocoder geocoder = new Geocoder(this);
                List<Address> addressList;
                try {
                    // Blocking lookup of the saved address (default "Paris") for at most one
                    // match; an IOException leaves the stored coordinates in place.
                    addressList = geocoder.getFromLocationName(settings.getString("adresse", "Paris"), 1);

                    // Without a backend or a match the lookup may give null instead of an empty list.
                    if (addressList != null && !addressList.isEmpty()) {

                        // The first match becomes the map centre before the map is fetched, so
                        // setupMap centres on it.
                        this.latitude = addressList.get(0).getLatitude();
                        this.longitude = addressList.get(0).getLongitude();

                        /*
                         * check if distance with old address is higher 300km then launch weather data update
                         * task with new location
                         */

                        String addressFound = this.getString(R.string.addok)
                                + settings.getString("adresse", "Paris");
                        Toast.makeText(this.getApplicationContext(),
                                addressFound, Toast.LENGTH_SHORT).show();

                        /*
                         * replace old location with new location
                         */
                        settings = PreferenceManager.getDefaultSharedPreferences(this);
                        // The gap is measured against the old stored coordinates before they are
                        // overwritten; reversing these steps would always give 0.
                        this.distanceGapKm = this.distanceKm(settings.getFloat("lat", 0), settings
                                .getFloat("lng", 0), this.latitude, this.longitude);

                        // Saves the geocoded position so later sessions and the gap check start
                        // from it.
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putFloat("lat", (float) this.latitude);
                        editor.putFloat("lng", (float) this.longitude);
                        // commit writes synchronously, unlike the apply used in onLocationChanged.
                        editor.commit();

                        /*
                         * update weather data only if distance gap is more than 300km started asynchronously a
                         * new weather task if it's allowed by user
                         */
                        if ((this.distanceGapKm > 300)
                                && settings.getBoolean("autoweather", true)) {
                            // Runs only for a move of more than 300 km and when "autoweather" is
                            // on.
                            new WeatherTask().execute(this.getApplicationContext());
                        }
                    } else {

                        String addressNotFound = this.getString(R.string.adderror)
                                + settings.getString("adresse", "Paris");
                        Toast.makeText(this.getApplicationContext(),
                                addressNotFound, Toast.LENGTH_LONG).show();
                        Toast.makeText(this.getApplicationContext(),
                                addressNotFound, Toast.LENGTH_LONG).show();
                        Toast.makeText(this.getApplicationContext(),
                                addressNotFound, Toast.LENGTH_LONG).show();
                    }
                } catch (IOException e) {
                    //
                    e.printStackTrace();
                }
            }

            /*
             * admob ad
             */
            if (settings.getBoolean("pubon", true) && getResources().getBoolean(R.bool.pubon)) {
                // Needs both the user setting and the resource flag; any failure while building
                // the banner is swallowed, so the map works without it.
                AdView adView = null;
                try {
                    adView = new AdView(this);
                    adView.setAdUnitId("YOUR_AD_UNIT_ID");
                    adView.setAdSize(AdSize.BANNER);
                    LinearLayout.LayoutParams adLayoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, // width
                            ViewGroup.LayoutParams.WRAP_CONTENT // height
                    );
                    ((LinearLayout) findViewById(R.id.layoutmap)).addView(adView, adLayoutParams);
                    // The banner is added to the bottom of the layoutmap container and then
                    // loaded.
                    AdRequest adRequest = new AdRequest.Builder()
                                    .addTestDevice("YOUR_TEST_DEVICE_ID")
                                    .build();
                    adView.loadAd(adRequest);
                } catch (Exception e) {
                    //
                }
            }
        }

        // Cycles the type 1 → 2 → 3 → 1 and saves it, so setupMap restores it next time.
        this.mapTypeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Cycles the type 1 → 2 → 3 → 1. Any value other than 2 or 3 moves to hybrid.
                // Until the map is delivered a tap changes nothing.
                if (GMapActivity.this.map == null) return;
                // Each branch sets the map, the button text (the type after this one) and the code
                // together, keeping the three consistent.
                if (GMapActivity.this.mapType == 3) {
                    GMapActivity.this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    GMapActivity.this.mapTypeButton.setText(GMapActivity.this.satelliteLabel);
                    GMapActivity.this.mapType = 1;
                } else if (GMapActivity.this.mapType == 2) {
                    GMapActivity.this.map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    GMapActivity.this.mapTypeButton.setText(GMapActivity.this.normalLabel);
                    GMapActivity.this.mapType = 3;
                } else {
                    // Any code other than 2 or 3, including 1, moves to hybrid.
                    GMapActivity.this.map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    GMapActivity.this.mapTypeButton.setText(GMapActivity.this.terrainLabel);
                    GMapActivity.this.mapType = 2;
                }

                /*
                 * save map type in configuration
                 */
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(GMapActivity.this.getApplicationContext());
                SharedPreferences.Editor editor = sharedPreferences.edit();

                // Saved on each tap; setupMap restores it when the map next opens.
                editor.putInt("maptype", GMapActivity.this.mapType);
                editor.commit();

            }
        });

        // Finishing the activity triggers onPause, which removes the location updates.
        this.exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GMapActivity.this.finish();
            }
        });

        // Started on every create; also called from onResume.
        this.initMap();

        /*
         * start map refresher if history spots is activated
         */
        if (settings.getBoolean("histmap", true)) {
            // The first refresh comes 2 s after creation, then every 5 s. In single mode the map
            // is redrawn only on location changes.
            this.exitButton.postDelayed(this.refreshTask, 2000);
        }
    }

    /**
     * Moves the centre to the fix, persists it, redraws and may start a weather update. GPS and
     * network fixes both arrive here.
     */
    @Override
    public void onLocationChanged(Location location) {

        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();

        /*
         * check if distance with old location is higher 300km then launch weather data update task with
         * new location
         */

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Gap from the previously stored position, computed before the new one overwrites it.
        this.distanceGapKm = this.distanceKm(sharedPreferences.getFloat("lat", 0), sharedPreferences.getFloat("lng",
                0), this.latitude, this.longitude);

        // Each fix is persisted, so it also becomes the starting position for the next create and
        // the next gap check.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat("lat", (float) this.latitude);
        editor.putFloat("lng", (float) this.longitude);
        // apply saves in the background, so the callback returns without waiting for the disk
        // write.
        editor.apply();

        // Fixes can arrive before the map does; the redraw waits for setupMap then.
        if (this.map != null) {
            this.refreshMap();
        }

        /*
         * update weather data only if distance gap is more than 300km started asynchronously a new
         * weather task if it's allowed by user
         */
        if ((this.distanceGapKm > 300)
                && sharedPreferences.getBoolean("autoweather", true)) {
            // Same 300 km and "autoweather" rule as the geocoding path in onCreate.
            new WeatherTask().execute(this.getApplicationContext());
        }
    }

    /**
     * Stops location updates when the activity leaves the foreground; onResume requests them
     * again.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            // Wrapped so that a missing locationManager, when updates were never started, does not
            // fail the pause.
            this.stopLocationUpdates();
        } catch (Exception e) {
            //
        }
    }

    /**
     * When GPS is turned off, all updates are dropped and network updates are requested.
     */
    @Override
    public void onProviderDisabled(String provider) {
        // Only the GPS provider is handled; the network provider being disabled changes nothing.
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            this.stopLocationUpdates();
            this.requestNetworkUpdates();
        }
    }

    /**
     * When GPS comes back, all updates are dropped, network included, and only GPS updates are
     * requested.
     */
    @Override
    public void onProviderEnabled(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            this.stopLocationUpdates();
            this.requestGpsUpdates();
        }
    }

    /**
     * Handles the answer to onCreate's request for coarse and fine location.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 31880 is the request code passed to requestPermissions in onCreate.
            case 31880: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only the first result (coarse location, the first in the request array) is
                    // checked; startLocationUpdates accepts either permission.
                    this.startLocationUpdates();
                } else {
                    Toast.makeText(this.getApplication(),
                            "Permission required for geolocalisation.",
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Fetches the map if not yet held and restarts the location updates removed in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Does nothing when the map is already held; otherwise fetches it again.
        this.initMap();

        // Set only by onCreate's online branch, so offline sessions skip location here.
        if (this.geolocationEnabled) {
            this.locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            // Prefers GPS when enabled, otherwise falls back to the network provider.
            if (this.locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                this.requestGpsUpdates();
            } else {
                this.requestNetworkUpdates();
            }
        }
    }

    /**
     * Provider status changes are ignored; enable and disable are handled by the two callbacks
     * above.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
