// Stand-in for a class of the missing Flurry analytics/ads SDK, written only so that the SDK fragments
// in src/main/java/com/flurry/android compile and run without throwing. Plain behaviour, no networking.
package com.flurry.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** A search with no query terms; its caches are in-memory maps. */
public class AppCloudSearch {
  String mCollectionName;
  final QueryCache searchQueryCache = new QueryCache();
  final ResultCache searchResultCache = new ResultCache();

  static String getQueryString(AppCloudSearch search) {
    return "";
  }

  /** Maps (query, collection) to a query id. */
  static final class QueryCache {
    private final Map<String, String> ids = new HashMap<String, String>();
    private int nextId = 1;

    synchronized String contains(String query, String collectionName) {
      return ids.get(collectionName + "\n" + query);
    }

    synchronized String addItem(String query, String collectionName, long timeStamp) {
      String key = collectionName + "\n" + query;
      String id = ids.get(key);
      if (id == null) {
        id = String.valueOf(nextId++);
        ids.put(key, id);
      }
      return id;
    }
  }

  /** Maps a query id to the ids of its result items. */
  static final class ResultCache {
    private final Map<String, ArrayList<String>> items = new HashMap<String, ArrayList<String>>();

    synchronized ArrayList<String> getItemsById(String queryId) {
      ArrayList<String> list = items.get(queryId);
      return list != null ? new ArrayList<String>(list) : new ArrayList<String>();
    }

    synchronized void addItem(String queryId, String itemId, long timeStamp) {
      ArrayList<String> list = items.get(queryId);
      if (list == null) {
        list = new ArrayList<String>();
        items.put(queryId, list);
      }
      list.add(itemId);
    }
  }
}
