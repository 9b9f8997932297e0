// Stand-in for a class of the missing Flurry analytics/ads SDK, written only so that the SDK fragments
// in src/main/java/com/flurry/android compile and run without throwing. Plain behaviour, no networking.
package com.flurry.android;

import java.util.HashMap;

public interface AppCloudResponseRequestManagerHandler {
  void handleResponse(AppCloudResponse response, AppCloudResponseHandler handler,
      RequestMethod method, HashMap<String, Object> requestParams) throws Exception;
}
