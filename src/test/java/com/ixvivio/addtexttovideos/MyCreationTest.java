/*
 * Robolectric tests for the MyCreation album activity. Each builds a fresh activity through
 * open(), after files or shared preferences have been set, so the activity reads them in onCreate.
 * They check that only .mp4 files under the app's folder in external storage appear and play on a
 * tap, that the empty view shows when there is no folder, and how the native ad slot acts on the
 * preferences in myprefadmob.
 */
package com.ixvivio.addtexttovideos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.ixvivio.addtexttovideos.help.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The album of saved videos, and its native-ad slot on the ads stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyCreationTest {

    /**
     * Each call builds a new activity and drains the main looper, so the posted loading and ad
     * work have run before assertions.
     */
    private MyCreation open() {
        MyCreation album = Robolectric.buildActivity(MyCreation.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return album;
    }

    @Test
    public void listsTheSavedMp4FilesAndATapPlaysOne() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), MainActivity.FOLDER_NAME);
        dir.mkdirs();
        File video = new File(dir, "video_1.mp4");
        video.createNewFile();
        new File(dir, "video_2.mp4").createNewFile();
        // A .jpg beside the videos, expected to be left out of the grid.
        new File(dir, "video_1.jpg").createNewFile();

        MyCreation album = open();
        GridView grid = album.findViewById(R.id.gridview);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, album.findViewById(R.id.emptycontent2).getVisibility());

        // Every tap is expected to start ACTION_VIEW with the mp4 type and the path of the item at
        // that position.
        for (int i = 0; i < grid.getChildCount(); i++) {
            grid.getChildAt(i).performClick();
            Intent play = shadowOf(album).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, play.getAction());
            assertEquals(SaveVideoActivity.VIDEO_MP4, play.getType());
            assertEquals(Uri.parse(((com.ixvivio.addtexttovideos.model.ImgItem) grid.getAdapter().getItem(i)).getVideo_path()),
                    play.getData());
        }
        // Checks that tapping did not add or remove grid children.
        assertEquals(2, grid.getChildCount());
    }

    @Test
    public void aMissingFolderShowsTheEmptyView() {
        MyCreation album = open();
        // No folder is created in this test, so the album should show the empty view instead of
        // the grid.
        assertEquals(View.VISIBLE, album.findViewById(R.id.emptycontent2).getVisibility());
        assertEquals(View.GONE, album.findViewById(R.id.gridview).getVisibility());
    }

    @Test
    public void nativeAdRequestsStopAfterSixFailures() {
        // The ad id stored under nadId makes the album request a native ad in onCreate.
        RuntimeEnvironment.getApplication().getSharedPreferences("myprefadmob", Context.MODE_PRIVATE)
                .edit().putString("nadId", "stub-google-native").commit();
        MyCreation album = open();
        // appFailed is read by reflection; the test expects the requests to stop after six
        // failures, with the ad frame still shown.
        assertEquals(6, (int) ReflectionHelpers.getField(album, "appFailed"));
        assertEquals(View.VISIBLE, album.findViewById(R.id.ad_frame).getVisibility());
    }

    @Test
    public void theOverlayCoversTheAdOnlyAfterTheUserLeftThroughIt() {
        RuntimeEnvironment.getApplication().getSharedPreferences("myprefadmob", Context.MODE_PRIVATE)
                .edit().putBoolean("status", true).putString("nadId", "stub-google-native").commit();
        // The overlay is expected hidden on the first open and shown on a second open once
        // setLastTimeGNative has recorded a time in the preferences.
        assertEquals(View.GONE, open().findViewById(R.id.Image_overlayadview).getVisibility());
        new Utils(RuntimeEnvironment.getApplication()).setLastTimeGNative();
        assertEquals(View.VISIBLE, open().findViewById(R.id.Image_overlayadview).getVisibility());
    }
}
