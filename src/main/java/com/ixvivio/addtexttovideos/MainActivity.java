/*
 * Runs the editor for the video whose Uri arrives as the intent's data. onCreate builds a square
 * VideoSurfaceView, whose side is the screen's shorter edge, and wires each control to that view's
 * render settings, position or zoom, or to the list of texts. Each text is a view laid over the
 * preview frame and is kept both in `texts` and in the TextAdapter. Saving first needs the storage
 * permission; saveVideo then calls buildCommand, which reads the view's current settings together
 * with mSize, videoPath and backgroundBitmap to write an FFmpeg argument string, and hands it to a
 * SaveVideoActivity fragment. While that fragment is shown, back presses go to it, and the save
 * screen's controls call the onSave methods here.
 */
package com.ixvivio.addtexttovideos;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvivio.addtexttovideos.opengl.Sprite2d;
import com.ixvivio.twitter.TwitterMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * The editor: previews the chosen video in a square with its background, turns, flips, zoom and
 * place, lays timed texts over it, and saves the result through SaveVideoActivity and FFmpeg.
 */
public class MainActivity extends PhotoActivity {

    /**
     * Passed to takePhoto and openGallery; onActivityResult tells the two replies apart through
     * the inherited isRequestTakePicture and isRequestSelectPicture checks.
     */
    static final int REQUEST_CAMERA_PICTURE = 51;
    static final int REQUEST_GALLERY_PICTURE = 101;
    /**
     * Used as the permission request code, so onRequestPermissionsResult can resume the save that
     * checkPermission held back.
     */
    static final int REQUEST_SAVE_VIDEO = 200;
    /**
     * Folder under the external storage root that holds the saved .mp4 and the PNG inputs that
     * buildCommand writes for FFmpeg.
     */
    static final String FOLDER_NAME = "Add Text To Videos";
    /**
     * The colour dialog's `which` indexes this array directly, so R.array.background_color_names
     * must list its names in this order and have no more than these six entries.
     */
    private static final int[] BACKGROUND_COLORS = {
            Color.BLACK, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

    /** A text overlay with the time range, in ms, in which it shows. */
    static class TextModel {
        TextDecorateView textView;
        /**
         * Milliseconds; buildCommand divides by 1000 for FFmpeg's between(t,...), so 2500 becomes
         * 2.500 seconds.
         */
        int startTime;
        int endTime;

        TextModel(TextDecorateView textView, int startTime, int endTime) {
            this.textView = textView;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    VideoSurfaceView videoView;
    FrameLayout videoFrame;
    TextAdapter textAdapter;
    /**
     * In the order the texts were added; index i names text_i.png and the filter stage [v(i+1)] in
     * buildCommand.
     */
    final ArrayList<TextModel> texts = new ArrayList<>();
    /**
     * Null until a picture is picked or taken; only the PATTERN background reads it, writing it to
     * background.png.
     */
    Bitmap backgroundBitmap;
    String videoPath;
    /**
     * Side of the preview square in screen pixels; buildCommand divides the output side by it to
     * turn preview pixels into output pixels.
     */
    int mSize;
    /**
     * Updated on every touch event, so each MOVE shifts the video only by the distance since the
     * previous event.
     */
    private float lastTouchX;
    private float lastTouchY;

    @Override
    protected boolean isShowCaseActive() {
        return false;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_main;
    }

    @Override
    protected int[] getShowCaseImageArray() {
        return new int[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri videoUri = getIntent().getData();
        // Used as FFmpeg's first input and passed to the save screen as "path".
        videoPath = getVideoPath(videoUri);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // On a 1080 by 1920 screen the preview is 1080 by 1080.
        mSize = Math.min(metrics.widthPixels, metrics.heightPixels);
        videoFrame = findViewById(R.id.video_frame);
        videoView = new VideoSurfaceView(this, mSize, videoUri, 0);
        videoFrame.addView(videoView, new FrameLayout.LayoutParams(mSize, mSize));
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only moves drag the video; the DOWN event still records its point below, so the
                // first MOVE measures from where the finger landed. A finger moving from y 300 to
                // y 310 lowers position.y by 10.
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    // GL's y axis points up, the screen's down.
                    PointF position = videoView.getPosition();
                    videoView.setPosition(position.x + event.getX() - lastTouchX,
                            position.y - (event.getY() - lastTouchY));
                }
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                // Consuming the DOWN event keeps the later MOVE events of the same gesture coming
                // to this listener.
                return true;
            }
        });

        RecyclerView textList = findViewById(R.id.text_list);
        textList.setLayoutManager(new LinearLayoutManager(this));
        textAdapter = new TextAdapter(this, this, (int) videoView.getDuration());
        textList.setAdapter(textAdapter);

        findViewById(R.id.text_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddTextDialog();
            }
        });
        findViewById(R.id.blur_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBackgroundType(VideoSurfaceView.RenderBlurType.BLUR);
            }
        });
        findViewById(R.id.color_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(MainActivity.this)
                        .setItems(R.array.background_color_names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sets the colour first; setBackgroundType then switches to the
                                // COLOR background that shows it.
                                videoView.setRgb(BACKGROUND_COLORS[which]);
                                setBackgroundType(VideoSurfaceView.RenderBlurType.COLOR);
                            }
                        }).show();
            }
        });
        findViewById(R.id.picture_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery(REQUEST_GALLERY_PICTURE);
            }
        });
        findViewById(R.id.camera_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto(REQUEST_CAMERA_PICTURE);
            }
        });
        findViewById(R.id.crop_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.setRenderType(VideoSurfaceView.RenderType.CROP);
            }
        });
        findViewById(R.id.fit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // buildCommand gives this NORMAL mode a black colour background under the scaled
                // video.
                videoView.setRenderType(VideoSurfaceView.RenderType.NORMAL);
            }
        });
        findViewById(R.id.rotate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.rotate();
            }
        });
        findViewById(R.id.flip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.flip();
            }
        });
        findViewById(R.id.center_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.alignCenter();
            }
        });
        ((SeekBar) findViewById(R.id.zoom_seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                videoView.setScale(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When this returns false, onRequestPermissionsResult calls saveVideo once the
                // grant for REQUEST_SAVE_VIDEO arrives.
                if (checkPermission(REQUEST_SAVE_VIDEO)) {
                    saveVideo();
                }
            }
        });
    }

    /** A file: Uri gives its path; a media-store Uri the path of the file behind it. */
    private String getVideoPath(Uri uri) {
        // For a content Uri the media store's DATA column gives the file path; a null cursor or an
        // empty result falls through to uri.getPath().
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } finally {
                    // Runs on the early return as well, so the cursor is closed on every path.
                    cursor.close();
                }
            }
        }
        return uri.getPath();
    }

    private void setBackgroundType(VideoSurfaceView.RenderBlurType blurType) {
        // Every background choice is the BLUR render type with a sub-type; buildCommand reads both
        // values to pick its filter.
        videoView.setRenderType(VideoSurfaceView.RenderType.BLUR);
        videoView.setRenderBlurType(blurType);
    }

    /** Seeks the preview to ms; from the text list it also pauses there. */
    void rangeSeekBarValueChangedForMP(int ms, boolean pause) {
        videoView.getMediaPlayer().seekTo(ms);
        if (pause) {
            videoView.getMediaPlayer().pause();
        }
    }

    private void showAddTextDialog() {
        final EditText input = new EditText(this);
        input.setId(R.id.add_text_input);
        new AlertDialog.Builder(this)
                .setTitle(R.string.add_text)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addText(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void addText(String message) {
        // A blank or whitespace-only message only shows a toast; no view or model is added.
        if (message.trim().isEmpty()) {
            Toast.makeText(this, R.string.empty_text, Toast.LENGTH_SHORT).show();
            return;
        }
        TextDecorateView textView = new TextDecorateView(this, message);
        // Starts centred in the video frame; buildCommand later reads its getX and getY to place
        // it in the output.
        videoFrame.addView(textView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // A new text shows for the whole video, from 0 to the duration.
        TextModel model = new TextModel(textView, 0, (int) videoView.getDuration());
        texts.add(model);
        textAdapter.addItem(model);
        // The row is announced at the last position, keeping the adapter's rows in the same order
        // as `texts`.
        textAdapter.notifyItemInserted(textAdapter.getItemCount() - 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed reply leaves the background as it was.
        if (resultCode != RESULT_OK) {
            return;
        }
        Bitmap bitmap = null;
        if (isRequestSelectPicture(requestCode) && data != null && data.getData() != null) {
            // An IOException here leaves bitmap null, so the background does not change.
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (isRequestTakePicture(requestCode)) {
            // The camera's picture is read from pic.jpg in the external storage root.
            bitmap = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "pic.jpg").getPath());
        }
        // A failed decode gives null and keeps the previous background.
        if (bitmap != null) {
            backgroundBitmap = bitmap;
            videoView.setBackgroundBitmap(bitmap);
            setBackgroundType(VideoSurfaceView.RenderBlurType.PATTERN);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_SAVE_VIDEO) {
            // Only the first grant result is checked; a denial does nothing further.
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                saveVideo();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void saveVideo() {
        File dir = new File(Environment.getExternalStorageDirectory(), FOLDER_NAME);
        // The result is ignored, since the folder may already exist.
        dir.mkdirs();
        videoView.getMediaPlayer().pause();
        Bundle args = new Bundle();
        // One string, its arguments separated by '$'; "time" below is the duration in ms, cast to
        // int.
        args.putString("cmd", buildCommand(dir));
        args.putString("path", videoPath);
        args.putInt("time", (int) videoView.getDuration());
        SaveVideoActivity fragment = new SaveVideoActivity();
        fragment.setArguments(args);
        // getSaveFragment finds the fragment in this same container, which is how back presses and
        // the save screen's controls reach it.
        getSupportFragmentManager().beginTransaction().add(R.id.save_container, fragment).commit();
    }

    /**
     * The FFmpeg arguments, joined with '$', that make the square that the preview shows: the
     * background, the video scaled, turned, flipped and placed like its sprite, then each text
     * within its time range. The output .mp4 comes last.
     */
    String buildCommand(File dir) {
        // The shorter original edge rounded down to an even number, as libx264 with yuv420p needs
        // even sizes: a 1920 by 1081 video gives 1080.
        int side = (int) Math.min(videoView.getOriginalVideoWidth(), videoView.getOriginalVideoHeight()) / 2 * 2;
        // With side 720 and mSize 1080, k is about 0.667.
        float k = (float) side / mSize;
        // FFmpeg turns the input upright by its rotation tag, while the sprites scale the stored
        // frame: with a quarter-turn tag the sprite's width is the upright frame's height.
        boolean tagTurned = ((int) (videoView.getRectangle().getRotation() / 90) + videoView.getRotateCount()) % 2 == 1;
        Sprite2d crop = videoView.getRectangleCrop();
        PointF cropScale = new PointF(crop.getScaleX(), crop.getScaleY());
        PointF scale = videoView.getVideoScale();
        if (tagTurned) {
            cropScale.set(cropScale.y, cropScale.x);
            scale.set(scale.y, scale.x);
        }
        ArrayList<String> args = new ArrayList<>();
        args.add("-y");
        args.add("-i");
        args.add(videoPath);
        // Input 0 is the video; each later -i takes the next index, which the filter refers to as
        // [n:v].
        int nextInput = 1;
        StringBuilder filter = new StringBuilder();
        VideoSurfaceView.RenderType renderType = videoView.getRenderType();
        VideoSurfaceView.RenderBlurType blurType = videoView.getRenderBlurType();
        // FFmpeg's crop centres the side by side window when no offset is given.
        String cropLayer = layer(cropScale, k) + String.format(Locale.US, ",crop=%d:%d", side, side);
        if (renderType == VideoSurfaceView.RenderType.CROP) {
            // In CROP mode the cropped video alone is [v0], with no background.
            filter.append("[0:v]").append(cropLayer).append("[v0]");
        } else {
            if (renderType == VideoSurfaceView.RenderType.BLUR && blurType == VideoSurfaceView.RenderBlurType.BLUR) {
                // The preview blurs 5 by 5 samples 8 pixels apart: a box about 32 pixels wide.
                int radius = Math.max(1, Math.min(side / 4, Math.round(16 * k)));
                // The split feeds the video twice: [a] becomes the blurred, cropped background,
                // and [b] starts the foreground chain appended after this branch.
                filter.append("[0:v]split[a][b];[a]").append(cropLayer)
                        .append(",boxblur=").append(radius).append(":2[bg];[b]");
            } else if (renderType == VideoSurfaceView.RenderType.BLUR && blurType == VideoSurfaceView.RenderBlurType.PATTERN) {
                // -loop 1 repeats the still picture as a stream; overlay's shortest=1 then ends
                // the output with the video.
                args.add("-loop");
                args.add("1");
                args.add("-i");
                args.add(writeBitmap(backgroundBitmap, Bitmap.CompressFormat.PNG, new File(dir, "background.png")));
                // Two by two tiles, as the repeating rectangle lays the picture.
                filter.append(String.format(Locale.US,
                        "[%d:v]scale=%d:%d,split[p1][p2];[p1][p2]hstack,split[p3][p4];[p3][p4]vstack[bg];[0:v]",
                        nextInput++, side / 2, side / 2));
            } else {
                // NORMAL mode, like the COLOR background, takes this branch but gets black instead
                // of the chosen colour.
                int rgb = renderType == VideoSurfaceView.RenderType.BLUR ? videoView.getRgb() : Color.BLACK;
                // The mask drops the alpha byte: Color.RED, 0xFFFF0000, is written as 0xFF0000.
                filter.append(String.format(Locale.US, "color=c=0x%06X:s=%dx%d[bg];[0:v]", rgb & 0xFFFFFF, side, side));
            }
            // An odd number of quarter turns swaps the width and height seen on screen, so the
            // offsets below use the turned size.
            boolean turned = videoView.getRotateCount() % 2 == 1;
            int shownWidth = scaled(turned ? scale.y : scale.x, k);
            int shownHeight = scaled(turned ? scale.x : scale.y, k);
            PointF position = videoView.getPosition();
            // x and y centre the frame on the sprite's position, and y is flipped because GL's y
            // axis points up. With position (540, 540), mSize 1080, k 0.667 and a 720 by 405
            // frame, x = 360 - 360 = 0 and y = round(360 - 202.5) = 158.
            filter.append(layer(scale, k)).append("[fg];")
                    .append(String.format(Locale.US, "[bg][fg]overlay=%d:%d:shortest=1[v0]",
                            Math.round(position.x * k - shownWidth / 2f),
                            Math.round((mSize - position.y) * k - shownHeight / 2f)));
        }
        for (int i = 0; i < texts.size(); i++) {
            TextModel text = texts.get(i);
            // Deselecting first keeps the yellow selection frame out of the picture drawn below.
            text.textView.setDecorateViewSelected(false);
            // A transparent square of the output's size, so the overlay at 0:0 lines up with the
            // whole frame.
            Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(k, k);
            // Scaling before translating turns the view's preview position into output pixels.
            canvas.translate(text.textView.getX(), text.textView.getY());
            text.textView.draw(canvas);
            args.add("-i");
            args.add(writeBitmap(bitmap, Bitmap.CompressFormat.PNG, new File(dir, "text_" + i + ".png")));
            // Chains [v i] into [v i+1]; with no texts the loop adds nothing and the mapped stage
            // is [v0].
            filter.append(String.format(Locale.US, ";[v%d][%d:v]overlay=0:0:enable='between(t,%.3f,%.3f)'[v%d]",
                    i, nextInput++, text.startTime / 1000f, text.endTime / 1000f, i + 1));
        }
        // The '?' lets FFmpeg skip the audio map when the video has none; audio is copied without
        // re-encoding, and the time in the file name gives each save a new file.
        String[] output = {"-filter_complex", filter.toString(), "-map", "[v" + texts.size() + "]", "-map", "0:a?",
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "copy",
                new File(dir, "video_" + System.currentTimeMillis() + ".mp4").getAbsolutePath()};
        Collections.addAll(args, output);
        return TextUtils.join("$", args);
    }

    /** Scales the upright frame to the sprite's size, then turns and flips it as the preview did. */
    private String layer(PointF scale, float k) {
        return "scale=" + scaled(scale.x, k) + ":" + scaled(scale.y, k) + videoView.getFlipRotateStr();
    }

    private static int scaled(float size, float k) {
        // The sign of a negative scale is dropped, and sizes under 2 become 2: -300 with k 0.667
        // gives 200.
        return Math.max(2, Math.round(Math.abs(size * k)));
    }

    private static String writeBitmap(Bitmap bitmap, Bitmap.CompressFormat format, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 only affects JPEG; PNG is lossless.
            bitmap.compress(format, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The path is returned whether or not the write succeeded; a failure only prints its stack
        // trace.
        return file.getAbsolutePath();
    }

    private SaveVideoActivity getSaveFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.save_container);
        // Null while the save screen is not shown.
        return fragment instanceof SaveVideoActivity ? (SaveVideoActivity) fragment : null;
    }

    @Override
    public void onBackPressed() {
        SaveVideoActivity fragment = getSaveFragment();
        if (fragment != null) {
            // While the save screen is shown it handles the back press instead of this activity.
            fragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /** The save screen's back arrow. */
    public void onSaveBackClick(View view) {
        onBackPressed();
    }

    /** The save screen's home image. */
    public void onSaveHomeClick(View view) {
        Intent intent = new Intent(this, SelectVideoActivity.class);
        // Returns to the home screen instance already on the stack, clearing the activities above
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /** The save screen's Twitter control: tweets the saved video's thumbnail. */
    public void onSaveTwitterClick(View view) {
        SaveVideoActivity fragment = getSaveFragment();
        // Does nothing until the save screen reports that conversion has finished.
        if (fragment == null || !fragment.isConvertDone()) {
            return;
        }
        String savedPath = fragment.getVideoPath();
        // .jpg, since the save screen removes the folder's .png files.
        File image = new File(savedPath.substring(0, savedPath.lastIndexOf('.')) + ".jpg");
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(savedPath, MediaStore.Images.Thumbnails.MINI_KIND);
        // A null thumbnail writes no image, but Twitter is still opened with the path.
        if (thumbnail != null) {
            writeBitmap(thumbnail, Bitmap.CompressFormat.JPEG, image);
        }
        Intent intent = new Intent(this, TwitterMainActivity.class);
        intent.putExtra("imagePath", image.getAbsolutePath());
        intent.putExtra("insamplesize", 1);
        intent.putExtra("twitter_message", getString(R.string.twitter_message));
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The preview surface pauses and resumes together with the activity.
        videoView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        videoView.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The media player is released after super.onDestroy.
        videoView.getMediaPlayer().release();
    }
}
