// Stand-in for a class of the missing Flurry analytics/ads SDK, written only so that the SDK fragments
// in src/main/java/com/flurry/android compile and run without throwing. Plain behaviour, no networking.
package com.flurry.android;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Reads ad log entries: a short count, then that many cw entries. */
final class cg {
  static List<cw> a(DataInputStream in) throws IOException {
    List<cw> entries = new ArrayList<cw>();
    short count = in.readShort();
    for (int i = 0; i < count; i++) {
      entries.add(new cw(in));
    }
    return entries;
  }
}
