/*
 * Runs a prepared FFmpeg command that writes an edited video, shows its progress on a circular
 * bar, and then offers the result for playback. The fragment's arguments give the command as one
 * "$"-joined string, a source path and an expected duration. onActivityCreated loads the FFmpeg
 * binary and starts the command, and the response handler drives the screen from then on. Progress
 * messages move the bar, success shows a thumbnail that opens the video, and finish deletes .png
 * files from the output folder. Back handling asks before killing a running command, or else
 * removes the fragment.
 */
package com.ixvivio.addtexttovideos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.ixvivio.addtexttovideos.util.CircularProgressBar;

import java.io.File;

public class SaveVideoActivity extends Fragment {

    public static final String VIDEO_MP4 = "video/mp4";
    Context mContext;
    View mView;
    Activity mActivity;
    /**
     * Divisor for the progress percentage; it must be in milliseconds, like the parsed encoded
     * time, for the percentage to come out right.
     */
    long duration;
    /**
     * Arguments split from the "cmd" string; on success the last element is taken as the output
     * file path.
     */
    String[] command;
    /**
     * Set true only in onSuccess; reset to false on failure and on every progress message.
     */
    boolean isConvertDone = false;
    /**
     * videoPath stays null until onSuccess sets it to the output file's absolute path.
     */
    String originalVideoPath, videoPath;
    CircularProgressBar cProgress;
    /**
     * Last percentage drawn on the bar, starting at 0; each animation starts here, so the bar
     * moves on from where it stopped.
     */
    int percentOld;
    AlertDialog cancelAlert;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Splits on a literal "$" (escaped, since split takes a regex). For example,
        // "-i$in.mp4$out.mp4" gives ["-i", "in.mp4", "out.mp4"], so an argument must not itself
        // contain "$".
        command = bundle.getString("cmd").split("\\$");
        originalVideoPath  = bundle.getString("path");
        // getInt is widened to long; a missing "time" key gives 0.
        duration = bundle.getInt("time",0);
        return  inflater.inflate(R.layout.activity_save_video_layout, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        mContext = getActivity().getApplicationContext();


        mView = getView();
        // Creates a single folder level under external storage; the command's output and the .png
        // cleanup in onFinish both refer to this folder.
        File direct = new File(Environment.getExternalStorageDirectory() + "/Add Text To Videos");
        if (!direct.exists()) {
            direct.mkdir();
        }

        // The binary is loaded before the command is executed. A failed load is only printed: the
        // command still runs, and one that fails or can't be started shows "ERROR!".
        initFFMPEG();
        executeFFMPEG(command);

        //circular progressBar
        cProgress = mView.findViewById(R.id.circularprogressbar1);
        cProgress.setProgress(0);
        cProgress.setTitle("0%");

    }

    /**
     * Returns null until the command has succeeded.
     */
    public String getVideoPath(){
        return videoPath;
    }
    public boolean isConvertDone(){
        return isConvertDone;
    }

