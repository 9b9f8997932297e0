// Stand-in for a class of the missing Flurry analytics/ads SDK, written only so that the SDK fragments
// in src/main/java/com/flurry/android compile and run without throwing. Plain behaviour, no networking.
package com.flurry.android;

import org.json.JSONObject;

/** A parsed JSON answer counts as HTTP 200; a missing one (null) as code 0. */
public class AppCloudResponse {
  private final JSONObject json;

  public AppCloudResponse(JSONObject json) {
    this.json = json;
  }

  public int getHTTPResponseCode() {
    return json != null ? 200 : 0;
  }

  public String getResponseMessage() {
    return json != null ? "OK" : "No response";
  }
}
