// Stand-in for a class of the missing Flurry analytics/ads SDK, written only so that the SDK fragments
// in src/main/java/com/flurry/android compile and run without throwing. Plain behaviour, no networking.
package com.flurry.android;

import java.util.ArrayList;

/** Holds no parsed items: every search result is empty. */
class SearchResponse {
  private final AppCloudResponse response;
  private final ArrayList<AppCloudUser> users = new ArrayList<AppCloudUser>();
  private final ArrayList<AppCloudObject> objects = new ArrayList<AppCloudObject>();

  SearchResponse(AppCloudResponse response, boolean isUser) {
    this.response = response;
  }

  boolean isSuccessful() {
    return response != null && response.getHTTPResponseCode() == 200;
  }

  ArrayList<AppCloudUser> getUsers() {
    return users;
  }

  ArrayList<AppCloudObject> getObjects() {
    return objects;
  }
}
