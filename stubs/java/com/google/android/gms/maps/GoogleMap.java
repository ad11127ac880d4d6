// Stand-in for the Google Maps map (a map renderer is not rebuilt): it draws nothing, keeps the
// markers and lines added since the last clear() and the last camera move where a test can read
// them, and reports the camera once to a listener, as a map does after its first layout.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
  public static final int MAP_TYPE_NORMAL = 1;
  public static final int MAP_TYPE_SATELLITE = 2;
  public static final int MAP_TYPE_TERRAIN = 3;
  public static final int MAP_TYPE_HYBRID = 4;

  public interface OnCameraChangeListener {
    void onCameraChange(CameraPosition position);
  }

  private int mapType = MAP_TYPE_NORMAL;
  private final List<MarkerOptions> markers = new ArrayList<>();
  private final List<PolylineOptions> polylines = new ArrayList<>();
  private CameraUpdate cameraUpdate;

  public void setMapType(int type) {
    mapType = type;
  }

  public int getMapType() {
    return mapType;
  }

  public void clear() {
    markers.clear();
    polylines.clear();
  }

  public void addMarker(MarkerOptions options) {
    markers.add(options);
  }

  public void addPolyline(PolylineOptions options) {
    polylines.add(options);
  }

  public List<MarkerOptions> getMarkers() {
    return markers;
  }

  public List<PolylineOptions> getPolylines() {
    return polylines;
  }

  public void setOnCameraChangeListener(final OnCameraChangeListener listener) {
    if (listener != null) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        public void run() {
          listener.onCameraChange(new CameraPosition());
        }
      });
    }
  }

  /**
   * Any update is kept, even before layout, unlike Google Maps, where a bounds update before the
   * map's first layout throws.
   */
  public void moveCamera(CameraUpdate update) {
    cameraUpdate = update;
  }

  public CameraUpdate getCameraUpdate() {
    return cameraUpdate;
  }
}
