// Stand-in for a Google Maps marker image (a map renderer is not rebuilt): nothing draws it.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
  BitmapDescriptor() {
  }
}
