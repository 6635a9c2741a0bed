/*
 * End-to-end Robolectric checks of the camera screen, reached through openCamera while
 * DeviceServer streams frames on the loopback address. Each case first registers ample storage and
 * afterwards restores DeviceServer's static resolution and lowPower fields, since the server runs
 * for the whole class. The cases drive the screen only through clicks, looper time and
 * configuration changes, then read views, toasts, permission requests, saved files and a few
 * private fields. Helpers match frame background colours, measure padding room and read the
 * resource behind a drawable.
 */
package com.drasano.idepstech;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasano.idepstech.btcam.CamActivity;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.wifi.WifiCameraController;
import com.ipotensic.baselib.config.GlobalState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import standin.DeviceServer;

/** The camera screen, reached from the home screen's start button while the device stand-in streams. */
public class CameraTest extends AppTestBase {
    /**
     * Runs before each case, so storage never limits the photo and recording cases here.
     */
    @Before
    public void freeSpace() {
        // 400 MB free: above FileManager's threshold
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200_000, 100_000, 100_000);
    }

    @After
    public void resetDevice() {
        // DeviceServer keeps these in static fields and is started once per class, so without this
        // reset a change would carry into the next case.
        DeviceServer.resolution = "640x480";
        DeviceServer.lowPower = false;
    }

    /** Whether c is within 12 per channel of a stand-in frame's background (hue k/50, saturation 0.6, brightness 0.9). */
    private static boolean standInColour(int c) {
        // Tries each of 50 hues spaced 0.02 apart, since the frame background may be any of them.
        for (int k = 0; k < 50; k++) {
            // s walks blue, green and red at shifts 0, 8 and 16, stopping at the first channel
            // more than 12 off; reaching 24 means all three matched, and alpha is never compared.
            int d = java.awt.Color.HSBtoRGB(k / 50f, 0.6f, 0.9f), s = 0;
            while (s < 24 && Math.abs((c >> s & 0xff) - (d >> s & 0xff)) <= 12) s += 8;
            if (s == 24) return true;
        }
        return false;
    }

    /** The height a view keeps for its picture inside its padding. */
    private static int pictureHeight(View view) {
        // A positive result shows the padding leaves room for the view's picture instead of
        // squeezing it out.
        return view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
    }

    private static int icon(CamActivity cam, int id) {
        // getCreatedFromResId gives the resource the current drawable was loaded from, so the
        // checks can tell which icon state a button shows.
        return shadowOf(((ImageView) cam.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void livePreviewShowsTheDevicesFrames() throws Exception {
        CamActivity cam = openCamera();
        Bitmap frame = shown(cam);
        // 640x480 is DeviceServer's resolution after resetDevice, and the preview keeps the
        // frame's size.
        assertEquals(640, frame.getWidth());
        assertEquals(480, frame.getHeight());
        // Pixel (4, 4) lies near the top-left corner, in the frame background.
        int colour = frame.getPixel(4, 4);
        assertTrue(Integer.toHexString(colour), standInColour(colour));
        // A changed colour at the same pixel shows the preview keeps updating rather than staying
        // on its first frame.
        waitFor("the next frame", () -> shown(cam).getPixel(4, 4) != colour);
        assertTrue(standInColour(shown(cam).getPixel(4, 4)));
    }

    @Test
    public void photoAsksForStorageThenSavesAJpegAtTheDeviceResolution() throws Exception {
        // Set before openCamera so the device reports 1280x720 when the app connects.
        DeviceServer.resolution = "1280x720";
        CamActivity cam = openCamera();
        // The device info arrives separately from the frames, and the photo's size is taken from
        // it.
        waitFor("the device info", () -> GlobalState.wifiDeviceConfig != null);
        File dir = new File(FileManager.getInstance().getPictureDir());
        // Without storage permission the click only shows the asking toast and requests write then
        // read permission; nothing is saved.
        click(cam, R.id.camera_photo);
        assertEquals(cam.getString(R.string.txt_agree_permission), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE},
                shadowOf(cam).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, dir.list().length);

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        click(cam, R.id.camera_photo);
        // Polls the latest toast, as the success message may follow the click only after more
        // looper turns.
        waitFor("the photo", () -> cam.getString(R.string.txt_take_photo_success).equals(ShadowToast.getTextOfLatestToast()));
        File[] photos = dir.listFiles();
        assertEquals(1, photos.length);
        // (Robolectric's bitmaps take copyPixelsFromBuffer's bytes as ARGB, not RGBA: colours aren't compared.)
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
        // The photo takes DeviceServer's 1280x720, set above.
        assertEquals(1280, photo.getWidth());
        assertEquals(720, photo.getHeight());
        // FileManager's picture list has the new photo at index 0.
        assertEquals(photos[0].getPath(), FileManager.getInstance().getPictureList().get(0).getFilePath());
        // Reads PreviewManager's private sound player, then its SoundPool, to confirm the shutter
        // sound was played.
        Object player = field(PreviewManager.getInstance(), "soundPoolPlayer");
        assertTrue(shadowOf((SoundPool) field(player, "soundPool")).wasResourcePlayed(R.raw.shutter));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared by the owner's own class, so a field
        // inherited from a superclass would throw NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void recordButtonRecordsAVideoAndCountsSeconds() throws Exception {
        // The encoder must be registered before recording starts, and the permission is granted
        // first so the click records at once instead of asking.
        CameraRulesTest.describeEncoder();
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        CamActivity cam = openCamera();
        TextView time = cam.findViewById(R.id.tvRecordTime);
        // The time counter stays hidden until a recording starts.
        assertEquals(View.GONE, time.getVisibility());
        click(cam, R.id.camera_video);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("00:00:00", time.getText().toString());
        // The recording's file exists in the video directory as soon as the click is handled.
        File[] videos = new File(FileManager.getInstance().getVideoDir()).listFiles();
        assertEquals(1, videos.length);
        // One 640x480 I420 frame is 307,200 * 3/2 = 460,800 bytes, the amount the pass-through
        // encoder adds per frame.
        int frame = 640 * 480 * 3 / 2;
        waitFor("recorded frames", () -> videos[0].length() >= 2 * frame);
        // Advancing the looper 2.5 s makes the counter show 2 whole seconds.
        idleFor(2500);
        assertEquals("00:00:02", time.getText().toString());
        click(cam, R.id.camera_video);
        // After the first recording ends the counter becomes INVISIBLE, unlike GONE before it
        // began.
        assertEquals(View.INVISIBLE, time.getVisibility());
        // A whole multiple of the frame size shows only complete frames were written up to the
        // stop.
        assertEquals(0, videos[0].length() % frame);
        assertEquals(videos[0].getPath(), FileManager.getInstance().getVideoList().get(0).getFilePath());
    }

    @Test
    public void mirrorFocusAndRotationKeepTheirState() throws Exception {
        CamActivity cam = openCamera();
        ImageView video = cam.findViewById(R.id.imgVideo);
        // Mirroring flips scaleX to -1 and switches the button to its selected icon.
        click(cam, R.id.btn_mirror);
        assertEquals(-1f, video.getScaleX(), 0f);
        assertEquals(R.mipmap.zhuan_icon_sel, icon(cam, R.id.btn_mirror));
        // Wide mode fits the picture with FIT_XY and clears the focus tab's background; focus mode
        // crops with CENTER_CROP and clears the wide tab's.
        click(cam, R.id.layout_wild_preview);
        assertEquals(ImageView.ScaleType.FIT_XY, video.getScaleType());
        assertNull(cam.findViewById(R.id.layout_focus_preview).getBackground());
        click(cam, R.id.layout_focus_preview);
        assertEquals(ImageView.ScaleType.CENTER_CROP, video.getScaleType());
        assertNull(cam.findViewById(R.id.layout_wild_preview).getBackground());
        assertEquals(R.drawable.bg_half_corner_right,
                shadowOf(cam.findViewById(R.id.layout_focus_preview).getBackground()).getCreatedFromResId());
        // Zoomed in, the picture keeps its zoom, on both axes, and its mirror.
        ((WifiCameraController) field(cam, "cameraController")).scaleToBig(null);
        click(cam, R.id.layout_focus_preview);
        assertEquals(-1.4f, video.getScaleX(), 1e-4f);
        assertEquals(1.4f, video.getScaleY(), 1e-4f);

        // The button only requests landscape; the qualifiers and configurationChange then recreate
        // the screen in its landscape layout.
        click(cam, R.id.preview_oritation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, cam.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        camera.configurationChange();
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) cam.findViewById(R.id.layout_buttons)).getOrientation());
        ImageView landVideo = cam.findViewById(R.id.imgVideo);
        // A new ImageView instance shows the views were rebuilt, yet picture, zoom, mirror, crop
        // mode and tab state come back; the rotate icon now offers portrait.
        assertNotSame(video, landVideo);
        assertNotNull(shown(cam));
        assertEquals(-1.4f, landVideo.getScaleX(), 1e-4f);
        assertEquals(1.4f, landVideo.getScaleY(), 1e-4f);
        assertEquals(ImageView.ScaleType.CENTER_CROP, landVideo.getScaleType());
        assertNull(cam.findViewById(R.id.layout_wild_preview).getBackground());
        assertEquals(R.mipmap.zhuan_icon_sel, icon(cam, R.id.btn_mirror));
        assertEquals(R.mipmap.img_btn_rotate_screen_port, icon(cam, R.id.preview_oritation));
    }

    @Test
    public void lowPowerWarningShowsUntilTheDeviceDisconnects() throws Exception {
        CamActivity cam = openCamera();
        View warning = cam.findViewById(R.id.img_low_power);
        assertEquals(View.GONE, warning.getVisibility());
        // While lowPower is set, DeviceServer's frames make the screen show the warning.
        DeviceServer.lowPower = true;
        waitFor("the low power warning", () -> warning.getVisibility() == View.VISIBLE);
        assertTrue(pictureHeight(warning) > 0);
        // Normal frames again (none in flight can show it anew); it stays until the disconnect.
        DeviceServer.lowPower = false;
        Bitmap frame = shown(cam);
        // A different bitmap after clearing lowPower means a normal frame has arrived, and the
        // warning still stays visible.
        waitFor("a normal frame", () -> shown(cam) != frame);
        assertEquals(View.VISIBLE, warning.getVisibility());
        // Leaving the camera wifi stops DeviceServer and broadcasts the change, which hides the
        // warning.
        setCameraWifi(false);
        assertEquals(View.GONE, warning.getVisibility());
    }

    @Test
    public void fileButtonOpensTheGalleryAndBackFinishes() throws Exception {
        CamActivity cam = openCamera();
        // Below the status bar, the back button keeps room for its picture.
        assertTrue(pictureHeight(cam.findViewById(R.id.camera_back)) > 0);
        click(cam, R.id.camera_file);
        // The file button starts GalleryActivity; follow launches it and checks its type.
        follow(cam, GalleryActivity.class);
        click(cam, R.id.camera_back);
        assertTrue(cam.isFinishing());
    }
}
