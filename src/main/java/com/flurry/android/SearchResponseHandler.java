/*
 * Completes a search that missed the cache. On a successful reply it stores each returned user or
 * object in the item cache, records the query and its result ids in the search caches, then passes
 * the results to the completion handler. A failed reply becomes an AppCloudError carrying the HTTP
 * code and message.
 */
package com.flurry.android;

import com.flurry.android.responses.AppCloudError;
import com.flurry.android.responses.AppCloudSearchResultCompletionHandler;

import java.util.ArrayList;

final class SearchResponseHandler implements AppCloudResponseHandler{
  private AppCloudSearch search;
  private boolean isUser;
  /**
   * The bare query string, the same key CachedSearchTask passes to searchQueryCache.contains
   * together with the collection name.
   */
  private String query;
  private AppCloudSearchResultCompletionHandler handler;
  
  SearchResponseHandler(AppCloudSearch search, boolean isUser,
      String query, AppCloudSearchResultCompletionHandler handler) {
    this.search = search;
    this.isUser = isUser;
    this.query = query;
    this.handler = handler;
  }

  @Override
  public final void handleResponse (AppCloudResponse fetchResponse) throws Exception {
    SearchResponse       resp = new SearchResponse(fetchResponse, isUser);
    ArrayList<Object>   serverColl = new ArrayList<Object>();
    
    if (resp.isSuccessful ()) {
      /****
       * SEARCH CACHING START
       */
      long timeStamp = System.currentTimeMillis();
      
      if (isUser) {
        for (int i = 0; i < resp.getUsers().size(); ++i) {
          AppCloudUser user = (AppCloudUser) resp.getUsers().get(i);
          user.saveToCache ();
          serverColl.add(user);
        }
      } else {
        for (int i = 0; i < resp.getObjects().size(); ++i) {
          AppCloudObject obj = (AppCloudObject) resp.getObjects().get(i);
          obj.cacheForCollection(search.mCollectionName);
          serverColl.add(obj);
        }
      }
      
      // add search query
      String queryId = search.searchQueryCache.addItem(query, search.mCollectionName, timeStamp);

      // add object id that belong to this query
      if (isUser) {
        // The query is added first because its returned id links each result id in
        // searchResultCache, and CachedSearchTask reads those ids back through getItemsById.
        for (int i = 0; i < resp.getUsers().size(); ++i) {
          AppCloudUser user = (AppCloudUser) resp.getUsers().get(i);
          String userId = user.getId();
          search.searchResultCache.addItem(queryId, userId, timeStamp);
        }
      } else {
        for (int i = 0; i < resp.getObjects().size(); ++i) {
          AppCloudObject obj = (AppCloudObject) resp.getObjects().get(i);
          String objId = obj.getId();
          search.searchResultCache.addItem(queryId, objId, timeStamp);
        }
      }
      /****
       * SEARCH CACHING END
       */
      
      handler.onOperationSucceed(serverColl.toArray());
    } else {
      handler.onError(new AppCloudError(fetchResponse.getHTTPResponseCode(),
          fetchResponse.getResponseMessage()));
    }
  }
}
