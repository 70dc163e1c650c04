/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members that
 * MyCreation and its ad layout use. It has no ad to serve, so every load fails with no fill.
 */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public interface NativeAd {

    abstract class Image {
        public abstract Drawable getDrawable();
    }
}
