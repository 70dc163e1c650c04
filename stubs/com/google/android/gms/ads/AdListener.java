/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members that
 * MyCreation and its ad layout use. It has no ad to serve, so every load fails with no fill.
 */
package com.google.android.gms.ads;

/** Told how an ad load went; each method does nothing unless overridden. */
public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClicked() {
    }

    public void onAdLoaded() {
    }

    public void onAdLeftApplication() {
    }
}
