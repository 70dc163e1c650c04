/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members that
 * MyCreation and its ad layout use. It has no ad to serve, so every load fails with no fill.
 */
package com.google.android.gms.ads;

/** The video or picture of a native ad. */
public interface MediaContent {
}