    /**
     * Loads the binary with a handler that does nothing; any exception is only printed.
     */
    private void initFFMPEG() {
        try {
            FFmpeg ffmpeg = FFmpeg.getInstance(mContext);
            ffmpeg.loadBinary(new LoadBinaryResponseHandler());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The handler's callbacks share the fragment's fields: they update isConvertDone, percentOld,
     * videoPath and the views found in mView.
     */
    private void executeFFMPEG(final String[] cmd) {
        Log.e("cmd", "===>>" + cmd);
        try {
            FFmpeg ffmpeg = FFmpeg.getInstance(mContext);
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String s) {
                    Log.e("onFailure", "===>>");
                    // Leaves the progress bar as it was; only the toast and the printed message
                    // report the failure.
                    isConvertDone = false;
                    Toast toast = Toast.makeText(mContext, "ERROR!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();
                    System.out.println(" " + s);
                }

                @Override
                public void onSuccess(String s) {
                    Log.e("onSuccess", "===>>");
                    isConvertDone = true;
                    // Animates from 99 to 100 whatever the last shown percentage was, and the
                    // title reads "100%" only once that animation finishes.
                    cProgress.animateProgressTo(99, 100, new CircularProgressBar.ProgressAnimationListener() {

                        @Override
                        public void onAnimationStart() {
                        }

                        @Override
                        public void onAnimationProgress(int progress) {
                        }

                        @Override
                        public void onAnimationFinish() {
                            cProgress.setTitle("100%");
                        }
                    });

                    Toast toast = Toast.makeText(mContext, "Video has been saved to gallery!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();
                    // Relies on the output path being the command's last argument, as split in
                    // onCreateView.
                    File file = new File(command[command.length - 1]);
                    // The client connects in its constructor, asks the media scanner to scan the
                    // file once connected, and disconnects after the scan completes, so the video
                    // can show up in the gallery.
                    new MyMediaScannerConnectionClient(mContext, file, null);

                    ((ImageView) mView.findViewById(R.id.activity_save_video_cancel_back)).setImageDrawable(getResources().getDrawable(R.drawable.share_back));
                    mView.findViewById(R.id.activity_save_video_home).setVisibility(View.VISIBLE);
                    cProgress.setVisibility(View.INVISIBLE);
                    ImageView playIcon =  mView.findViewById(R.id.activity_save_video_image_view);
                    playIcon.setVisibility(View.VISIBLE);

                    videoPath = file.getAbsolutePath();
                    // Thumbnail creation can give null; the play icon then keeps its layout image
                    // but still becomes clickable.
                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
                    if (bitmap != null) {
                        playIcon.setImageBitmap(bitmap);
                    }

                    playIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // setDataAndType replaces the data and type given to the constructor,
                            // so the intent carries the path with the fixed "video/mp4" type.
                            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(videoPath));
                            intent.setDataAndType(Uri.parse(videoPath), VIDEO_MP4);
                            startActivity(intent);

                        }
                    });
                    mView.findViewById(R.id.activity_save_video_text_view).setVisibility(View.INVISIBLE);

                }

                @Override
                public void onProgress(String message) {
                    Log.e("onProgress", "===>>");
                    Log.e("message", "===>>" + message);
                    isConvertDone = false;
                    int progress = 1;

                    if (message.contains("time=")) {
                        // Prints the 11 characters after "time=", such as "00:01:30.50".
                        System.out.println(message.substring(message.indexOf("time=") + 5, message.indexOf("time=") + 16));
                        try {
                            // encoded time in milliseconds, parsed from "time=HH:MM:SS.cc"
                            // Relies on fixed positions after "time=", in the form HH:MM:SS.cc
                            // with two-digit fields. For example, "time=00:01:30.50" gives 50*10 +
                            // 30*1000 + 1*60000 + 0*3600000 = 90500 ms. A non-numeric field skips
                            // this update, and progress stays at its previous value.
                            float timeAlreadyEncoded = (10 * Integer.parseInt(message.substring(message.indexOf("time=") + 14, message.indexOf("time=") + 16)))
                                    + (1000 * Integer.parseInt(message.substring(message.indexOf("time=") + 11, message.indexOf("time=") + 13)))
                                    + (60000 * Integer.parseInt(message.substring(message.indexOf("time=") + 8, message.indexOf("time=") + 10)))
                                    + (3600000 * Integer.parseInt(message.substring(message.indexOf("time=") + 5, message.indexOf("time=") + 7)));
                            // Encoded time against duration. With 90500 ms encoded and duration
                            // 181000, this gives 90500 / 181000 * 100 = 50.
                            progress = (int) ((timeAlreadyEncoded / duration) * 100);
                            // Redraws only on a change. With percentOld 30 and progress 50, the
                            // bar animates from 30 to 50, the title becomes "50%" when the
                            // animation ends, and percentOld becomes 50, so a later message giving
                            // 50 again is skipped.
                            if(progress != percentOld) {
                                // Final copy so the anonymous listener can read the value.
                                final int percent = progress;
                                cProgress.animateProgressTo(percentOld, progress, new CircularProgressBar.ProgressAnimationListener() {

                                    @Override
                                    public void onAnimationStart() {
                                    }

                                    @Override
                                    public void onAnimationProgress(int progress) {
                                    }

                                    @Override
                                    public void onAnimationFinish() {
                                        cProgress.setTitle(percent + "%");
                                    }
                                });
                                // Updated right away, before the animation finishes, so the next
                                // change starts from this value.
                                percentOld = progress;
                            }
                        } catch (NumberFormatException e) {

                        }
                    }

                }

                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                    Log.e("onFinish", "===>>");
                    // Deletes every .png in the output folder once the library reports finish,
                    // whatever the result; a folder that can't be listed gives null and is
                    // skipped.
                    String extr = Environment.getExternalStorageDirectory().toString();
                    File videoDir = new File(extr + "/Add Text To Videos");
                    File[] fileArr = videoDir.listFiles();
                    if (fileArr != null) {
                        for (File f : fileArr) {
                            if (f.getName().endsWith(".png")) {
                                f.delete();
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Reached when the command can't be handed to FFmpeg; isConvertDone stays false.
            Toast.makeText(mContext, "ERROR!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Confirmation dialog: "yes" kills the running FFmpeg processes and removes the fragment,
     * while "cancel" or dismissing it leaves the command running.
     */
    private void backButtonAlertBuilder(final FFmpeg ffmpeg){
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage("Are you sure you want to cancel saving video?")
                .setCancelable(true).setPositiveButton(getString(android.R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ffmpeg.killRunningProcesses();
                        startMainActivity();
                    }
                }).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                //Do nothing
            }
        });
        cancelAlert = builder.create();
        cancelAlert.show();
    }

    /**
     * With a command running, the user is asked before it is stopped; with none running, the
     * fragment is removed at once.
     */
    public void onBackPressed() {
        FFmpeg ffmpeg = FFmpeg.getInstance(mContext);
        if(ffmpeg.isFFmpegCommandRunning()){
            backButtonAlertBuilder(ffmpeg);
        }
        else {
            startMainActivity();
        }

    }

    private void startMainActivity() {
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }


    /**
     * Keeps one MediaScannerConnection for a single file; the connection is opened in the
     * constructor and closed in onScanCompleted.
     */
    final class MyMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mConn;
        private String mFilename;
        private String mMimetype;

        public MyMediaScannerConnectionClient(
                Context ctx, File file, String mimetype) {
            mFilename = file.getAbsolutePath();
            mConn = new MediaScannerConnection(ctx, this);
            mConn.connect();
        }

        // Scan Completed
        @Override
        public void onScanCompleted(String path, Uri uri) {

            mConn.disconnect();
        }

        // Connection Successful
        @Override
        public void onMediaScannerConnected() {
            // Scanning waits for this callback, since the scanner can only be asked to scan once
            // it is connected.
            mConn.scanFile(mFilename, mMimetype);
        }
    }


}
