/*
 * Robolectric checks, through AppTestBase's reset process, of the rules behind the camera screen's
 * photo and recording jobs: refusal on low storage, the recording size fallback, YUV plane
 * packing, the colour conversion round trip and the seconds format. describeEncoder registers a
 * fake H.264 encoder in Robolectric's codec shadows whose callback copies input to output, so a
 * recording file grows by exactly one raw I420 frame per frame written. CameraTest reuses
 * describeEncoder. Events gathers listener callbacks as strings in arrival order, so each case can
 * compare the whole sequence with one assertEquals.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Environment;

import com.drasano.ffmpeg.NativePlayer;
import com.drasano.idepstech.utils.YuvTransformer;
import com.drasano.idepstech.wifi.RecordManager;
import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.config.WifiDeviceConfig;
import com.ipotensic.baselib.listeners.OnRecordingStateListener;
import com.ipotensic.baselib.listeners.OnTakePhotoStateListener;
import com.ipotensic.baselib.utils.FormatUtil;

import org.junit.Test;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules the camera screen's jobs rest on: storage check, record size, YUV and colours, record time. */
public class CameraRulesTest extends AppTestBase {

    /** The phone's H.264 encoder: sizes 16x16..1920x1088, I420 input passed through as output. */
    static void describeEncoder() {
        // One I420 frame at the largest allowed size: 1920*1088 = 2,088,960 luma bytes plus half
        // that again for chroma, 3,133,440 in all; used for both buffer sizes so any accepted
        // frame fits.
        int n = 1920 * 1088 * 3 / 2;
        // Because the callback copies the input buffer straight to the output, the encoded size of
        // a frame equals its raw size, which is what the file length checks depend on.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(n, n, (in, out) -> out.put(in)));
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "video/avc");
        // This range makes 3840x2160 too large while 1280x720 and 640x480 fit, which drives the
        // fallback case below.
        format.setString("size-range", "16x16-1920x1088");
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileBaseline;
        level.level = CodecProfileLevel.AVCLevel41;
        // Registering in ShadowMediaCodecList lets codec lookups find an encoder offering baseline
        // profile, level 4.1 and the YUV420Planar colour format.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setProfileLevels(new CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Planar}).build())
                .build());
    }

    /** What the photo and recording listeners are told. */
    private static class Events extends ArrayList<String> implements OnTakePhotoStateListener, OnRecordingStateListener {
        /**
         * onStart and OnRecordStart both add "start", so the list alone does not show which
         * listener began; each case knows which call it made.
         */
        public void onStart() { add("start"); }
        public void onTakePhoto(boolean isSuccess) { add("photo " + isSuccess); }
        public void onError(String message) { add(message); }
        public void OnRecordStart() { add("start"); }
        public void OnRecordProgress(int second) { add("second " + second); }
        public void OnRecordEnd() { add("end"); }
        public void onRecordResolutionChanged() { add("resolution changed"); }
    }

    @Test
    public void fullStorageRefusesPhotoAndRecording() {
        // 4 MB free: below FileManager's threshold
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200_000, 1000, 1000);
        // PreviewManager is a singleton that outlives each Application, so it is given this case's
        // app before use.
        PreviewManager manager = PreviewManager.getInstance();
        manager.init(app);
        Events events = new Events();
        // With too little space, both calls report the full-memory text through onError and
        // neither reports a start, so the list holds just two equal messages.
        manager.takePhoto(640, 480, events);
        manager.startRecord(0, 640, 480, events);
        String full = app.getString(R.string.txt_full_memory);
        assertEquals(List.of(full, full), events);
        // The refusal must also leave the recording flag off, not only report an error.
        assertFalse(manager.isRecord());
    }

    @Test
    public void recordSizeFallsBackToTheWidestDeviceSizeTheEncoderTakes() throws Exception {
        describeEncoder();
        // The device's own size list is what the recorder may fall back on when the requested size
        // is beyond the encoder.
        GlobalState.wifiDeviceConfig = new WifiDeviceConfig();
        GlobalState.wifiDeviceConfig.wifiSupportResolutionList = List.of("640x480", "1280x720", "3840x2160");
        Events events = new Events();
        RecordManager recorder = new RecordManager();
        recorder.setType(0);
        File file = new File(app.getCacheDir(), "uhd.mp4");
        // 3840x2160 exceeds the encoder's 1920x1088 range, so the recorder reports "resolution
        // changed" before "start" and takes 1280x720, the widest listed size the encoder accepts.
        recorder.startRecord(file.getPath(), 3840, 2160, events);
        byte[] luma = new byte[3840 * 2160], chroma = new byte[3840 * 2160 / 4];
        // One frame of zeroed planes at the requested 4K size; the file length below shows it was
        // written at the fallback size.
        recorder.addYuvData(luma, chroma, chroma, 3840, 2160);
        recorder.endRecord();
        assertEquals(List.of("resolution changed", "start", "end"), events);
        // 1280*720 = 921,600 luma bytes, times 3/2 gives 1,382,400: exactly one pass-through frame
        // at the fallback size.
        assertEquals(1280 * 720 * 3 / 2, file.length());

        // With no device list to fall back on, the size is reported as unsupported.
        GlobalState.wifiDeviceConfig = null;
        // 100,000 available blocks gives ample space, so the refusal that follows comes from the
        // size and not from storage.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200_000, 100_000, 100_000);
        events.clear();
        PreviewManager.getInstance().init(app);
        PreviewManager.getInstance().startRecord(0, 3840, 2160, events);
        // Without a device list, only the unsupported-phone message arrives: no "resolution
        // changed", no "start".
        assertEquals(List.of(app.getString(R.string.txt_your_phone_not_support)), events);
        assertFalse(PreviewManager.getInstance().isRecord());
    }

    /**
     * Compares the four 8-bit channels at shifts 0, 8, 16 and 24 and allows a difference of 2 per
     * channel for rounding in the conversion round trip; for example 0xffff0000 against 0xfffd0102
     * differs by 2, 1, 2 and 0 and passes.
     */
    private static boolean close(int a, int b) {
        for (int s = 0; s < 32; s += 8) {
            if (Math.abs((a >> s & 0xff) - (b >> s & 0xff)) > 2) return false;
        }
        return true;
    }

    @Test
    public void yuvPackingColourConversionAndRecordTime() {
        // For YUV420, yuv420To packs the 8 luma bytes of the 4x2 picture, then 2 U bytes, then 2 V
        // bytes, into one 12-byte array in that order.
        byte[] packed = YuvTransformer.yuv420To(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, new byte[]{9, 10},
                new byte[]{11, 12}, 4, 2, GlobalState.YUV_FORMAT.YUV420);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, packed);

        // A 4x2 picture, red left and blue right, to I420 (BT.601 limited range) and back.
        int red = 0xffff0000, blue = 0xff0000ff;
        Bitmap picture = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        // With stride 4 both rows get two red pixels followed by two blue ones, so each 2x2 chroma
        // block is a single colour.
        picture.setPixels(new int[]{red, red, blue, blue, red, red, blue, blue}, 0, 4, 0, 0, 4, 2);
        List<byte[]> planes = new ArrayList<>();
        // bitmapToI420 hands its planes to the static listener rather than returning them;
        // collecting y, u and v in order puts them at indices 0, 1 and 2.
        NativePlayer.setYuvListener((y, u, v, w, h) -> planes.addAll(List.of(y, u, v)));
        NativePlayer.bitmapToI420(picture, 4, 2);
        // One luma byte per pixel, and one U and one V byte per 2x2 block: the left block is red
        // and the right is blue, so each chroma plane has two bytes.
        assertArrayEquals(new byte[]{82, 82, 41, 41, 82, 82, 41, 41}, planes.get(0));
        assertArrayEquals(new byte[]{90, (byte) 240}, planes.get(1));
        assertArrayEquals(new byte[]{(byte) 240, 110}, planes.get(2));
        Bitmap back = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        // i420ToBitmap takes a single packed buffer, so the planes are packed again first;
        // i420ToRgba below takes them separately.
        NativePlayer.i420ToBitmap(YuvTransformer.yuv420To(planes.get(0), planes.get(1), planes.get(2), 4, 2,
                GlobalState.YUV_FORMAT.YUV420), 4, 2, back);
        byte[] rgba = new byte[4 * 2 * 4];
        NativePlayer.i420ToRgba(planes.get(0), planes.get(1), planes.get(2), rgba, 4, 2);
        // Pixel i sits at column i % 4 and row i / 4; columns 0 and 1 must come back red and
        // columns 2 and 3 blue.
        for (int i = 0; i < 8; i++) {
            int expected = i % 4 < 2 ? red : blue;
            assertTrue(close(back.getPixel(i % 4, i / 4), expected));
            // RGBA bytes, as copyPixelsFromBuffer takes them for an ARGB_8888 bitmap
            assertTrue(close((rgba[4 * i + 3] & 0xff) << 24 | (rgba[4 * i] & 0xff) << 16
                    | (rgba[4 * i + 1] & 0xff) << 8 | rgba[4 * i + 2] & 0xff, expected));
        }
        // getFormatTime divides into hours, minutes mod 60 and seconds mod 60: 3725 gives 1, 62 %
        // 60 = 2 and 5; %02d pads each part, so 0 gives three pairs of zeros.
        assertEquals("00:00:00", FormatUtil.getFormatTime(0));
        assertEquals("01:02:05", FormatUtil.getFormatTime(3725));
    }
}
