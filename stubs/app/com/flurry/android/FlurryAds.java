// Stand-in for a class of the missing Flurry analytics/ads SDK, written only so that the SDK fragments
// in src/main/java/com/flurry/android compile and run without throwing. Plain behaviour, no networking.
package com.flurry.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * gX holds the ad log (read by cj through cg.a), gY the frequency-cap data (read by ck through
 * a(DataInputStream)); both default to files in java.io.tmpdir.
 */
public class FlurryAds {
  static String p = "FlurryAds";

  File gX = new File(System.getProperty("java.io.tmpdir"), "flurry-adlog.dat");
  File gY = new File(System.getProperty("java.io.tmpdir"), "flurry-freqcap.dat");
  final List<cw> hv = new ArrayList<cw>();
  boolean gV;
  boolean gW;
  final FreqCapStore ho = new FreqCapStore();

  void notifyStateChange() {
    Log.d(p, "ad state changed");
  }

  /** Keeps the whole frequency-cap file in memory. */
  void a(DataInputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while ((n = in.read(buf)) != -1) {
      out.write(buf, 0, n);
    }
    ho.data = out.toByteArray();
  }

  /** No redirects are followed: the URL itself is returned, or null when empty. */
  String h(Context context, String url) {
    return TextUtils.isEmpty(url) ? null : url;
  }

  /** Logs the URL instead of opening it. */
  void a(Context context, String url, boolean flag, AdUnit adUnit) {
    Log.d(p, "open " + url + " for ad space " + (adUnit != null ? adUnit.getAdSpace() : null));
  }

  /** In-memory frequency-cap data. */
  static final class FreqCapStore {
    byte[] data = new byte[0];

    void as() {
      Log.d(p, "frequency-cap data kept, " + data.length + " bytes");
    }
  }
}
