// Stand-in for the Google Maps line options (a map renderer is not rebuilt).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
  private final List<LatLng> points = new ArrayList<>();
  /**
   * Starts at 0, unlike Google Maps, where a line is opaque black by default.
   */
  private int color;

  public PolylineOptions color(int color) {
    this.color = color;
    return this;
  }

  /** The stroke width: only a renderer needs it. */
  public PolylineOptions width(float width) {
    return this;
  }

  public PolylineOptions add(LatLng point) {
    points.add(point);
    return this;
  }

  public int getColor() {
    return color;
  }

  public List<LatLng> getPoints() {
    return points;
  }
}
