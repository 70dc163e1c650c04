/*
 * Drives the editor's save button with a real ffmpeg, then checks the written file with ffprobe
 * and by decoding its first frame. setUpDevice links the host's ffmpeg into the app's files
 * directory, builds a two-second 160x120 source video and opens MainActivity on it. Each test
 * clicks save, which places SaveVideoActivity in save_container and starts the FFmpeg library's
 * command. waitForFFmpeg then turns the main looper until that command's async task has finished.
 * replaceFFmpeg swaps the link for a shell script, so failure and cancellation are tested without
 * real encoding.
 */
package com.ixvivio.addtexttovideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

/** Saving the editor's video through SaveVideoActivity and FFmpeg. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveVideoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    /** The device: Debian's ffmpeg where FFmpegAndroid runs its binary, and an ABI it has none for. */
    @Before
    public void setUpDevice() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "riscv64");
        // Clears the library's static instance so that FFmpeg.getInstance in this test does not
        // hand back one cached by an earlier test.
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
        File binary = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ffmpeg");
        binary.getParentFile().mkdirs();
        // createSymbolicLink throws if the path already exists, so any earlier file or link is
        // removed first.
        Files.deleteIfExists(binary.toPath());
        Files.createSymbolicLink(binary.toPath(), Paths.get("/usr/bin/ffmpeg"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Two seconds of 160x120 video with a sine tone; make also registers its size and length
        // with the media shadows that the editor reads.
        Uri video = TestVideos.make(folder.newFile("source.mp4"), 160, 120, 2);
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, video)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the fragment that the click placed in save_container; the cast passes null through
     * if nothing was added.
     */
    private SaveVideoActivity save() {
        activity.findViewById(R.id.save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (SaveVideoActivity) activity.getSupportFragmentManager().findFragmentById(R.id.save_container);
    }

    /**
     * rgb24 raw output has three bytes per pixel in rows from the top-left, so bytes 0 to 2 are
     * the red, green and blue of the top-left pixel; -y lets ffmpeg overwrite the empty temp file.
     */
    private byte[] firstFrame(File video) throws Exception {
        File frame = folder.newFile();
        TestVideos.run("ffmpeg", "-y", "-v", "error", "-i", video.getPath(), "-frames:v", "1", "-f", "rawvideo",
                "-pix_fmt", "rgb24", frame.getPath());
        return Files.readAllBytes(frame.toPath());
    }

    /** Runs the main looper until FFmpeg's task has delivered its end. */
    private void waitForFFmpeg() throws InterruptedException {
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(FFmpeg.getInstance(activity), "ffmpegExecuteAsyncTask");
        long end = System.currentTimeMillis() + 60000;
        // Sleeping lets the worker thread run the process, and idleFor advances the paused main
        // looper so the task's callbacks can run; the loop gives up after 60 seconds without
        // failing.
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // A further second of looper time runs whatever the end callbacks posted, such as toasts
        // and the progress title, before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void savesASquareVideoWithTheColourBackgroundAndTexts() throws Exception {
        MainActivityTest.typeText(activity, "Hello");
        MainActivityTest.typeText(activity, "World");
        activity.findViewById(R.id.color_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2); // red
        SaveVideoActivity fragment = save();
        waitForFFmpeg();

        assertTrue(fragment.isConvertDone());
        File output = new File(fragment.getVideoPath());
        Map<String, Integer> info = TestVideos.probe(output);
        assertEquals(120, (int) info.get("width"));
        assertEquals(120, (int) info.get("height"));
        // The length may differ by up to 200 ms from the source's 2000 ms after re-encoding.
        assertEquals(2000, info.get("duration"), 200);
        assertTrue(TestVideos.run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0",
                output.getPath()).contains("audio"));
        // The 160x120 video is fitted into the 120 square: 30 rows of red above it.
        byte[] rgb = firstFrame(output);
        // The top-left pixel lies in the background; bounds of over 200 and under 60 allow for
        // lossy encoding of pure red.
        assertTrue((rgb[0] & 0xFF) > 200 && (rgb[1] & 0xFF) < 60 && (rgb[2] & 0xFF) < 60);
        File[] pngs = new File(Environment.getExternalStorageDirectory(), MainActivity.FOLDER_NAME)
                .listFiles((dir, name) -> name.endsWith(".png"));
        assertEquals(0, pngs.length);
        // The finished state shows the preview image and a progress title of 100%, read from the
        // progress view's private field.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_save_video_image_view).getVisibility());
        assertEquals("100%", ReflectionHelpers.getField(fragment.cProgress, "title"));
    }

    @Test
    public void savesTheTurnedVideoOverThePictureBackground() throws Exception {
        // The camera button starts another activity; the test writes a green JPEG to pic.jpg in
        // external storage and returns RESULT_OK with no data, so the editor can only take the
        // picture from that file.
        activity.findViewById(R.id.camera_button).performClick();
        TestVideos.picture(new File(Environment.getExternalStorageDirectory(), "pic.jpg"), Color.GREEN);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        activity.findViewById(R.id.rotate_button).performClick();
        SaveVideoActivity fragment = save();
        waitForFFmpeg();

        assertTrue(fragment.isConvertDone());
        assertEquals(120, (int) TestVideos.probe(new File(fragment.getVideoPath())).get("height"));
        // Turned, the 90x120 video leaves 15 columns of the picture on each side.
        byte[] rgb = firstFrame(new File(fragment.getVideoPath()));
        assertTrue((rgb[0] & 0xFF) < 60 && (rgb[1] & 0xFF) > 200 && (rgb[2] & 0xFF) < 60);
    }

    /** Puts a script where FFmpegAndroid runs its binary. */
    private void replaceFFmpeg(String script) throws Exception {
        // newFile throws if ffmpeg.sh already exists, so this runs at most once per test; the
        // shebang makes the library's run of its binary execute the script under sh.
        File file = folder.newFile("ffmpeg.sh");
        Files.write(file.toPath(), ("#!/bin/sh\n" + script + "\n").getBytes());
        file.setExecutable(true);
        File binary = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ffmpeg");
        Files.delete(binary.toPath());
        Files.createSymbolicLink(binary.toPath(), file.toPath());
    }

    @Test
    public void aFailingCommandShowsError() throws Exception {
        replaceFFmpeg("exit 1");
        SaveVideoActivity fragment = save();
        waitForFFmpeg();
        assertFalse(fragment.isConvertDone());
        assertEquals("ERROR!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWhileRunningAsksAndYesStopsFFmpeg() throws Exception {
        // exec replaces the shell with sleep, so the process the library holds is sleep itself and
        // stopping it ends the wait at once; two seconds keep the command running while the test
        // acts.
        replaceFFmpeg("exec sleep 2");
        SaveVideoActivity fragment = save();
        long end = System.currentTimeMillis() + 5000;
        // The command starts on a worker thread, so the test polls for up to five seconds; save()
        // alone does not make it running yet.
        while (!FFmpeg.getInstance(activity).isFFmpegCommandRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(10); // until the worker has started the process
        }
        assertTrue(FFmpeg.getInstance(activity).isFFmpegCommandRunning());
        // Back during a run asks in a platform AlertDialog, not the androidx one used for colours.
        activity.onBackPressed();
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.save_container));
        // Cancelled, the command's end reports neither success nor failure.
        waitForFFmpeg();
        assertNull(ShadowToast.getLatestToast());
    }
}
