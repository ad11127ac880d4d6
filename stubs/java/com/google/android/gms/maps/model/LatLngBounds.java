// Stand-in for the Google Maps bounds (a map renderer is not rebuilt).
package com.google.android.gms.maps.model;

public class LatLngBounds {
  public final LatLng southwest;
  public final LatLng northeast;

  /**
   * No order check here, unlike Google Maps, which throws if southwest lies north of northeast.
   */
  public LatLngBounds(LatLng southwest, LatLng northeast) {
    this.southwest = southwest;
    this.northeast = northeast;
  }
}
