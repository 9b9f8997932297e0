// Stand-in for a class of the missing Flurry analytics/ads SDK, written only so that the SDK fragments
// in src/main/java/com/flurry/android compile and run without throwing. Plain behaviour, no networking.
package com.flurry.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/** Holds the state co uses to show web content fullscreen. */
final class ft {
  Activity id;
  Context Q;
  View cJ;
  int cK;
  WebChromeClient es;
  WebChromeClient.CustomViewCallback hQ;
  FrameLayout cM;
  Dialog hR;
  Dialog hT;
  FullScreenListener R = new FullScreenListener() {
    @Override
    public void onOpenFullScreen(Context context, String adSpace) {
      Log.d(FlurryAds.p, "open fullscreen: " + adSpace);
    }

    @Override
    public void onCloseFullScreen(Context context, String adSpace) {
      Log.d(FlurryAds.p, "close fullscreen: " + adSpace);
    }
  };
  AdUnit T = new AdUnit();

  interface FullScreenListener {
    void onOpenFullScreen(Context context, String adSpace);

    void onCloseFullScreen(Context context, String adSpace);
  }
}
