// Stand-in for an AdMob ad request (an ad service is not rebuilt): it asks for nothing.
package com.google.android.gms.ads;

public class AdRequest {
  public static class Builder {
    /**
     * The id is ignored here, unlike AdMob, which serves test ads to that device.
     */
    public Builder addTestDevice(String deviceId) {
      return this;
    }

    public AdRequest build() {
      return new AdRequest();
    }
  }
}
