// Stand-in for a class of the missing Flurry analytics/ads SDK, written only so that the SDK fragments
// in src/main/java/com/flurry/android compile and run without throwing. Plain behaviour, no networking.
package com.flurry.android;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The cache is an in-memory map from collection name to object ids. */
public class AppCloudObject {
  private static final Map<String, Set<String>> CACHE = new HashMap<String, Set<String>>();
  private final String collectionName;
  private String id;

  public AppCloudObject(String collectionName) {
    this.collectionName = collectionName;
  }

  public void loadFromCache(String id) {
    this.id = id;
  }

  public void cacheForCollection(String collectionName) {
    if (id == null) {
      return;
    }
    synchronized (CACHE) {
      Set<String> ids = CACHE.get(collectionName);
      if (ids == null) {
        ids = new HashSet<String>();
        CACHE.put(collectionName, ids);
      }
      ids.add(id);
    }
  }

  public String getId() {
    return id;
  }
}
