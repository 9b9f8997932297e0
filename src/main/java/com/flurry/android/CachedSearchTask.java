/*
 * Runs one search for an AppCloudSearch and serves it from the local caches when it can. run
 * builds the endpoint path and the query string, then asks searchQueryCache for an id matching
 * that string and collection. On a hit it rebuilds each result from the cache and calls the
 * handler at once. On a miss it sends the URL through the request manager and leaves caching and
 * the callback to SearchResponseHandler.
 */
package com.flurry.android;

import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.caching.ObjectOperationData;
import com.flurry.android.responses.AppCloudSearchResultCompletionHandler;

import java.util.ArrayList;

/**
 * Answers a search from the search cache when the query is cached, otherwise
 * sends the search request to the server.
 */
final class CachedSearchTask implements Runnable {
  private AppCloudSearch                         search;
  private AppCloudSearchResultCompletionHandler  handler = null;
  
  CachedSearchTask (AppCloudSearch search, AppCloudSearchResultCompletionHandler handler) {
    this.search                   = search;
    this.handler                  = handler;
  }

  @Override
  public final void run() {
    String resURL = null;
    boolean isUser;
    // no collection name means a search over users
    if (TextUtils.isEmpty (search.mCollectionName)) {
      resURL = "v1/" + "user";
      isUser = true;
    } else {
      resURL = "v1/object/" + this.search.mCollectionName;
      isUser = false;
    }
    
    // The bare query string is kept in body because the cache is keyed on it, not on the full URL,
    // both here and in SearchResponseHandler.
    String body = AppCloudSearch.getQueryString (this.search);
    
    resURL += body;
    Log.w("SearchCache","url = " + resURL);
    
    String queryId = search.searchQueryCache.contains (body, this.search.mCollectionName);
    // TextUtils.isEmpty treats null as empty, so a null or empty id counts as a cache miss.
    if (TextUtils.isEmpty(queryId) == false) {
      ArrayList<String> objectIdsArry = search.searchResultCache.getItemsById(queryId);
      ArrayList<Object> objArray = new ArrayList<Object>();
      for (int i = 0; i < objectIdsArry.size(); ++i) {
        if (isUser) {
          AppCloudUser user = new AppCloudUser();
          user.loadFromCache(objectIdsArry.get(i));
          objArray.add(user);
        } else {
          AppCloudObject obj = new AppCloudObject(this.search.mCollectionName);
          obj.loadFromCache(objectIdsArry.get(i));
          objArray.add(obj);
        }
      }
      handler.onOperationSucceed(objArray.toArray());
    } else {
      // Build and perform request in background
      ObjectOperationData  data     = new ObjectOperationData("");
      
      data.setSearchURL(resURL);
      
      FlurryAppCloud.getRequestManager().searchOperation( data,
          new SearchResponseHandler(search, isUser, body, handler));
    }
  }
}
