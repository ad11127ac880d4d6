// Stand-in for the Google Maps callback interface (a map renderer is not rebuilt).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
  void onMapReady(GoogleMap googleMap);
}
