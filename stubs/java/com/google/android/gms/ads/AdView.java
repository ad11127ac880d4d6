// Stand-in for the AdMob banner view (an ad service is not rebuilt): an empty view that shows no
// ad and takes the room of its banner size.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
  private AdSize adSize;

  public AdView(Context context) {
    super(context);
  }

  public void setAdUnitId(String adUnitId) {
  }

  public void setAdSize(AdSize adSize) {
    this.adSize = adSize;
  }

  /**
   * Nothing is fetched or shown here, unlike AdMob, which requests and displays an ad.
   */
  public void loadAd(AdRequest request) {
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    float density = getResources().getDisplayMetrics().density;
    setMeasuredDimension(resolveSize(Math.round(adSize.getWidth() * density), widthMeasureSpec),
        resolveSize(Math.round(adSize.getHeight() * density), heightMeasureSpec));
  }
}
