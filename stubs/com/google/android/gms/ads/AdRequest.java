/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members that
 * MyCreation and its ad layout use. It has no ad to serve, so every load fails with no fill.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
