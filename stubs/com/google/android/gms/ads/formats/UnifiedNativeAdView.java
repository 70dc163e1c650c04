/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members that
 * MyCreation and its ad layout use. It has no ad to serve, so every load fails with no fill.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** Holds a native ad's views, registered by their asset. */
public class UnifiedNativeAdView extends FrameLayout {

    private View headlineView, bodyView, callToActionView, iconView, priceView, starRatingView,
            storeView, advertiserView;
    private MediaView mediaView;
    private UnifiedNativeAd nativeAd;

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) { headlineView = view; }

    public void setBodyView(View view) { bodyView = view; }

    public View getBodyView() { return bodyView; }

    public void setCallToActionView(View view) { callToActionView = view; }

    public View getCallToActionView() { return callToActionView; }

    public void setIconView(View view) { iconView = view; }

    public View getIconView() { return iconView; }

    public void setPriceView(View view) { priceView = view; }

    public View getPriceView() { return priceView; }

    public void setStarRatingView(View view) { starRatingView = view; }

    public View getStarRatingView() { return starRatingView; }

    public void setStoreView(View view) { storeView = view; }

    public View getStoreView() { return storeView; }

    public void setAdvertiserView(View view) { advertiserView = view; }

    public View getAdvertiserView() { return advertiserView; }

    public void setMediaView(MediaView view) { mediaView = view; }

    public MediaView getMediaView() { return mediaView; }

    public void setNativeAd(UnifiedNativeAd nativeAd) { this.nativeAd = nativeAd; }
}
