/*
 * Robolectric checks of the gallery, the photo viewer and the video player on files created
 * through the app's FileManager. Photos are saved with saveBmp2Gallery and given modification
 * times 60 s apart; a video is 2048 bytes that ShadowMediaPlayer reports as 3 s long. Helpers open
 * the gallery from the home menu, tap grid items and launch whatever they start, send synthetic
 * swipes to the pager and return its index label, and read or answer the latest AlertDialog.
 * assertShared checks the chooser intent that sharing sends.
 */
package com.drasano.idepstech;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.FileManager;
import com.kk.taurus.playerbase.widget.BaseVideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;

import static android.content.DialogInterface.*;
import static android.content.pm.ActivityInfo.*;

/** Gallery, photo viewer and video player on files the app itself saved. */
public class GalleryTest extends AppTestBase {
    /**
     * The same singleton whose directories the files are written to is the one whose lists the
     * screens read.
     */
    static final FileManager FM = FileManager.getInstance();

    /** A photo saved as the camera screen saves it; a larger i is newer. */
    File picture(int i) {
        File f = new File(FM.getPictureDir(), "p" + i + ".jpg");
        // Saved by the same method the camera screen uses, from a blank 64x48 bitmap.
        assertTrue(FM.saveBmp2Gallery(app, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), f.getPath()));
        // Times increase by 60 s with i, so the order is fixed no matter how fast the files were
        // written: a larger i is listed first.
        f.setLastModified(1_700_000_000_000L + i * 60_000L);
        return f;
    }

    /** A 2 KB file in the video dir that the MediaPlayer plays for 3 s. */
    File video() throws Exception {
        File f = new File(FM.getVideoDir(), "v.mp4");
        // 2048 zero bytes, which the info dialog later shows as "2.0 KB".
        Files.write(f.toPath(), new byte[2048]);
        // A 3000 ms duration with no preparation delay, so playback completes once 3 s of looper
        // time pass.
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(f.getPath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        return f;
    }

    /** The home screen's menu, then its gallery button. */
    ActivityController<GalleryActivity> gallery() {
        click(openMenu(), R.id.btn_gallery);
        return start(home, GalleryActivity.class);
    }

    static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
        ActivityController<T> c = Robolectric.buildActivity(type, next(from, type)).setup();
        // setup runs the lifecycle to resumed; the extra idle lets work posted during it, such as
        // list loading, finish.
        idle();
        return c;
    }

    /** Taps the gallery's item and starts what it opens. */
    <T extends Activity> ActivityController<T> open(int position, Class<T> type) {
        GalleryActivity g = gallery().get();
        GridView grid = g.findViewById(R.id.grid_gallery);
        // Passes the child at the position and uses the position as the item id too.
        grid.performItemClick(grid.getChildAt(position), position, position);
        return start(g, type);
    }

    /** A finger on the pager from x0 to x1 in ms (a tap when x0 == x1); the index after. */
    static String swipe(Activity a, float x0, float x1, long ms) {
        View v = a.findViewById(R.id.loop_viewpager);
        // All events share one down time; event times are down, down + ms/2, down + ms and down +
        // ms, so with ms = 100 they fall at 0, 50, 100 and 100.
        long down = SystemClock.uptimeMillis();
        // The moves go to the midpoint and the end and the up stays at the end; when x0 equals x1
        // every point matches and the sequence is a tap.
        float[] xs = {x0, (x0 + x1) / 2, x1, x1};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(down, down + ms * Math.min(i, 2) / 2, actions[i], xs[i], v.getHeight() / 2f, 0));
        }
        idle();
        return text(a, R.id.tv_image_index);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Shared through the chooser: ACTION_SEND with the file's uri. */
    static void assertShared(Activity a, File file) {
        // Sharing starts the chooser for a result; its EXTRA_INTENT carries the ACTION_SEND whose
        // EXTRA_STREAM must be the file's uri.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void galleryListsSavedFilesAndOpensThem() throws Exception {
        picture(0);
        File p1 = picture(1), v = video();
        ActivityController<GalleryActivity> c = gallery();
        GridView grid = c.get().findViewById(R.id.grid_gallery);
        // Two photos and one video give three grid items.
        assertEquals(3, grid.getAdapter().getCount());
        // The newest photo, picture 1, is first.
        assertEquals(p1.getPath(), ((BaseFile) grid.getAdapter().getItem(0)).getFilePath());
        // The third item, the video, shows its play icon.
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.img_play).getVisibility());

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // A photo tap passes its grid position to the viewer, while a video tap passes the
        // BaseFile itself as "file".
        assertEquals(1, next(c.get(), PhotoViewerLandscapeActivity.class).getIntExtra("position", -1));
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Intent video = next(c.get(), VideoPlayerActivity.class);
        assertEquals(v.getPath(), ((BaseFile) video.getSerializableExtra("file")).getFilePath());

        // A picture saved while the gallery is paused appears after resume, so the list is
        // reloaded on resume.
        c.pause();
        picture(2);
        c.resume();
        assertEquals(4, grid.getAdapter().getCount());
    }

    @Test
    public void photoViewerPagesFullScreenDetailShare() {
        picture(0);
        picture(1);
        Activity a = open(0, PhotoViewerLandscapeActivity.class).get();
        // The label is 1-based: position 0 of two shows "1/2".
        assertEquals("1/2", text(a, R.id.tv_image_index));
        // A 200 px leftward swipe in 100 ms moves to the next page, the older picture 0.
        assertEquals("2/2", swipe(a, 250, 50, 100));
        BaseFile shown = FM.getPictureList().get(1);
        assertEquals(shown.getCreateTimeFormatStr(), text(a, R.id.tv_title));

        View top = a.findViewById(R.id.layout_top);
        // A tap toggles the top bar; hiding completes after 400 ms of looper time, and the second
        // tap brings it back.
        swipe(a, 100, 100, 50);
        idleFor(400);
        assertEquals(View.GONE, top.getVisibility());
        swipe(a, 100, 100, 50);
        assertEquals(View.VISIBLE, top.getVisibility());

        click(a, R.id.btn_detail);
        // The detail dialog names the file, gives its size, and ends with its creation time.
        assertTrue(message().startsWith("Name: p0.jpg\nSize: ") && message().endsWith(shown.getCreateTimeFormatStr()));
        press(BUTTON_POSITIVE);
        click(a, R.id.btn_share);
        assertShared(a, new File(shown.getFilePath()));
    }

    @Test
    public void pagerWrapsRoundAndNeedsAFarOrQuickSwipe() {
        picture(0);
        picture(1);
        picture(2);
        Activity a = open(0, PhotoViewerLandscapeActivity.class).get();
        // From the first page a rightward swipe wraps to the last, and a leftward one from there
        // wraps back to the first.
        assertEquals("3/3", swipe(a, 50, 250, 100));
        assertEquals("1/3", swipe(a, 250, 50, 100));
        // A 50 px swipe over 500 ms stays put while the same distance in 100 ms pages: either
        // distance or speed must pass a threshold.
        assertEquals("1/3", swipe(a, 200, 150, 500));
        assertEquals("2/3", swipe(a, 200, 150, 100));
    }

    /** Deletes the picture on screen, then follows to the viewer reopened at index. */
    static Activity delete(Activity a, File f, String index) {
        click(a, R.id.btn_delete);
        press(BUTTON_POSITIVE);
        // Confirming deletes the file and finishes the viewer, which then starts a new viewer.
        assertTrue(!f.exists() && a.isFinishing());
        a = start(a, PhotoViewerLandscapeActivity.class).get();
        assertEquals(index, text(a, R.id.tv_image_index));
        return a;
    }

    @Test
    public void deleteAsksThenReopensAtTheNeighbour() {
        // Four photos; the newest, p3, is at index 0.
        File p0 = picture(0), p1 = picture(1), p2 = picture(2), p3 = picture(3);
        Activity a = open(0, PhotoViewerLandscapeActivity.class).get();
        click(a, R.id.btn_delete);
        assertEquals(a.getString(R.string.txt_sure_to_delete), message());
        press(BUTTON_NEGATIVE);
        // Cancelling keeps both the file and the viewer.
        assertTrue(p3.exists() && !a.isFinishing());
        // The first reopens at 0, now the following picture; others at the one before.
        a = delete(a, p3, "1/3");
        swipe(a, 50, 250, 100);
        a = delete(a, p0, "2/2");
        a = delete(a, p1, "1/1");
        assertEquals(new BaseFile(p2.getPath()).getCreateTimeFormatStr(), text(a, R.id.tv_title));
        // None left: closes only.
        click(a, R.id.btn_delete);
        press(BUTTON_POSITIVE);
        assertTrue(!p2.exists() && a.isFinishing());
        // With no picture left the viewer only finishes and starts no other activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void videoPlayerPlaysInfoShareDeleteAndTopBarAtTheEnd() throws Exception {
        // Landscape qualifiers before launch make the player open in its landscape layout, where
        // the top bar hides too.
        RuntimeEnvironment.setQualifiers("+land");
        File v = video();
        // The video is the only file, so it sits at position 0.
        Activity a = open(0, VideoPlayerActivity.class).get();
        BaseVideoView player = a.findViewById(R.id.baseVideoView);
        assertEquals(BaseVideoView.STATE_STARTED, player.getState());
        assertEquals(new BaseFile(v.getPath()).getCreateTimeFormatStr(), text(a, R.id.tv_title));

        // A tap on the video hides the controller and, in landscape, the top bar.
        View top = a.findViewById(R.id.layout_main_top);
        player.getChildAt(1).performClick();
        assertEquals(View.GONE, top.getVisibility());
        // 3100 ms passes the 3000 ms duration, so playback completes and the top bar returns.
        idleFor(3100);
        assertEquals(BaseVideoView.STATE_PLAYBACK_COMPLETE, player.getState());
        assertEquals(View.VISIBLE, top.getVisibility());

        click(a, R.id.btn_video_info);
        assertTrue(message().startsWith("Name: v.mp4\nSize: 2.0 KB"));
        press(BUTTON_POSITIVE);
        click(a, R.id.btn_share);
        assertShared(a, v);
        click(a, R.id.btn_delete);
        press(BUTTON_NEGATIVE);
        assertTrue(v.exists() && !a.isFinishing());
        click(a, R.id.btn_delete);
        press(BUTTON_POSITIVE);
        // Confirmed deletion removes the file, finishes the player and empties FileManager's video
        // list.
        assertTrue(!v.exists() && a.isFinishing() && FM.getVideoList().isEmpty());
    }

    @Test
    public void controllerPauseStaysScreenSwitchesBackTurnsToPortraitThenCloses() throws Exception {
        video();
        ActivityController<VideoPlayerActivity> c = open(0, VideoPlayerActivity.class);
        VideoPlayerActivity a = c.get();
        BaseVideoView player = a.findViewById(R.id.baseVideoView);
        ViewGroup bar = (ViewGroup) ((ViewGroup) player.getChildAt(1)).getChildAt(0); // back, pause, full
        // Pausing through the controller survives an activity pause and resume: the player stays
        // paused.
        bar.getChildAt(1).performClick();
        c.pause().resume();
        assertEquals(BaseVideoView.STATE_PAUSED, player.getState());

        // Full screen only requests landscape; the qualifiers and configurationChange apply it.
        bar.getChildAt(2).performClick();
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        // In landscape, back requests portrait instead of finishing.
        bar.getChildAt(0).performClick();
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertFalse(a.isFinishing());
        RuntimeEnvironment.setQualifiers("+port");
        c.configurationChange();
        // Full screen requests landscape again, but with no configuration change the screen is
        // still portrait, and back now finishes the activity.
        bar.getChildAt(2).performClick();
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        bar.getChildAt(0).performClick();
        assertTrue(a.isFinishing());
    }
}
