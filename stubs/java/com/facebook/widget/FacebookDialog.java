package com.facebook.widget;

/**
 * Stand-in for the Facebook SDK's share dialog. No dialog is shown and nothing is posted.
 */
public class FacebookDialog {
    /** Result of a share dialog; the stand-in never reports one. */
    public interface Callback {
        void onComplete(boolean posted);
    }
}
