// Stand-in for a class of the missing Flurry analytics/ads SDK, written only so that the SDK fragments
// in src/main/java/com/flurry/android compile and run without throwing. Plain behaviour, no networking.
package com.flurry.android;

import android.app.Dialog;
import android.content.Context;

/** The fullscreen dialog shown behind co's custom view. */
final class dv extends Dialog {
  private final co chromeClient;

  dv(co chromeClient, Context context, int theme) {
    super(context, theme);
    this.chromeClient = chromeClient;
  }
}
