/*
 * Shows the .mp4 videos from the "Add Text To Videos" folder on external storage in a two-column
 * grid, next to a Google Mobile Ads native ad. onCreate sets up the toolbar and reads preferences,
 * and it starts the ad path only when a connection is detected. The grid is built from disk again
 * in every onResume, so it matches the folder's contents each time the screen returns to the
 * foreground. On the ad path, showHideGN calls loadNative. A failed load raises appFailed and
 * calls showHideGN again, while a loaded ad is drawn into ad_frame by populateUnifiedNativeAdView.
 * The ad is held in currentNativeAd until onDestroy releases it.
 */
package com.ixvivio.addtexttovideos;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.ixvivio.addtexttovideos.adapters.ExpandableHeightGridView;
import com.ixvivio.addtexttovideos.adapters.GridViewVideoAdapter;
import com.ixvivio.addtexttovideos.help.ConnectionDetector;
import com.ixvivio.addtexttovideos.help.Utils;
import com.ixvivio.addtexttovideos.model.ImgItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class MyCreation extends AppCompatActivity {

    /**
     * Static reference to the most recently created instance, set in onCreate and passed to the
     * Utils constructors in the ad methods.
     */
    public static AppCompatActivity activity;

    private File[] listFile;
    private ArrayList<ImgItem> videoItems;
    GridViewVideoAdapter adapter;
    File file;
    String appName;
    ExpandableHeightGridView gridView;
    /**
     * Name of the private SharedPreferences file that onCreate reads its ad settings from.
     */
    public static final String mypreference = "myprefadmob";
    SharedPreferences sharedpreferences;
    int displayad;
    ConnectionDetector connectionDetector;
    LinearLayout emptycontent2;
    /**
     * Counts failed native ad loads and caps retries in showHideGN. It is never reset, so the cap
     * covers the activity's whole lifetime.
     */
    private int appFailed = 0;

    RelativeLayout adLayout;
    boolean isActivityLeft;
    int whichAdFirst;
    ImageView Image_overlayadview;
    Toolbar toolbar;
    FrameLayout ad_frame;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("My Album");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The defaults 3 and 2 below apply when the preference file has no value for a key.
        sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        isActivityLeft = false;

        // Must be set before showHideGN runs, because the ad methods build Utils from this static
        // field.
        activity = MyCreation.this;
        connectionDetector = new ConnectionDetector(getApplicationContext());
        boolean isInternetPresent = connectionDetector.isConnectingToInternet();

        displayad = sharedpreferences.getInt("displayad", 3);
        whichAdFirst = sharedpreferences.getInt("whichAdFirst", 2);


        adLayout = findViewById(R.id.adLAyoutT);

        // load Native ad

        ad_frame = findViewById(R.id.ad_frame);
        Image_overlayadview = findViewById(R.id.Image_overlayadview);
        // Registering a listener, even an empty one, makes the overlay clickable, so taps on it
        // are consumed there and not passed to views behind it.
        Image_overlayadview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // With no connection, the ad frame is collapsed and no ad request is made at all.
        if (isInternetPresent) {
            showHideGN();
        } else {
            findViewById(R.id.ad_frame).setVisibility(View.GONE);
        }

        // The list is only allocated here; it is filled by refreshList from onResume, which runs
        // after onCreate.
        videoItems = new ArrayList<>();
        appName = getResources().getString(R.string.app_name);
        emptycontent2 = findViewById(R.id.emptycontent2);
        gridView = findViewById(R.id.gridview);



    }

    /**
     * Rebuilds the grid from the video folder. When the folder is missing or unreadable, the list
     * stays empty and the grid shows emptycontent2.
     */
    private void refreshList() {
        // Clearing first keeps repeated onResume calls from adding the same videos twice.
        videoItems.clear();
        file = new File(Environment.getExternalStorageDirectory().toString() + "/Add Text To Videos");
        if (file.isDirectory()) {
            // listFiles returns null on an I/O error, which the next check guards against.
            listFile = file.listFiles();

            if (listFile != null) {
                for (int i = 0; i < listFile.length; i++) {

                    // The suffix test is case-sensitive, so a file ending in ".MP4" is left out.
                    if (listFile[i].getAbsolutePath().endsWith(".mp4")) {
                        String selectedPath = listFile[i].getAbsolutePath();
                        // A thumbnail is made synchronously for each video on the main thread. If
                        // the frame can't be decoded, the item is still added with a null bitmap.
                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(selectedPath,
                                MediaStore.Video.Thumbnails.MINI_KIND);
                        ImgItem imgItem = new ImgItem();
                        imgItem.setVideo_thumb(bitmap);
                        imgItem.setVideo_path(selectedPath);
                        videoItems.add(imgItem);
                    }
                }
            }
        }
        // Reverses whatever order listFiles returned; that order itself is not sorted here.
        Collections.reverse(videoItems);
        // A new adapter is built on each refresh instead of updating the old one.
        adapter = new GridViewVideoAdapter(MyCreation.this, videoItems);
        gridView.setEmptyView(findViewById(R.id.emptycontent2));
        gridView.setNumColumns(2);
        gridView.setExpanded(true);
        gridView.setAdapter(adapter);

    }

    /**
     * Starts a load only while appFailed is 5 or less. Since each failure adds one and calls back
     * here, there are at most six attempts: after failures 0 through 5 a load runs, and the sixth
     * failure leaves appFailed at 6, which ends the retries.
     */
    void showHideGN(){
        if (appFailed <= 5) {
            String adId = new Utils(activity).nadId();
            // With no ad unit id, nothing is loaded and ad_frame keeps the visibility it already
            // had.
            if (adId != null) {
                loadNative();
                ad_frame.setVisibility(View.VISIBLE);
                // Decides whether the overlay covers the ad, based on state kept by Utils.
                checkDisplayOverlayBannerGN();
            }
        }
    }
