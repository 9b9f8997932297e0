// Stand-in for a class of the missing Flurry analytics/ads SDK, written only so that the SDK fragments
// in src/main/java/com/flurry/android compile and run without throwing. Plain behaviour, no networking.
package com.flurry.android;

import java.util.HashSet;
import java.util.Set;

/** The cache is an in-memory set of user ids. */
public class AppCloudUser {
  private static final Set<String> CACHE = new HashSet<String>();
  private String id;

  public AppCloudUser() {
  }

  public void loadFromCache(String id) {
    this.id = id;
  }

  public void saveToCache() {
    if (id != null) {
      synchronized (CACHE) {
        CACHE.add(id);
      }
    }
  }

  public String getId() {
    return id;
  }
}
