// Stand-in for the Google Maps marker options (a map renderer is not rebuilt).
package com.google.android.gms.maps.model;

public class MarkerOptions {
  private LatLng position;
  private String title;

  public MarkerOptions position(LatLng position) {
    this.position = position;
    return this;
  }

  public MarkerOptions title(String title) {
    this.title = title;
    return this;
  }

  /** The marker's image: only a renderer needs it. */
  public MarkerOptions icon(BitmapDescriptor icon) {
    return this;
  }

  /** Where the icon touches the position: only a renderer needs it. */
  public MarkerOptions anchor(float u, float v) {
    return this;
  }

  public LatLng getPosition() {
    return position;
  }

  public String getTitle() {
    return title;
  }
}
