// Stand-in for the Google Maps camera position (a map renderer is not rebuilt).
package com.google.android.gms.maps.model;

public class CameraPosition {
}
