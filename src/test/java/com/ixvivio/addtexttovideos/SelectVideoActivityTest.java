/*
 * Opens the home screen and clicks each of its three buttons in turn, checking the intent each one
 * starts. For the video button, the picker's result is fed back, and the editor must then start
 * with the chosen video's URI.
 */
package com.ixvivio.addtexttovideos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ixvivio.twitter.FollowUsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home screen's controls. */
@RunWith(RobolectricTestRunner.class)
public class SelectVideoActivityTest {

    @Test
    public void eachControlStartsItsScreen() {
        SelectVideoActivity home = Robolectric.buildActivity(SelectVideoActivity.class).setup().get();

        home.findViewById(R.id.select_video_button).performClick();
        Intent picker = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("video/*", picker.getType());
        Uri video = Uri.parse("content://media/external/video/media/7");
        // The picked URI goes through the home screen's result handling; the editor intent must
        // carry it unchanged.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(video));
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(video, editor.getData());

        // getNextStartedActivity consumes each intent, so every click is checked only against the
        // one it started.
        home.findViewById(R.id.my_album_button).performClick();
        assertEquals(MyCreation.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.follow_us_button).performClick();
        assertEquals(FollowUsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
