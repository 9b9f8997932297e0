// Stand-in for a class of the missing Flurry analytics/ads SDK, written only so that the SDK fragments
// in src/main/java/com/flurry/android compile and run without throwing. Plain behaviour, no networking.
package com.flurry.android.responses;

public interface AppCloudSearchResultCompletionHandler {
  void onOperationSucceed(Object[] results);

  void onError(AppCloudError error);
}
