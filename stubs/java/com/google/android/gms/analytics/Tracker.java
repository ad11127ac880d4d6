// Stand-in for a Google Analytics tracker (not rebuilt): it sends nothing.
package com.google.android.gms.analytics;

public class Tracker {
}
