// Stand-in for a class of the missing Flurry analytics/ads SDK, written only so that the SDK fragments
// in src/main/java/com/flurry/android compile and run without throwing. Plain behaviour, no networking.
package com.flurry.android;

import android.content.DialogInterface;

/** Dismissing the fullscreen dialog (e.g. by cancelling it) hides co's custom view. */
final class ds implements DialogInterface.OnDismissListener {
  private final co chromeClient;

  ds(co chromeClient) {
    this.chromeClient = chromeClient;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    chromeClient.onHideCustomView();
  }
}
