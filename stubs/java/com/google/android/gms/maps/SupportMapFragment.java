// Stand-in for the Google Maps fragment (a map renderer is not rebuilt): a plain view where the
// map would be, and one GoogleMap stand-in handed to the app on the main thread.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Extends the platform Fragment; the real one extends the support library's Fragment.
 */
public class SupportMapFragment extends Fragment {
  private final GoogleMap map = new GoogleMap();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = new View(getActivity());
    view.setBackgroundColor(Color.rgb(200, 215, 200));
    return view;
  }

  public void getMapAsync(final OnMapReadyCallback callback) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        callback.onMapReady(map);
      }
    });
  }
}