UnifiedNativeAd currentNativeAd;
    /**
     * Builds and sends one native ad request. Its outcome arrives in the load listener on success,
     * or in the AdListener otherwise.
     */
    private void loadNative() {

        AdLoader.Builder builder = new AdLoader.Builder(this, new Utils(activity).nadId());

        builder.forUnifiedNativeAd(
                new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                                .inflate(R.layout.ad_unified_share, null);
                        populateUnifiedNativeAdView(unifiedNativeAd, adView);
                        // Removing old children first keeps a single ad view in the frame when a
                        // later ad replaces an earlier one.
                        ad_frame.removeAllViews();
                        ad_frame.addView(adView);
                    }

                });

        AdListener adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Raising the counter before the retry is what lets the cap in showHideGN stop the
                // loop.
                appFailed = appFailed + 1;

                ad_frame.setVisibility(View.VISIBLE);
                showHideGN();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                ad_frame.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                // After the user leaves the app through an ad, the overlay is shown and a time is
                // recorded through Utils. checkDisplayOverlayBannerGN consults that state on the
                // next load.
                Image_overlayadview.setVisibility(View.VISIBLE);
                new Utils(activity).setLastTimeGNative();
            }
        };

        builder.withAdListener(adListener);

        AdLoader adLoader = builder.build();
        AdRequest adRequest = new AdRequest.Builder().build();
        adLoader.loadAd(adRequest);
    }

    /**
     * Binds each asset to its view and registers the view with adView. setNativeAd must come last,
     * after every asset view is registered.
     */
    private void populateUnifiedNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Kept so onDestroy can destroy the ad that was displayed.
        currentNativeAd = nativeAd;
        // Set the media view.
        MediaView mediaView = adView.findViewById(R.id.ad_media);

        // Set other ad assets.
        TextView adHeadline = adView.findViewById(R.id.ad_headline);
        TextView adBody = adView.findViewById(R.id.ad_body);
        adView.setBodyView(adBody);
        Button adCallToAction = adView.findViewById(R.id.ad_call_to_action);
        adView.setCallToActionView(adCallToAction);
        ImageView adIcon = adView.findViewById(R.id.ad_icon);
        adView.setIconView(adIcon);
        TextView adPrice = adView.findViewById(R.id.ad_price);
        adView.setPriceView(adPrice);
        RatingBar adRat = adView.findViewById(R.id.ad_stars);
        adView.setStarRatingView(adRat);
        TextView adStore = adView.findViewById(R.id.ad_store);
        adView.setStoreView(adStore);
        TextView adAdvertiser = adView.findViewById(R.id.ad_advertiser);
        adView.setAdvertiserView(adAdvertiser);

        mediaView.setMediaContent(nativeAd.getMediaContent());
        adView.setMediaView(mediaView);
        // The media view is registered with the ad's content but is always hidden in this layout.
        adView.getMediaView().setVisibility(View.GONE);

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.
        adHeadline.setText(nativeAd.getHeadline());
        adView.setHeadlineView(adHeadline);

        // Missing optional assets are made INVISIBLE so they keep their space and the layout does
        // not shift. The icon below uses GONE and collapses instead.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            adBody.setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            adCallToAction.setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            adView.getIconView().setVisibility(View.VISIBLE);
            adIcon.setImageDrawable(nativeAd.getIcon().getDrawable());
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            adPrice.setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            adStore.setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStarRatingView().setVisibility(View.VISIBLE);
            adRat.setRating(nativeAd.getStarRating().floatValue());
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
            adAdvertiser.setText(nativeAd.getAdvertiser());
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);
    }

    /**
     * The overlay is shown if either Utils check is true, and hidden only when both are false.
     */
    void checkDisplayOverlayBannerGN() {
        if (new Utils(MyCreation.activity).getvisibleGoogleAd()) {
            Image_overlayadview.setVisibility(View.VISIBLE);
        } else {
            if (new Utils(MyCreation.activity).checkTimeGNative()) {
                Image_overlayadview.setVisibility(View.VISIBLE);
            } else {
                Image_overlayadview.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isActivityLeft = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        isActivityLeft = false;
        // Rescans the folder every time the activity comes back into view, including right after
        // onCreate.
        refreshList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActivityLeft = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActivityLeft = true;
        // Destroys the held native ad and clears the reference, so the ad is released once the
        // activity is gone.
        if (currentNativeAd != null) {
            currentNativeAd.destroy();
            currentNativeAd = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();


    }
}
