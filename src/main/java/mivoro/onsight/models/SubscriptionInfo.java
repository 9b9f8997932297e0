/*
 * Holds four public fields for subscription and session validity, with no behaviour.
 */
package mivoro.onsight.models;

public class SubscriptionInfo {

    public boolean IsValid;
    public boolean IsValidSession;
    public String Description;
    public boolean AllowContinue;

}
