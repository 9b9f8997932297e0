/*
 * Holds one API call's outcome; isSuccess is true only when ResponseCode is 200, and ResponseCode
 * starts at 500.
 */
package mivoro.onsight.models;

import org.json.JSONObject;

public class WebApiCallResult
{
    public int ResponseCode = 500;
    public String JsonData = "";
    public JSONObject JsonObject = null;
    public SubscriptionInfo SubscriptionStatus = null;
    public SessionInfo SessionStatus = null;

    public boolean isSuccess()
    {
        return this.ResponseCode == 200;
    }
}
