package com.facebook;

/**
 * Stand-in for the Facebook SDK's login session. No session is ever opened: this build signs in
 * to nothing.
 */
public class Session {
    /** Told about session changes; the stand-in never has any to tell. */
    public interface StatusCallback {
        void call(Session session, Exception exception);
    }
}
