// Stand-in for a class of the missing Flurry analytics/ads SDK, written only so that the SDK fragments
// in src/main/java/com/flurry/android compile and run without throwing. Plain behaviour, no networking.
package com.flurry.android;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** One ad frame, stored as a UTF string; a(DataOutput) writes what the constructor reads. */
final class gc {
  private final String content;

  gc(DataInput in) throws IOException {
    content = in.readUTF();
  }

  final void a(DataOutput out) throws IOException {
    out.writeUTF(content);
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof gc && content.equals(((gc) obj).content);
  }

  @Override
  public int hashCode() {
    return content.hashCode();
  }
}
