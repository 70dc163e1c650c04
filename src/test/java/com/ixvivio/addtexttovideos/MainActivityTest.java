/*
 * Robolectric tests that open MainActivity on a 160 by 120 video written into a temporary folder
 * and drive it as a user would: adding texts through the dialog, dragging each row's range bar,
 * pressing the preview controls and picking a background picture. Assertions read the activity's
 * fields and the VideoSurfaceView's sprite straight after each step. The main looper is idled
 * after every action, because dialogs, list layout and posted work only run when it is drained.
 */
package com.ixvivio.addtexttovideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvivio.addtexttovideos.opengl.Sprite2d;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/** The editor's preview, timed texts and picture background. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Gives each test a fresh folder, deleted afterwards, for the source video and picture.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    @Before
    public void openEditor() throws Exception {
        // The texts' expected end of about 2000 ms below rests on the clip this creates.
        Uri video = TestVideos.make(folder.newFile("source.mp4"), 160, 120, 2);
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, video)).setup().get();
        // Runs the work posted during setup so the views and the player exist before a test
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Static and taking the activity as a parameter so it works on any MainActivity. It clicks the
     * text button, fills the dialog's input and confirms, idling after the open and after the
     * confirm.
     */
    static void typeText(MainActivity activity, String message) {
        activity.findViewById(R.id.text_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.add_text_input)).setText(message);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One down, one move and one up at mid-height, 10 ms apart; the up lands where the move did,
     * so the bar reports its values at toX.
     */
    private void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    @Test
    public void textsGetRowsAndARangeDragUpdatesSelectsAndSeeks() throws Exception {
        // The player must be prepared before the new texts can take the clip's duration as their
        // end.
        activity.videoView.getMediaPlayer().prepare(); // done by the renderer on a device
        typeText(activity, "Hello");
        typeText(activity, "World");
        RecyclerView list = activity.findViewById(R.id.text_list);
        assertEquals(2, list.getChildCount());
        MainActivity.TextModel second = activity.texts.get(1);
        assertEquals("World", second.textView.getText().toString());
        assertEquals(0, second.startTime);
        assertEquals(2000, second.endTime, 100);

        ViewGroup row = (ViewGroup) list.getChildAt(1);
        View bar = ((ViewGroup) row.findViewById(R.id.seekbar_placeholder)).getChildAt(0);
        // A down at x 0 is nearest the lower thumb, which then jumps to half the bar, so the start
        // becomes about 1000 of 2000.
        drag(bar, 0, bar.getWidth() / 2f);

        // Tolerance is a tenth of the end, to absorb the thumb inset and rounding.
        assertEquals(second.endTime / 2f, second.startTime, second.endTime / 10f);
        assertEquals(2000, second.endTime, 100);
        assertNotNull(second.textView.getBackground());
        assertNull(activity.texts.get(0).textView.getBackground());
        assertSame(second.textView, activity.videoFrame.getChildAt(activity.videoFrame.getChildCount() - 1));
        // The player is expected paused at the dragged text's start.
        assertEquals(second.startTime, activity.videoView.getMediaPlayer().getCurrentPosition());
        assertTrue(!activity.videoView.getMediaPlayer().isPlaying());

        // The end thumb moves the end; the thumbs can't pass each other.
        drag(bar, bar.getWidth(), bar.getWidth() * 3 / 4f);
        // The upper thumb goes to about 0.75, so the end is near 1500 and the start of about 1000
        // is two thirds of it.
        assertEquals(second.endTime * 2 / 3f, second.startTime, second.endTime / 10f);
        // The down at 3/4 is nearest the upper thumb; dragged to 0 it stops at the lower thumb, so
        // start and end become equal.
        drag(bar, bar.getWidth() * 3 / 4f, 0);
        assertEquals(second.startTime, second.endTime);

        // Bound again to another text, as on a scroll, a row's bar takes that text's range.
        TextAdapter.ViewHolder firstRow = (TextAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(0));
        // Binds the first row's holder to the second text. A drag that starts and ends at the
        // right edge moves the upper thumb to the end, and the test expects the second text, not
        // the first, to get the full end back.
        activity.textAdapter.onBindViewHolder(firstRow, 1);
        int start = second.startTime;
        drag(firstRow.rangeSeekBar, firstRow.rangeSeekBar.getWidth(), firstRow.rangeSeekBar.getWidth());
        assertEquals(start, second.startTime);
        assertEquals(2000, second.endTime, 100);
    }

    @Test
    public void aNewGlContextAfterAPauseKeepsThePlayerPlaying() {
        MediaPlayer player = activity.videoView.getMediaPlayer();
        // EMULATE makes calls in an invalid player state behave as on a device instead of being
        // ignored.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as on a device
        // The renderer is read from GLSurfaceView's private field; null arguments are passed since
        // no real GL is present.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(activity.videoView, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        assertTrue(player.isPlaying());
        // A second onSurfaceCreated stands for the context being recreated after a pause.
        renderer.onSurfaceCreated(null, null);
        assertTrue(player.isPlaying());
    }

    @Test
    public void anEmptyTextIsRefused() {
        // Whitespace only is refused: no text, no row and a toast.
        typeText(activity, "  ");
        assertEquals(0, activity.texts.size());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.text_list)).getChildCount());
        assertEquals(activity.getString(R.string.empty_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void controlsTurnFlipZoomMoveAndColourThePreview() {
        VideoSurfaceView video = activity.videoView;
        Sprite2d rect = video.getRectangle();
        // mSize is the side of the square preview.
        int size = activity.mSize;
        // 160x120 fitted in the square: the long side fills it.
        assertEquals(size, rect.getScaleX(), 0.01);
        // 120 / 160 = 0.75, so the short side scales to three quarters of the square.
        assertEquals(size * 0.75f, rect.getScaleY(), 0.01);

        // 30 units left of centre, to check that the turn moves the position as well.
        video.setPosition(size / 2f - 30, size / 2f);
        activity.findViewById(R.id.rotate_button).performClick();
        assertEquals(270, rect.getRotation(), 0);
        assertEquals(size / 2f, rect.getPositionX(), 0.01);
        // A 270 degree turn about the centre takes the offset (-30, 0) to (0, 30).
        assertEquals(size / 2f + 30, rect.getPositionY(), 0.01);
        assertEquals(1, video.getRotateCount());

        // 100 on the zoom bar makes the short side fill the square: turned, it lies across.
        ((SeekBar) activity.findViewById(R.id.zoom_seekbar)).setProgress(100);
        // Now the short side equals size and the long side grows to size / 0.75.
        assertEquals(size / 0.75f, rect.getScaleX(), 0.1);
        assertEquals(size, rect.getScaleY(), 0.1);

        // Turned a quarter, a flip mirrors the sprite's y axis, which lies across the screen.
        activity.findViewById(R.id.flip_button).performClick();
        assertEquals(size / 0.75f, rect.getScaleX(), 0.1);
        // The negative scaleY is the mirror; the texture is flipped along the screen's x axis.
        assertEquals(-size, rect.getScaleY(), 0.1);
        assertEquals(size / 2f, rect.getPositionX(), 0.01);
        // The expected suffix for the export, transpose and then hflip, matches the turn and flip
        // made above.
        assertEquals(",transpose=1,hflip", video.getFlipRotateStr());

        activity.findViewById(R.id.center_button).performClick();
        assertEquals(size / 2f, rect.getPositionX(), 0.01);
        View surface = video;
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 90, 0));
        // A move of +20 in x and -10 in y shifts the sprite +20 and +10: the sprite's y axis runs
        // opposite to the touch's y.
        assertEquals(size / 2f + 20, rect.getPositionX(), 0.01);
        assertEquals(size / 2f + 10, rect.getPositionY(), 0.01);

        activity.findViewById(R.id.color_button).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        idle();
        assertEquals(VideoSurfaceView.RenderType.BLUR, video.getRenderType());
        assertEquals(VideoSurfaceView.RenderBlurType.COLOR, video.getRenderBlurType());
        assertEquals(Color.RED, video.getRgb());
        activity.findViewById(R.id.crop_button).performClick();
        assertEquals(VideoSurfaceView.RenderType.CROP, video.getRenderType());
    }

    @Test
    public void aGrantedPermissionRetriesTheGalleryWhoseResultBecomesTheBackground() throws Exception {
        activity.findViewById(R.id.picture_button).performClick();
        // Without permission, the picture button requests it, which Robolectric records as a
        // started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(MainActivity.REQUEST_GALLERY_PICTURE, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(MainActivity.REQUEST_GALLERY_PICTURE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant, the gallery request is retried as a chooser that wraps an
        // ACTION_GET_CONTENT intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // The result is delivered for the chooser intent, so it returns to the request that
        // started it.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(TestVideos.picture(folder.newFile("picture.png"), Color.GREEN)));
        assertNotNull(activity.backgroundBitmap);
        assertEquals(VideoSurfaceView.RenderType.BLUR, activity.videoView.getRenderType());
        assertEquals(VideoSurfaceView.RenderBlurType.PATTERN, activity.videoView.getRenderBlurType());
    }
}
