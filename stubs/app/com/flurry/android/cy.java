// Stand-in for a class of the missing Flurry analytics/ads SDK, written only so that the SDK fragments
// in src/main/java/com/flurry/android compile and run without throwing. Plain behaviour, no networking.
package com.flurry.android;

import android.util.Log;

/** Logging helpers. */
final class cy {
  static void b(String tag, String msg, Throwable t) {
    Log.e(tag, msg, t);
  }

  static void g(String tag, String msg) {
    Log.w(tag, msg);
  }
}
