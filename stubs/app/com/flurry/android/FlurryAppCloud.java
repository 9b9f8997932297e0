// Stand-in for a class of the missing Flurry analytics/ads SDK, written only so that the SDK fragments
// in src/main/java/com/flurry/android compile and run without throwing. Plain behaviour, no networking.
package com.flurry.android;

import android.util.Log;

import com.flurry.android.caching.ObjectOperationData;

import org.json.JSONObject;

public class FlurryAppCloud {
  private static final RequestManager REQUEST_MANAGER = new RequestManager();

  static RequestManager getRequestManager() {
    return REQUEST_MANAGER;
  }

  static String getHost() {
    return "localhost";
  }

  /** Answers every search at once, on the calling thread, with an empty successful result. */
  static final class RequestManager {
    void searchOperation(ObjectOperationData data, AppCloudResponseHandler handler) {
      try {
        handler.handleResponse(new AppCloudResponse(new JSONObject()));
      } catch (Exception e) {
        Log.e("FlurryAppCloud", "search handler failed", e);
      }
    }
  }
}
