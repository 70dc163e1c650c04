/*
 * Runs the host's ffmpeg and ffprobe to build and inspect test media. make encodes a video, probes
 * it and registers its width, height and duration with Robolectric's MediaMetadataRetriever and
 * MediaPlayer shadows, so app code reading that URI gets the real file's values. picture writes a
 * one-colour image.
 */
package com.ixvivio.addtexttovideos;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Videos made with Debian's ffmpeg, registered with Robolectric's media shadows as the device would read them. */
final class TestVideos {

    private TestVideos() {
    }

    static String run(String... command) throws IOException, InterruptedException {
        // Merging stderr into stdout puts ffmpeg's errors into the failure message, and reading
        // the single stream to its end before waitFor keeps the process from blocking on a full
        // pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(Arrays.toString(command) + " failed: " + output);
        }
        return output;
    }

    /** A one-colour picture, JPEG for a .jpg file and PNG otherwise. */
    static Uri picture(File file, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(file.getName().endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG,
                    100, out);
        }
        return Uri.fromFile(file);
    }

    /** width, height and duration (ms) of a video, read with ffprobe. */
    static Map<String, Integer> probe(File file) throws IOException, InterruptedException {
        Map<String, Integer> values = new HashMap<>();
        for (String line : run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:format=duration", "-of", "default=nw=1", file.getPath()).split("\n")) {
            String[] keyValue = line.trim().split("=");
            // With default=nw=1 ffprobe prints plain key=value lines such as width=160 or
            // duration=2.000000; duration goes from seconds to rounded milliseconds, so 2.000000
            // becomes 2000, and the rest parse as integers.
            values.put(keyValue[0], keyValue[0].equals("duration")
                    ? Math.round(Float.parseFloat(keyValue[1]) * 1000) : Integer.parseInt(keyValue[1]));
        }
        return values;
    }

    /** Makes a video with sound of the given size and length, and registers it. */
    static Uri make(File file, int width, int height, int seconds) throws Exception {
        // The lavfi test pattern at 10 frames a second and the 440 Hz tone never end by
        // themselves, so -t sets the length.
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=10",
                "-f", "lavfi", "-i", "sine=frequency=440", "-t", String.valueOf(seconds),
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", file.getPath());
        Uri uri = Uri.fromFile(file);
        Map<String, Integer> info = probe(file);
        Context context = RuntimeEnvironment.getApplication();
        // Shadow data is keyed by this DataSource, so it matches when the app opens the same URI
        // with a context.
        DataSource source = DataSource.toDataSource(context, uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + info.get("width"));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + info.get("height"));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + info.get("duration"));
        // The probed duration in milliseconds, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(info.get("duration"), 0));
        return uri;
    }
}
