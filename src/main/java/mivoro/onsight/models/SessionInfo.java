/*
 * Carries a single flag telling whether a session is valid.
 */
package mivoro.onsight.models;

public class SessionInfo {

    public boolean IsValid;

}
