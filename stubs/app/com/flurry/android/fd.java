// Stand-in for a class of the missing Flurry analytics/ads SDK, written only so that the SDK fragments
// in src/main/java/com/flurry/android compile and run without throwing. Plain behaviour, no networking.
package com.flurry.android;

import android.app.Activity;

/** Sets an activity's requested orientation. */
final class fd {
  static void a(Activity activity, int orientation, boolean flag) {
    a(activity, orientation);
  }

  static void a(Activity activity, int orientation) {
    if (activity != null) {
      activity.setRequestedOrientation(orientation);
    }
  }
}
