// Stand-in for the AdMob banner size (an ad service is not rebuilt).
package com.google.android.gms.ads;

public class AdSize {
  public static final AdSize BANNER = new AdSize();
}
