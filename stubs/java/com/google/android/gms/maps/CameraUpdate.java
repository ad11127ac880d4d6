// Stand-in for a Google Maps camera move (a map renderer is not rebuilt): the bounds to fit.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {
  public final LatLngBounds bounds;

  CameraUpdate(LatLngBounds bounds) {
    this.bounds = bounds;
  }
}
